package com.lorvirix.axon.response;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

/**
 * The {@code StepResponse} class wraps a {@code c_step_response} variant of {@link ObjectInstance}.
 * The {@code StepResponse} class is a solitary response to a task input step.
 */
public class StepResponse extends AxonObject {

    public StepResponse(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Reference getStep() {
        return instance.referenceValueWithPropertyName("c_step");
    }

    /**
     * Raw property value. Its runtime type depends on the stored data, so callers must check it
     * before casting.
     */
    public Object getValue() { return instance.valueForPropertyWithName("c_value"); }
}
