/*
 * Binds one review row for a date or date-time answer. After the base bind, it fills the title and
 * question through stepResultViewUtils. It then turns the stored raw result string into display
 * text with a DateTimeFormatFactory.
 */
package com.lorvirix.axon.model.researchstack.steps.review.adapter.viewholders

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.steps.review.adapter.ReviewStepAdapter
import com.lorvirix.axon.model.researchstack.steps.review.data.StepAndResults
import com.lorvirix.axon.model.researchstack.steps.time.date.RSDateTimeStep
import com.lorvirix.axon.utils.DateTimeFormatFactory

import org.koin.core.KoinComponent
import org.koin.core.inject

class DateTimeStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) :
    BaseReviewStepViewHolder(itemView, clickHandler, isInForm), KoinComponent {

    /**
     * Koin resolves this lazily on first access in bind, so a Koin module that provides
     * DateTimeFormatFactory must be started before any row is bound.
     */
    private val dateFormatFactory: DateTimeFormatFactory by inject()
    private val title: TextView = itemView.findViewById(R.id.dateTimeStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.dateTimeStepQuestionItself)
    private val answer: TextView = itemView.findViewById(R.id.dateTimeStepQuestionAnswer)

    override fun bind(data: StepAndResults) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.title)
        stepResultViewUtils.setQuestion(question, data.step)

        // A null or empty result skips formatting and passes null to setAnswer. Otherwise the cast
        // requires an RSDateTimeStep, and dateOnly chooses the one-id date path or the two-id
        // date-time path.
        val rawResult = data.result.result?.toString()
        // Format ids as defined by DateTimeFormatFactory
        val formattedResult: String? = if (rawResult.isNullOrEmpty()) null
        else if ((data.step as RSDateTimeStep).dateOnly) dateFormatFactory.reformatDateWith(1, rawResult)
        else dateFormatFactory.reformatDateTimeWith(1, 3, rawResult)

        stepResultViewUtils.setAnswer(answer, formattedResult)
    }
}
