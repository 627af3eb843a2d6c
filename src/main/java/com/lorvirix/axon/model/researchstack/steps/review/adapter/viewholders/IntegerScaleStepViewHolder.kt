/*
 * Shows an integer scale step in review as title, question and answer text. bind runs the base
 * binding first, then hands each view with its value to stepResultViewUtils.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class IntegerScaleStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {
    val title: TextView = itemView.findViewById(R.id.integerScaleStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.integerScaleStepQuestion)
    val answer: TextView = itemView.findViewById(R.id.integerScaleStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        // The answer is the result's own toString, so a stored 5 becomes "5"; a null result passes
        // null to setAnswer rather than an empty string.
        val resultValue: String? = data.result.result?.toString()
        stepResultViewUtils.setAnswer(answer, resultValue)
    }
}
