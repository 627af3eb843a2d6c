/*
 * Shows a numeric step in review with title, question and the entered number, followed by the
 * step's units when it has any. The cast in bind needs data.step to be an RSNumericStep.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.numeric.RSNumericStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class NumericStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) :
    BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {
    val title: TextView = itemView.findViewById(R.id.numericStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.numericStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.numericStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        var resultValue: String? = data.result.result?.toString()
        val step = data.step as RSNumericStep
        // Units are appended only when both the value and the units are non-blank, so an empty
        // answer never shows a bare unit; "72" with units "kg" becomes "72 kg".
        if (!resultValue.isNullOrBlank() && !step.units.isNullOrBlank()) {
            resultValue += " " + step.units
        }

        stepResultViewUtils.setAnswer(answer, resultValue)
    }
}
