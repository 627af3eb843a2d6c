/*
 * Defines a required question step whose answer UI comes from RSFormSectionBody.
 */
package com.lorvirix.axon.model.researchstack.steps.form.section

import org.researchstack.backbone.step.QuestionStep

class RSFormSectionStep(identifier: String) : QuestionStep(identifier) {

    init {
        isOptional = false
    }

    override fun getStepBodyClass(): Class<*> = RSFormSectionBody::class.java

}
