/*
 * Shows an instruction step in the review list as a title and an optional description, with its
 * edit button hidden. bind runs the base binding first, then fills the title from the step's text
 * and sets the description's text and visibility together.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.instruction.RSInstructionStep
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class InstructionStepViewHolder(itemView: View) :
    BaseReviewStepViewHolder(itemView, null) {
    val title: TextView = itemView.findViewById(R.id.instructionStepTitle)
    val description: TextView = itemView.findViewById(R.id.instructionStepDescription)
    val button: View = itemView.findViewById(R.id.reviewStepEditButton)

    init {
        // INVISIBLE rather than GONE hides the button but keeps its space in the layout; this
        // holder is built with no click handler.
        button.visibility = View.INVISIBLE
    }

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        val step = data.step

        description.text =
            if (step is RSInstructionStep && !step.description.isNullOrEmpty()) {
                description.visibility = View.VISIBLE
                step.description
            } else {
                description.visibility = View.GONE
                ""
            }
    }
}
