/*
 * Declares a completion step that routes to the completion fragment and uses RSCompletionLayout.
 * It holds a description and success and visibility flags.
 */
package com.lorvirix.axon.model.researchstack.steps.completion

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSCompletionStep constructor(identifier: String) : QuestionStep(identifier) {

    override fun getDestinationId(): Int = R.id.rsb_completion_step_fragment

    override fun getStepLayoutClass(): Class<*> = RSCompletionLayout::class.java

    var description: String? = null
    var isSuccess: Boolean = false
    var isVisible: Boolean = false

    /**
     * Marks the step as required when it is built; callers can still change isOptional afterwards.
     */
    init {
        isOptional = false
    }
}
