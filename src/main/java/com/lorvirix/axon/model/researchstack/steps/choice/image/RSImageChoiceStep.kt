/*
 * Declares an image-choice question step that routes to the image choice fragment. It uses
 * RSImageChoiceBody and holds the string-valued choices given at construction.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.image

import com.lorvirix.axon.R
import com.lorvirix.axon.model.MDChoice
import org.researchstack.backbone.step.QuestionStep

class RSImageChoiceStep constructor(identifier: String, choices: List<MDChoice<String>>) : QuestionStep(identifier) {

    val choices: List<MDChoice<String>>

    override fun getDestinationId(): Int = R.id.rsb_image_choice_step_fragment

    override fun getStepBodyClass(): Class<*> {
            return RSImageChoiceBody::class.java
        }

    /**
     * The property is read-only, so this is its only assignment; the passed list reference is
     * stored as given.
     */
    init {
        this.choices = choices
    }
}
