/*
 * An integer scale question step that reads its minimum, maximum, step size, default, end-point
 * descriptions and vertical layout flag from named ObjectInstance properties on each call. Nothing
 * is cached or checked, so every value is returned exactly as stored.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A {@link QuestionStep} that represents a integer scale question.
 *
 *
 */
public class IntegerScaleStep extends QuestionStep {
    public IntegerScaleStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Number getDefaultValue() {
        return instance.numberValueWithPropertyName("c_default");
    }

    public String getMaximumDescription() {
        return instance.stringValueWithPropertyName("c_maximum_description");
    }

    public Number getMaximumValue() {
        return instance.numberValueWithPropertyName("c_maximum");
    }

    public String getMinimumDescription() {
        return instance.stringValueWithPropertyName("c_minimum_description");
    }

    public Number getMinimumValue() {
        return instance.numberValueWithPropertyName("c_minimum");
    }

    public boolean getPresentationStyleVertical() {
        return instance.booleanValueWithPropertyName("c_vertical");
    }

    /**
     * Returned as a plain Number, with no check that it fits the range between getMinimumValue and
     * getMaximumValue.
     */
    public Number getStepSize() {
        return instance.numberValueWithPropertyName("c_step_size");
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_integer_scale";
    }
}
