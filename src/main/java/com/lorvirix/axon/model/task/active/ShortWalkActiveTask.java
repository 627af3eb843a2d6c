/*
 * Short walk active task exposing two numeric settings, rest duration and steps per leg, each read
 * from the wrapped instance on every call.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class ShortWalkActiveTask extends ActiveTask {

    public ShortWalkActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    /**
     * Returns whatever Number the instance holds, without conversion.
     */
    public Number getRestDuration() {
        return instance.numberValueWithPropertyName("c_rest_duration");
    }

    public Number getStepsPerLeg() {
        return instance.numberValueWithPropertyName("c_number_of_steps_per_leg");
    }
}
