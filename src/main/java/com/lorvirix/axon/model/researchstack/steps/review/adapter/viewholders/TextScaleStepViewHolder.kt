/*
 * Shows a text scale step in review, mapping the stored result to the text of the matching scale
 * choice. getSelectedAnswer does the lookup and is visible for tests; bind runs the base binding,
 * then gives title, question and that text to stepResultViewUtils.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.model.researchstack.steps.scale.text.RSTextScaleStep

class TextScaleStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {
    val title: TextView = itemView.findViewById(R.id.textScaleStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.textScaleStepQuestion)
    val answer: TextView = itemView.findViewById(R.id.textScaleStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        val selectedAnswer = getSelectedAnswer(data)
        stepResultViewUtils.setAnswer(answer, selectedAnswer)
    }

    @VisibleForTesting
    fun getSelectedAnswer(data: StepAndResults): String? {
        val result: String? = data.result.result?.toString()
        return result?.let { answer ->
            val answerChoice =
                (data.step as RSTextScaleStep).choices.firstOrNull {
                    answer == it.value.toString()
                }
            answerChoice?.text
        }
    }
}
