/*
 * Describes a free-text question step that stores its own answer format and placeholder in fields,
 * overriding the inherited accessors. It also carries input settings: secure entry, an account
 * mapping, a length limit, multiline entry, a validation pattern and its error message.
 */
package com.lorvirix.axon.model.researchstack.steps.text

import com.lorvirix.axon.R
import org.researchstack.backbone.answerformat.AnswerFormat
import org.researchstack.backbone.step.QuestionStep

class RSTextStep(identifier: String, private var answerFormat: AnswerFormat?) : QuestionStep(identifier) {

    override fun getStepBodyClass(): Class<*> = RSTextBody::class.java
    override fun getDestinationId(): Int {
        return R.id.rsb_text_step_fragment
    }

    override fun getAnswerFormat() = answerFormat
    override fun setAnswerFormat(answerFormat: AnswerFormat) {
        this.answerFormat = answerFormat
    }

    private var placeholder: String? = null
    override fun getPlaceholder() = placeholder
    override fun setPlaceholder(placeholder: String?) {
        this.placeholder = placeholder
    }

    var isSecure = false
    var accountMapping: String? = null
    var maxTextLength: Int = 0
        private set
    var allowMultipleLines = false
    var validationRegex: String? = null
    var invalidMessage: String? = null

    /**
     * This is the only way to change maxTextLength from outside, since its setter is private; it
     * stays 0 until called.
     */
    fun setMaximumLength(maxLength: Int) {
        maxTextLength = maxLength
    }
}
