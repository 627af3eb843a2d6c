/*
 * Question step over a list of string-valued choices; the isVerticalLayout flag picks which of two
 * body classes renders it, and a default choice index is kept alongside.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.text

import com.lorvirix.axon.R
import com.lorvirix.axon.model.MDChoice
import org.researchstack.backbone.step.QuestionStep

class RSTextScaleStep(identifier: String, val choices: List<MDChoice<String>>) : QuestionStep(identifier) {

    var isVerticalLayout: Boolean = false

    override fun getStepBodyClass(): Class<*> = if (isVerticalLayout)
        RSTextScaleVerticalBody::class.java
    else
        RSTextScaleBody::class.java

    var defaultIndex: Int = -1
        private set

    /**
     * Accepts any Number and truncates it, so 2.7 stores index 2; until this is called the index
     * stays -1.
     */
    fun setDefaultIndex(index: Number) {
        defaultIndex = index.toInt()
    }
    override fun getDestinationId(): Int {
        return R.id.rsb_text_scale_step_fragment
    }
}
