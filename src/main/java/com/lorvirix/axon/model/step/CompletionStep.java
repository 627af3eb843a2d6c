package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A step describing the step completion.
 *
 */
public class CompletionStep extends Step {
    public CompletionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Was the activity successfully completed?
     *
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    public boolean getSuccess() {
        // Read from c_success on every call, with nothing cached.
        return instance.booleanValueWithPropertyName("c_success");
    }

    public boolean getVisible() {
        return instance.booleanValueWithPropertyName("c_vertical");
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        // This is a non-empty response type, unlike the consent and form steps, which return an
        // empty string.
        return "c_completion";
    }
}
