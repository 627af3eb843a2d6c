/*
 * Shows an autocomplete step on a review-list row. The base bind runs first and sets up the edit
 * button and the top margin. The step's text then becomes the title, and a question line is chosen
 * from the step's question or description. The result's string form is shown as the answer, or the
 * skipped marker is shown when there is no result.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.autocomplete.RSAutocompleteStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

class AutoCompleteStepViewHolder(itemView: View,
                                 clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                 isInForm: Boolean) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title = itemView.findViewById<TextView>(R.id.autocompleteStepQuestionTitle)
    private val question = itemView.findViewById<TextView>(R.id.autocompleteStepQuestionItself)
    private val answer = itemView.findViewById<TextView>(R.id.autocompleteStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        val autoCompleteStep = data.step as RSAutocompleteStep
        stepResultViewUtils.setTitle(title, autoCompleteStep.text)

        // The question wins over the description, and null or blank values count as absent; when
        // both are absent the line is set to GONE so it takes no space.
        question.text = if (autoCompleteStep.question?.isNotBlank() == true) {
            question.visibility = View.VISIBLE
            autoCompleteStep.question
        } else if (autoCompleteStep.description?.isNotBlank() == true) {
            question.visibility = View.VISIBLE
            autoCompleteStep.description
        } else {
            question.visibility = View.GONE
            ""
        }

        val stringResult = data.result.result?.toString()
        stepResultViewUtils.setAnswer(answer, stringResult)
    }
}
