/*
 * Shows a text choice step in review, turning the stored result into the readable text of the
 * selected choices. getSelectedChoices matches the result against the step's choices and joins
 * their texts; bind then hands title, question and that string to stepResultViewUtils. The step
 * must be an RSTextChoiceStep.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.model.MDChoice
import com.lorvirix.axon.model.researchstack.steps.choice.text.RSTextChoiceStep
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

import org.researchstack.backbone.R

class TextChoiceStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) :
    BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {
    val title: TextView = itemView.findViewById(R.id.textChoiceStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.textChoiceStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.textChoiceStepQuestionAnswer)

    /**
     * Returns an empty string, not null, when the result is null or matches no choice.
     */
    private fun getSelectedChoices(data: StepAndResults): String {
        val step = data.step as RSTextChoiceStep
        val result: String? = data.result.result?.toString()
        val selectedChoices = StringBuilder()
        if (null != result) {
            // Keeps the choices whose value is one of the ':'-separated result values, in the
            // step's choice order rather than the result's order.
            val values = result.split(":")
            // Example: choices a→"Red", b→"Blue", c→"Green" and result "c:a" give [Red, Green];
            // result values with no matching choice are dropped.
            val selected: List<MDChoice<String>> = step.choices.filter { values.contains(it.value) }
            selected.forEachIndexed { index, selectedChoice ->
                selectedChoices.append(selectedChoice.text)
                // dec() is size - 1, so a separator follows every item but the last, giving "Red,
                // Green".
                if (index < selected.size.dec()) {
                    selectedChoices.append(", ")
                }
            }
        }

        return selectedChoices.toString()
    }

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        val resultValue: String? = getSelectedChoices(data)
        stepResultViewUtils.setAnswer(answer, resultValue)
    }
}
