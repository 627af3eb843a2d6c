/*
 * Declares a boolean question step that uses RSBooleanBody for its body.
 */
package com.lorvirix.axon.model.researchstack.steps.bool

import org.researchstack.backbone.R
import org.researchstack.backbone.step.QuestionStep

class RSBooleanStep constructor(identifier: String) : QuestionStep(identifier) {

    /**
     * This id comes from the backbone library's R, not the app's R.
     */
    override fun getDestinationId(): Int = R.id.rsb_boolean_step_fragment

    override fun getStepBodyClass(): Class<*> = RSBooleanBody::class.java

    var description: String? = null
}
