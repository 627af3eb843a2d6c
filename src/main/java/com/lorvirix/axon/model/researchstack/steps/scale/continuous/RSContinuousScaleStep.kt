/*
 * Describes a continuous-scale question step: its range, default, fraction digits, end labels, end
 * images and layout flag, plus the fragment destination and body class used to show it. The
 * numeric settings have private property setters and change only through the setters that take a
 * Number and truncate it to Int.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.continuous

import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import org.researchstack.backbone.R
import org.researchstack.backbone.step.QuestionStep

class RSContinuousScaleStep(identifier : String): QuestionStep(identifier) {
    /**
     * Stays at Int.MIN_VALUE until setDefaultValue is called.
     */
    var defaultValue: Int = Int.MIN_VALUE
        private set
    var fractionDigitValue = 0
        private set
    var maximumValue = 100
        private set
    var minimumValue = 0
        private set
    var maximumDescription: String? = null
    var minimumDescription: String? = null
    var minimumImage: FilePropertyValue? = null
    var maximumImage: FilePropertyValue? = null
    var isVerticalLayout: Boolean = false

    override fun getDestinationId(): Int = R.id.rsb_continuous_scale_step_fragment
    override fun getStepBodyClass(): Class<*> = RSContinuousScaleBody::class.java

    /**
     * toInt drops any fraction, so a default of 42.9 is stored as 42.
     */
    fun setDefaultValue(defaultValue: Number) {
        this.defaultValue = defaultValue.toInt()
    }

    fun setFractionDigitValue(fractionValue: Number) {
        fractionDigitValue = fractionValue.toInt()
    }

    fun setMaximumValue(maximumValue: Number) {
        this.maximumValue = maximumValue.toInt()
    }

    fun setMinimumValue(minimumValue: Number) {
        this.minimumValue = minimumValue.toInt()
    }
}
