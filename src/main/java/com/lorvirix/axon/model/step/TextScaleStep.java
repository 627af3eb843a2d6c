/*
 * Text scale step built on the shared text-choice base; it adds a default selected index and a
 * vertical-layout flag, and reports responses as "c_text_scale".
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TextScaleStep extends BaseTextChoiceStep {
    public TextScaleStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Index of the choice selected at first, read from c_default_index.
     */
    public Number getDefaultIndex() {
        return instance.numberValueWithPropertyName("c_default_index");
    }

    public boolean getPresentationStyleVertical() {
        return instance.booleanValueWithPropertyName("c_vertical");
    }

    @Override
    public String getResponseType() {
        return "c_text_scale";
    }
}
