/*
 * Declares a text-choice question step that holds its choices. It picks a single-select or
 * multi-select body from allowMultiples.
 */
package com.lorvirix.axon.model.researchstack.steps.choice.text

import com.lorvirix.axon.R
import com.lorvirix.axon.model.MDChoice
import org.researchstack.backbone.step.QuestionStep

class RSTextChoiceStep constructor(identifier: String, val choices: List<MDChoice<String>>) : QuestionStep(identifier) {

    /**
     * Renames the Java getter from getAllowMultiples() to allowMultiples().
     */
    @get:JvmName("allowMultiples")
    var allowMultiples: Boolean = false

    override fun getDestinationId(): Int = R.id.rsb_text_choice_step_fragment

    /**
     * The flag is read on each call, so it must be set before the body class is requested. For
     * example, true gives RSTextChoiceMultipleBody.
     */
    override fun getStepBodyClass(): Class<*> {
            return if (allowMultiples) {
                RSTextChoiceMultipleBody::class.java
            } else {
                RSTextChoiceSingleBody::class.java
            }
        }
}
