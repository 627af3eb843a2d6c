/*
 * Binds one review row for an email answer, filling the title, question and answer views through
 * stepResultViewUtils after the base bind.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class EmailStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) :
    BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title: TextView = itemView.findViewById(R.id.emailStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.emailStepQuestionItself)
    private val answer: TextView = itemView.findViewById(R.id.emailStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        // The safe call passes null for a missing result rather than the text "null", so setAnswer
        // gets the same null that other holders use for an empty answer.
        stepResultViewUtils.setAnswer(answer, data.result.result?.toString())
    }
}
