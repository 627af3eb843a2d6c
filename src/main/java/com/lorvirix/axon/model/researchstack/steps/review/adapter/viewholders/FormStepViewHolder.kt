package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

import org.researchstack.backbone.R
import org.researchstack.backbone.result.StepResult
import org.researchstack.backbone.step.FormStep
import org.researchstack.backbone.step.QuestionStep

class FormStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?) :
    BaseReviewStepViewHolder(itemView, clickHandler) {

    private val title: TextView = itemView.findViewById(R.id.formStepTitle)
    private val skipped: TextView = itemView.findViewById(R.id.formStepSkipped)
    private val recyclerView: RecyclerView = itemView.findViewById(R.id.formStepRecyclerView)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)

        val stepsAndResults = arrayListOf<StepAndResults>()
        val formSteps = (data.step as FormStep).formSteps
        var atLeastOneAnswer = 0

        // Hidden questions are left out of both the nested list and the count; every form step
        // must be a QuestionStep or the cast throws.
        formSteps
            ?.filter { !(it as QuestionStep).isHidden }
            ?.forEach { formStep ->
                val questionStep = formStep as QuestionStep
                // Each visible question needs a result under its identifier: a missing entry is
                // null, and casting null to StepResult throws.
                val questionStepResult = data.result.results[questionStep.identifier] as StepResult<Any>
                if (questionStepResult.results["answer"] != null) atLeastOneAnswer++
                stepsAndResults.add(StepAndResults(questionStep, questionStepResult))
            }

        // When no visible question has an "answer" entry, the whole form shows as skipped and no
        // nested list is built.
        if (atLeastOneAnswer == 0) {
            stepResultViewUtils.setAnswer(skipped, null)
            skipped.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            return
        }

        skipped.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        recyclerView.adapter = getReviewAdapter(stepsAndResults)
        recyclerView.setHasFixedSize(true)
    }

    fun getReviewAdapter(stepsAndResults: ArrayList<StepAndResults>): ReviewStepAdapter {
        return ReviewStepAdapter(true)
            .apply {
                submitList(stepsAndResults)
            }
    }
}
