/*
 * A continuous scale question step. Its bounds, default value, fraction digits, end-point
 * descriptions and images, and layout flag are read from named ObjectInstance properties on each
 * call. It extends BaseTextChoiceStep, so the cached text-choice list is also available.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A step to represent a continuous scale question.
 *
 */
public class ContinuousScaleStep extends BaseTextChoiceStep {

    public ContinuousScaleStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Number getDefaultValue() {
        return instance.numberValueWithPropertyName("c_default");
    }

    public Number getFractionDigit() {
        return instance.numberValueWithPropertyName("c_fraction_digit");
    }

    public String getMaximumDescription() {
        return instance.stringValueWithPropertyName("c_maximum_description");
    }

    /**
     * Returns the whole file value. Unlike the image steps, it does not pick out a content facet
     * here.
     */
    public FilePropertyValue getMaximumImage() {
        return instance.fileValueWithPropertyName("c_maximum_image");
    }

    public Number getMaximumValue() {
        return instance.numberValueWithPropertyName("c_maximum");
    }

    public String getMinimumDescription() {
        return instance.stringValueWithPropertyName("c_minimum_description");
    }

    public FilePropertyValue getMinimumImage() {
        return instance.fileValueWithPropertyName("c_minimum_image");
    }

    public Number getMinimumValue() {
        return instance.numberValueWithPropertyName("c_minimum");
    }

    /**
     * Reads the c_vertical flag, the same property that CompletionStep.getVisible reads.
     */
    public boolean getPresentationStyleVertical() {
        return instance.booleanValueWithPropertyName("c_vertical");
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_continuous_scale";
    }
}
