/*
 * Shows a yes/no step on a review row: after the base bind, the step title and question go through
 * the shared formatter, and a non-empty result is shown as a localized Yes or No.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

import org.researchstack.backbone.utils.LocaleUtils

class BooleanStepViewHolder(itemView: View,
                            clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                            isInForm: Boolean = false,
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title = itemView.findViewById<TextView>(R.id.booleanStepQuestionTitle)
    private val question = itemView.findViewById<TextView>(R.id.booleanStepQuestionItself)
    private val answer = itemView.findViewById<TextView>(R.id.booleanStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)

        var stringResult = data.result.result?.toString()

        // String.toBoolean is true only for "true", ignoring case, so any other non-empty value,
        // such as "1", shows No; a null or empty result is passed through and shows the skipped
        // marker.
        if (!stringResult.isNullOrEmpty()) {
            stringResult = if (stringResult.toBoolean()) {
                LocaleUtils.getLocalizedString(itemView.context, R.string.md_yes)
            } else {
                LocaleUtils.getLocalizedString(itemView.context, R.string.md_no)
            }
        }

        stepResultViewUtils.setAnswer(answer, stringResult)
    }
}
