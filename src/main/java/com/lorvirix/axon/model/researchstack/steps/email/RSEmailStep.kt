/*
 * Declares an email question step that routes to the shared survey fragment and uses RSEmailBody.
 */
package com.lorvirix.axon.model.researchstack.steps.email

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSEmailStep constructor(identifier: String) : QuestionStep(identifier) {
    override fun getDestinationId(): Int = R.id.rsb_survey_fragment
    override fun getStepBodyClass(): Class<*> = RSEmailBody::class.java

    /**
     * The placeholder is kept in this private field, which the getter and setter overrides read
     * and write; null is allowed.
     */
    private var placeholder: String? = null
    override fun getPlaceholder() = placeholder
    override fun setPlaceholder(placeholder: String?) { this.placeholder = placeholder }
}
