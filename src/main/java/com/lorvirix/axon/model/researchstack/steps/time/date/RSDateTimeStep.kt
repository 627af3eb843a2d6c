/*
 * Describes a date-time question step. Its min and max bounds are passed through a Koin-injected
 * DateTimeFormatFactory into the local time zone on every assignment, while the default date is
 * stored exactly as given.
 */
package com.lorvirix.axon.model.researchstack.steps.time.date

import com.lorvirix.axon.R
import com.lorvirix.axon.utils.DateTimeFormatFactory
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.get
import org.researchstack.backbone.step.QuestionStep

class RSDateTimeStep(identifier: String) : QuestionStep(identifier), KoinComponent {

    @Transient
    private val dateFormatFactory: DateTimeFormatFactory = get()

    var dateOnly: Boolean = false

    /**
     * Conversion happens in the setter, so reading a bound back returns the converted Date rather
     * than the one assigned.
     */
    var minDate: Date? = null
        set(value) {
            field = dateFormatFactory.changeTimeZoneToLocalZone(value)
        }
    var maxDate: Date? = null
        set(value) {
            field = dateFormatFactory.changeTimeZoneToLocalZone(value)
        }

    //todo: do this conversion in the super class
    var defaultDate: Date? = null

    override fun getStepBodyClass(): Class<*> = RSDatetimeBody::class.java
    override fun getDestinationId(): Int {
        return R.id.rsb_date_time_step_fragment
    }
}
