package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.picker.value.RSValuePickerStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

internal class ValuePickerStepViewHolder : BaseReviewStepViewHolder {
    val title: TextView = itemView.findViewById(R.id.valuePickerStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.valuePickerStepQuestion)
    val answer: TextView = itemView.findViewById(R.id.valuePickerStepQuestionAnswer)

    constructor(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : super(itemView, clickHandler, isInForm)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)

        val formattedAnswer = getSelectedAnswer(data)

        stepResultViewUtils.setAnswer(answer, formattedAnswer)
    }

    /**
     * This is public only so tests can call it. The holder itself uses it only from bind.
     */
    @VisibleForTesting
    fun getSelectedAnswer(data: StepAndResults): String? {
        // The first choice, in list order, whose value equals the result string is
        // used. A value of "1" therefore does not match a result of "10". If no choice matches, first
        // throws NoSuchElementException. A null result returns null.
        return data.result.result?.toString()?.let { resultString ->
            (data.step as RSValuePickerStep).choices.first {
                resultString == it.value.toString()
            }.text
        }
    }
}
