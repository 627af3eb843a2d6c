/*
 * An instruction step whose only extra data is an optional image. getFile returns the content
 * facet of the c_image file property, or null when that property is absent. The response type is
 * c_instruction.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * An {@link com.lorvirix.axon.model.step.Step} representing an Instruction step
 *
 */
public class InstructionStep extends Step {
    public InstructionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Facet getFile() {
        FilePropertyValue filePropertyValue = instance.fileValueWithPropertyName("c_image");
        if (filePropertyValue == null) {
            return null;
        } else {
            // The result of getFacet is returned without a further null check.
            return filePropertyValue.getFacet("content");
        }
    }

    /**
     * Gets the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_instruction";
    }
}
