/*
 * Exposes AxonObjectFactory's step creation to the asset downloader, which uses it to turn raw
 * step objects into typed Step instances.
 */
package com.lorvirix.axon.managers.assets

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.model.step.Step
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class StepObjectFactory : AxonObjectFactory() {

    @Throws(InstanceObjectTypeNotFoundException::class)
    override fun createStep(instance: ObjectInstance): Step {
        return super.createStep(instance)
    }
}
