/*
 * Binds a form section header row with no click delegate and isInForm set to true; it shows the
 * step's text rather than its title.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class FormSectionStepViewHolder(itemView: View) : BaseReviewStepViewHolder(itemView, null, true) {

    private val title: TextView = itemView.findViewById(R.id.formSectionStepQuestionTitle)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        title.text = data.step.text
    }
}
