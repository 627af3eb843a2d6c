package com.lorvirix.axon.model.researchstack.steps.review.adapter

import androidx.recyclerview.widget.DiffUtil

import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults

/**
 * Rows are the same when they show the same step. Step results are changed in place while a task
 * runs, so an old and a new row cannot be compared by content: a row is always bound again.
 */
class DiffUtilCallback : DiffUtil.ItemCallback<StepAndResults>() {

    override fun areItemsTheSame(oldItem: StepAndResults, newItem: StepAndResults): Boolean =
        oldItem.step.identifier == newItem.step.identifier

    override fun areContentsTheSame(oldItem: StepAndResults, newItem: StepAndResults): Boolean = false
}
