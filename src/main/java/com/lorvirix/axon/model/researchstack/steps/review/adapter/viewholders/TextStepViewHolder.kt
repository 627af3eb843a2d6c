/*
 * Fills a review row for a text step: after the base bind, title and question go through the
 * shared stepResultViewUtils helper, and the answer shows either a fixed secure-text string or the
 * result's string form.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.model.researchstack.steps.text.RSTextStep

internal class TextStepViewHolder : BaseReviewStepViewHolder {

    val title: TextView = itemView.findViewById(R.id.textStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.textStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.textStepQuestionAnswer)

    constructor(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : super(itemView, clickHandler, isInForm)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        data.step.let { step ->
            if ((step as RSTextStep).isSecure) {
                answer.text = itemView.context.getString(R.string.md_secure_text)
            } else {
                // A null result passes null to setAnswer.
                stepResultViewUtils.setAnswer(answer, data.result.result?.toString())
            }
        }
    }
}
