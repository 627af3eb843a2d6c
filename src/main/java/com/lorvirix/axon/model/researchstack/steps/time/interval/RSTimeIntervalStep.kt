/*
 * Describes a time-interval question step built from an hour picker over the fixed list 0 to 23
 * and a minute picker whose values setStepSize fills. The default interval, read as seconds by the
 * 3600 and 60 arithmetic, maps to starting picker positions, and picker indices map back to hour
 * and minute numbers. setStepSize must run before the minute getters return anything other than an
 * empty list.
 */
package com.lorvirix.axon.model.researchstack.steps.time.interval

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSTimeIntervalStep(identifier: String) : QuestionStep(identifier) {

    private val minuteValues = ArrayList<Int>()
    var defaultInterval: Int = 0
        private set

    override fun getStepBodyClass(): Class<*> = RSTimeIntervalBody::class.java
    fun getHourPickerMin() = 0
    fun getHourPickerMax() = hourValues.size - 1
    fun getHourPickerValues() = hourValues
    fun getMinutePickerMin() = 0
    fun getMinutePickerMax() = minuteValues.size - 1
    fun getMinutePickerStringValues(): Array<String> = minuteValues.map { it.toString() }.toTypedArray()
    var stepSize = 1.toInt()
        private set

    fun getSelectedHour(selectedHour: Int): Int {
        val str = hourValues[selectedHour]
        return str.toInt()
    }

    fun getSelectedMinute(selectedMinute: Int): Int {
        val value = minuteValues[selectedMinute]
        return value.toInt()
    }


    /**
     * Counts whole hours, so 5400 gives position 1. That is also hour 1, because hourValues starts
     * at "0".
     */
    fun getDefaultHourPosition(): Int {
        return if (defaultInterval < 3600) {
            0
        } else
            defaultInterval / 3600
    }

    /**
     * Returns 0 when defaultInterval is 0 or no minute choice equals (defaultInterval % 3600) / 60.
     */
    fun getDefaultMinutePosition(): Int {

        if (defaultInterval != 0) {
            for (integer in minuteValues) {
                // For 5400 seconds, 1800 remain past the hour, which is minute 30; with stepSize
                // 15 this matches index 2.
                if (integer == ((defaultInterval % 3600) / 60)) {
                    return minuteValues.indexOf(integer)
                }
            }
        }
        return 0
    }

    fun setDefaultInterval(defaultInterval: Number) {
        this.defaultInterval = defaultInterval.toInt()
    }

    fun setStepSize(stepSize: Number) {
        this.stepSize = stepSize.toInt()
        // Minute choices within an hour, starting at 0 and spaced by stepSize
        var value = 0
        // The count uses integer division, so stepSize 7 gives 8 values from 0 to 49, and stepSize
        // 0 throws ArithmeticException. A second call appends to the existing list.
        for (i in 0 until 60 / this.stepSize) {
            minuteValues.add(value)
            value += this.stepSize
        }
    }

    override fun getDestinationId(): Int {
        return R.id.rsb_time_interval_step_fragment
    }

    companion object {
        private val hourValues = arrayOf<String>(
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "10", "11", "12", "13", "14", "15", "16", "17",
                "18", "19", "20", "21", "22", "23"
        )
    }
}
