/*
 * Shows a time-interval answer in a review row as hours and minutes. After the base bind, title
 * and question go through stepResultViewUtils. The stored result's string is parsed as a whole
 * number of seconds. The injected DateTimeFormatFactory turns it into two parts, which are joined
 * with localized hour and minute labels.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.utils.DateTimeFormatFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

internal class TimeIntervalsStepViewHolder : BaseReviewStepViewHolder, KoinComponent {
    /**
     * Koin resolves this lazily on first use, so a DateTimeFormatFactory definition must exist
     * before bind runs with a non-null result.
     */
    private val dateFormatFactory: DateTimeFormatFactory by inject()
    val title: TextView = itemView.findViewById(R.id.timeIntervalsStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.timeIntervalsStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.timeIntervalsStepQuestionAnswer)

    constructor(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : super(itemView, clickHandler, isInForm)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        stepResultViewUtils.setAnswer(answer, data.result.result?.toString()?.let {
            // toInt throws NumberFormatException unless the result text is an integer. Element 0
            // is shown before the hours label and element 1 before the minutes label.
            dateFormatFactory.hoursAndMinutesFromSeconds(it.toInt()).let {
                "${it[0]} ${itemView.resources.getString(
                        R.string.rsb_reviewstep_hours
                )} ${it[1]} ${itemView.resources.getString(R.string.rsb_reviewstep_minutes)}"
            }
        })
    }
}
