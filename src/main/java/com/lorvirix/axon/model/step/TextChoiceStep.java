/*
 * Text choice step that adds a multiple-selection flag and a c_value string to the shared
 * text-choice base, and reports its responses as "c_text_choice".
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TextChoiceStep extends BaseTextChoiceStep {

    public TextChoiceStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * When true, more than one choice may be selected, as read from the c_allow_multiples
     * property.
     */
    public boolean allowMultiples() {
        return instance.booleanValueWithPropertyName("c_allow_multiples");
    }

    public String getValue() {
        return instance.stringValueWithPropertyName("c_value");
    }

    @Override
    public String getResponseType() {
        return "c_text_choice";
    }
}
