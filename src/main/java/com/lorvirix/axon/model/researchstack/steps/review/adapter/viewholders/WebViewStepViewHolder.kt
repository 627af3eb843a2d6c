/*
 * Shows a web-view step's answer in a review row, formatted by the step's resultType. After the
 * base bind, title and question go through stepResultViewUtils. The answer view is then hidden or
 * shown. The raw result string becomes a localized yes or no, passes through unchanged, or is
 * blanked before setAnswer gets it.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.model.researchstack.steps.webview.RSWebViewStep
import org.researchstack.backbone.utils.LocaleUtils

internal class WebViewStepViewHolder : BaseReviewStepViewHolder {
    val title: TextView = itemView.findViewById(R.id.webViewStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.webViewStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.webViewStepQuestionAnswer)

    /**
     * No isInForm parameter is taken, so the base constructor is called without one.
     */
    constructor(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?) : super(itemView, clickHandler)

    /**
     * Looks up md_yes or md_no through LocaleUtils with the item view's context.
     */
    private fun getLocalizedBoolean(result: Boolean): String {
        val resultString = if (result) R.string.md_yes else R.string.md_no
        return LocaleUtils.getLocalizedString(itemView.context, resultString)
    }

    override fun bind(data: StepAndResults) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)

        var formattedAnswer = data.result.result?.toString()
        // Visibility is reset on every bind, so a step with no result does not keep the
        // visibility of an earlier binding. An instruction step hides the answer and gets an
        // empty string from the else branch below.
        answer.visibility =
                if (data.step is RSWebViewStep && data.step.resultType == "c_instruction") View.GONE
                else View.VISIBLE
        // Only RSWebViewStep results are mapped. For any other step, the raw string or null goes
        // to setAnswer.
        if (formattedAnswer != null && data.step is RSWebViewStep) {
            // toBoolean is true only for "true" in any letter case, so any other boolean result
            // text shows no.
            formattedAnswer =
                    when (data.step.resultType) {
                        "c_boolean" -> getLocalizedBoolean(formattedAnswer.toBoolean())
                        "c_numeric" -> formattedAnswer
                        "c_text" -> formattedAnswer
                        else -> ""
                    }
        }
        stepResultViewUtils.setAnswer(answer, formattedAnswer)
    }
}
