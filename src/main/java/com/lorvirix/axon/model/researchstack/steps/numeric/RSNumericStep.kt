/*
 * Defines a numeric question step that holds the answer format given at construction, optional
 * bounds and units, and a decimal flag. Only setMinimum and setMaximum set the bounds. Each bound
 * is stored as both an Int and a Float, so either form is ready whatever isDecimal says.
 */
package com.lorvirix.axon.model.researchstack.steps.numeric

import com.lorvirix.axon.R
import org.researchstack.backbone.answerformat.AnswerFormat
import org.researchstack.backbone.step.QuestionStep

class RSNumericStep(identifier: String, answerFormat: AnswerFormat) : QuestionStep(identifier) {
    var minimumInt: Int? = null
        private set

    var maximumInt: Int? = null
        private set

    var units: String? = null

    var minimumFloat: Float? = null
        private set

    var maximumFloat: Float? = null
        private set

    var isDecimal: Boolean = false

    override fun getStepBodyClass(): Class<*> = RSNumericBody::class.java

    private val answerFormat: AnswerFormat = answerFormat


    override fun getAnswerFormat(): AnswerFormat = answerFormat

    fun setMaximum(maximum: Number) {
        // toInt truncates toward zero, so setMaximum(9.7) leaves maximumInt at 9 and maximumFloat
        // at 9.7.
        maximumInt = maximum.toInt()
        maximumFloat = maximum.toFloat()
    }

    fun setMinimum(minimum: Number) {
        minimumInt = minimum.toInt()
        minimumFloat = minimum.toFloat()
    }

    override fun getDestinationId(): Int {
        return R.id.rsb_numeric_step_fragment
    }

}
