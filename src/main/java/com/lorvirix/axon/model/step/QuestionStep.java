package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A {@link Step} that asks the participant a question and records an answer.
 */
public abstract class QuestionStep extends Step {

    public QuestionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * The hint shown in the answer field while it is empty.
     */
    public String getPlaceholder() {
        return instance.stringValueWithPropertyName("c_placeholder");
    }
}
