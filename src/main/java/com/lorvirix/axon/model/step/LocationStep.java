/*
 * A location question step with one setting, the c_use_current_location flag, which is read from
 * the ObjectInstance on each call. The response type is c_location.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * An {@link com.lorvirix.axon.model.step.Step} representing a Location step
 *
 */
public class LocationStep extends QuestionStep {

    public LocationStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public boolean useCurrentLocation() {
        return instance.booleanValueWithPropertyName("c_use_current_location");
    }

    @Override
    public String getResponseType() {
        return "c_location";
    }
}
