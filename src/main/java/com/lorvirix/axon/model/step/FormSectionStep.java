/*
 * A form section step that adds nothing to QuestionStep except an empty response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A form section step.
 */
public class FormSectionStep extends QuestionStep {

    public FormSectionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Override
    public String getResponseType() {
        return "";
    }
}
