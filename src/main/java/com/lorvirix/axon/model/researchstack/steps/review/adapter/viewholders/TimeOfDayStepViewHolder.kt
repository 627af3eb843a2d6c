/*
 * Shows a time-of-day answer in a review row. After the base bind, title and question go through
 * stepResultViewUtils. The result's string is split on the colon into hour and minute numbers,
 * which go with the constant 3 to the injected DateTimeFormatFactory for reformatting.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.utils.DateTimeFormatFactory
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.researchstack.backbone.R

internal class TimeOfDayStepViewHolder : BaseReviewStepViewHolder, KoinComponent {
    private val dateFormatFactory: DateTimeFormatFactory by inject()

    /**
     * These view ids come from the backbone library's R class, not the app's R used by the other
     * holders here.
     */
    val title: TextView = itemView.findViewById(R.id.timeOfDayStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.timeOfDayStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.timeOfDayStepQuestionAnswer)

    constructor(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : super(itemView, clickHandler, isInForm)

    override fun bind(data: StepAndResults) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)
        // Splitting "08:45" gives 8 and 45. A string with no colon throws
        // IndexOutOfBoundsException, and non-numeric parts throw NumberFormatException. A null
        // result passes null.
        stepResultViewUtils.setAnswer(answer, data.result.result?.toString()?.let {
            // Stored as "HH:mm"
            dateFormatFactory.reformatTimeWith(3, it.split(":")[0].toInt(), it.split(":")[1].toInt())
        })
    }
}
