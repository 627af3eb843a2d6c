package com.lorvirix.axon.model.researchstack.steps.bool

import org.researchstack.backbone.R
import org.researchstack.backbone.step.QuestionStep

/**
 * The destination id comes from the backbone library's resources, not this app's R.
 */
class RSBooleanStep constructor(identifier: String) : QuestionStep(identifier) {

    override val destinationId: Int
        get() = R.id.rsb_boolean_step_fragment

    override val stepBodyClass: Class<*>
        get() = RSBooleanBody::class.java

    var description: String? = null
}
