/*
 * A step built from an ObjectInstance that holds a mutable child step list and reports an empty
 * response type.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

open class ReviewStep(instance: ObjectInstance) : Step(instance) {
    val steps: MutableList<Step> = ArrayList<Step>()

    override fun getResponseType(): String = ""
}
