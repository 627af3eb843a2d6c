/*
 * Shows a location step in review with its title, question and the stored position as the answer.
 * bind turns the raw result into two labelled lines before handing it to stepResultViewUtils.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class LocationStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) :
    BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {
    val title: TextView = itemView.findViewById(R.id.locationStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.locationStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.locationStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        var resultValue: String? = data.result.result?.toString()
        // Only a non-null result is reformatted; null goes to setAnswer unchanged.
        if (resultValue != null) {
            val latitude =
                itemView.resources.getString(com.lorvirix.axon.R.string.rsb_reviewstep_latitude)
            val longitude =
                itemView.resources.getString(com.lorvirix.axon.R.string.rsb_reviewstep_longitude)
            // The result holds latitude and longitude separated by ":"
            val split = resultValue.split(":")
            // Example: result "12.5:-3.1" with labels L1 and L2 from resources becomes "L1 : 12.5
            // \nL2 : -3.1", one coordinate per line. Only the first two parts of the split are
            // used.
            resultValue = latitude + " : " + split[0] + " \n" + longitude + " : " + split[1]
        }

        stepResultViewUtils.setAnswer(answer, resultValue)
    }
}
