/*
 * Defines a question step answered through RSLocationBody, with a fixed default zoom of 10 and a
 * flag that is off until setUseCurrentLocation changes it.
 */
package com.lorvirix.axon.model.researchstack.steps.location

import com.lorvirix.axon.R
import org.researchstack.backbone.step.QuestionStep

class RSLocationStep(identifier: String) : QuestionStep(identifier) {

    val defaultZoomLevel = 10
    private var useCurrentLocation : Boolean = false

    override fun getStepBodyClass(): Class<*> = RSLocationBody::class.java

    override fun getDestinationId(): Int {
        return R.id.rsb_location_step_fragment
    }

    fun setUseCurrentLocation(useCurrentLocation: Boolean) {
        this.useCurrentLocation = useCurrentLocation
    }

    fun useCurrentLocation() = useCurrentLocation

}
