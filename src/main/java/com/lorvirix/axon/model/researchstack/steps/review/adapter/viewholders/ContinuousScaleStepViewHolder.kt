/*
 * Shows a continuous scale step on a review row: after the base bind, the title and question go
 * through the shared formatter, and the result's toString is shown unchanged as the answer.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class ContinuousScaleStepViewHolder(itemView: View,
                                    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title = itemView.findViewById<TextView>(R.id.continuousScaleStepQuestionTitle)
    private val question = itemView.findViewById<TextView>(R.id.continuousScaleStepQuestionItself)
    private val answer = itemView.findViewById<TextView>(R.id.continuousScaleStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)

        // A numeric result appears in its default string form, for example a Double 3.5 as "3.5",
        // with no rounding or units added; a null result shows the skipped marker.
        val stringResult = data.result.result?.toString()
        stepResultViewUtils.setAnswer(answer, stringResult)
    }
}
