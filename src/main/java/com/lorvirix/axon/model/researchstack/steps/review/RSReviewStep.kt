/*
 * Defines a plain step drawn by RSReviewLayout at the backbone review fragment, holding a mutable
 * step list that starts empty.
 */
package com.lorvirix.axon.model.researchstack.steps.review

import org.researchstack.backbone.R
import org.researchstack.backbone.step.Step

class RSReviewStep(
    identifier: String
) : Step(identifier) {

    val steps: MutableList<Step> = ArrayList()

    override fun getStepLayoutClass(): Class<*> {
        return RSReviewLayout::class.java
    }

    override fun getDestinationId(): Int {
        return R.id.rsb_review_step_fragment
    }
}
