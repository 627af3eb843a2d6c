/*
 * Describes an integer-scale question step and builds its selectable values from the minimum,
 * maximum and step size. Those three values and the default are set through setters that take a
 * Number and truncate it to Int. The choice list is rebuilt from their current values on every
 * read.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.integer

import com.lorvirix.axon.R
import org.researchstack.backbone.model.Choice
import org.researchstack.backbone.step.QuestionStep

class RSIntegerScaleStep(identifier: String) : QuestionStep(identifier) {
    var defaultValue: Int = Int.MIN_VALUE
        private set
    var minimumValue = 1
        private set
    var maximumValue = 13
        private set
    var stepSize = 1
        private set
    var minimumDescription: String? = null
    var maximumDescription: String? = null
    var isVerticalLayout: Boolean = false

    // One choice per step from minimumValue up to maximumValue, inclusive
    val choices: List<Choice<String>>
        get() {
            val choices = ArrayList<Choice<String>>()

            var value = minimumValue

            // With minimumValue 1, maximumValue 13 and stepSize 5, the loop yields 1, 6 and 11 and
            // stops when value reaches 16. stepSize must be positive for the loop to end.
            while (value <= maximumValue) {
                val choice = Choice(value.toString(), value.toString())
                choices.add(choice)

                value += stepSize
            }

            return choices
        }

    /**
     * When no default has been set, this returns the text of Int.MIN_VALUE.
     */
    val defaultValueString: String
        get() = defaultValue.toString()

    override fun getDestinationId(): Int = R.id.rsb_integer_scale_step_fragment

    override fun getStepBodyClass(): Class<*> = RSIntegerScaleBody::class.java

    fun setDefaultValue(defaultValue: Number) {
        this.defaultValue = defaultValue.toInt()
    }

    fun setMaximumValue(maximumValue: Number) {
        this.maximumValue = maximumValue.toInt()
    }

    fun setMinimumValue(minimumValue: Number) {
        this.minimumValue = minimumValue.toInt()
    }

    fun setStepSize(stepSize: Number) {
        this.stepSize = stepSize.toInt()
    }
}
