/*
 * Fills the header row of the review list with a title and subtitle. Each text comes from a
 * ReviewStepInternalHeader when the step is one and the field has content, and otherwise from a
 * string resource.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepInternalHeader
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class ReviewStepHeaderViewHolder(itemView: View) :
    BaseReviewStepViewHolder(itemView, null) {
    val title: TextView = itemView.findViewById(R.id.reviewStepHeaderTitle)
    val subTitle: TextView = itemView.findViewById(R.id.reviewStepHeaderSubTitle)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        val step = data.step
        title.text =
            if (step is ReviewStepInternalHeader && !step.title.isNullOrBlank()) {
                step.title
            } else {
                itemView.resources.getString(com.lorvirix.axon.R.string.rsb_reviewstep_review)
            }
        subTitle.text =
            if (step is ReviewStepInternalHeader && !step.question.isNullOrEmpty()) {
                step.question
            } else {
                itemView.resources.getString(com.lorvirix.axon.R.string.rsb_reviewstep_description)
            }
    }
}
