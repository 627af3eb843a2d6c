/*
 * Defines a required question step that carries an optional facet and description and is drawn by
 * RSInstructionLayout instead of a step body.
 */
package com.lorvirix.axon.model.researchstack.steps.instruction

import com.lorvirix.cortex.model.contextobjects.Facet
import org.researchstack.backbone.R
import org.researchstack.backbone.step.QuestionStep

class RSInstructionStep(identifier: String) : QuestionStep(identifier) {

    var facet: Facet? = null
    var description: String? = null

    init {
        isOptional = false
    }

    override fun getStepLayoutClass(): Class<*> = RSInstructionLayout::class.java

    override fun getDestinationId(): Int {
        // Points to the backbone library's instruction fragment.
        return R.id.rsb_instruction_step_fragment
    }

}
