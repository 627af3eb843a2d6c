/*
 * Defines a question step that offers a fixed list of string choices through RSValuePickerBody. It
 * exposes their labels and values as two new lists in choice order.
 */
package com.lorvirix.axon.model.researchstack.steps.picker.value

import com.lorvirix.axon.R
import org.researchstack.backbone.model.Choice
import org.researchstack.backbone.step.QuestionStep

class RSValuePickerStep(identifier: String, val choices: List<Choice<String>>) :
    QuestionStep(identifier) {

    override fun getStepBodyClass(): Class<*> = RSValuePickerBody::class.java

    fun getChoicesText(): ArrayList<String> {
        val values = ArrayList<String>()
        choices.forEach { values.add(it.text) }
        return values
    }

    fun getChoicesValues(): ArrayList<String> {
        val values = ArrayList<String>()
        // Index i here matches index i of getChoicesText, because both walk the same choices list.
        choices.forEach { values.add(it.value.toString()) }
        return values
    }

    override fun getDestinationId(): Int {
        return R.id.rsb_value_picker_step_fragment
    }

}
