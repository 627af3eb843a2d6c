package com.lorvirix.axon.model.researchstack.steps.email

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSEmailStep constructor(identifier: String) : QuestionStep(identifier) {
    override val destinationId: Int
        get() = R.id.rsb_survey_fragment
    override val stepBodyClass: Class<*>
        get() = RSEmailBody::class.java

    /**
     * Overrides the inherited placeholder as a settable field, null by default.
     */
    override var placeholder: String? = null
}
