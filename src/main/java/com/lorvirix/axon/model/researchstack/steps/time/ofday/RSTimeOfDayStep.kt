/*
 * Describes a time-of-day question step that stores its own answer format and placeholder,
 * overriding the inherited accessors. It also keeps an optional default hour and minute, which
 * stay null unless set.
 */
package com.lorvirix.axon.model.researchstack.steps.time.ofday

import com.lorvirix.axon.R
import org.researchstack.backbone.answerformat.AnswerFormat
import org.researchstack.backbone.step.QuestionStep

class RSTimeOfDayStep(identifier: String) : QuestionStep(identifier) {

    override fun getStepBodyClass(): Class<*> = RSTimeOfDayBody::class.java

    private var answerFormat: AnswerFormat? = null

    var defaultHour: Int? = null
        private set

    /**
     * Like setDefaultMinute, this truncates its argument, so 7.9 stores 7; a null argument resets
     * the default to null.
     */
    fun setDefaultHour(defaultHour: Number?) {
        this.defaultHour = defaultHour?.toInt()
    }

    var defaultMinute: Int? = null
        private set

    fun setDefaultMinute(defaultMinute: Number?) {
        this.defaultMinute = defaultMinute?.toInt()
    }
    override fun getDestinationId(): Int {
        return R.id.rsb_time_of_day_step_fragment
    }

    private var placeholder: String? = null
    override fun getPlaceholder() = placeholder
    override fun setPlaceholder(placeholder: String?) {
        this.placeholder = placeholder
    }

    override fun getAnswerFormat() = answerFormat
    override fun setAnswerFormat(answerFormat: AnswerFormat) {
        this.answerFormat = answerFormat
    }
}
