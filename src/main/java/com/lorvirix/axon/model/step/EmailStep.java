/*
 * An email question step that reads nothing extra from its ObjectInstance and only sets the
 * response type to c_email.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * An {@link com.lorvirix.axon.model.step.Step} representing an Email step
 *
 */
public class EmailStep extends QuestionStep {

    public EmailStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Override
    public String getResponseType() {
        return "c_email";
    }
}
