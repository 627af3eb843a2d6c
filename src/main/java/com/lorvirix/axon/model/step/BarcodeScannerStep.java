/*
 * Exposes a barcode scanner question step: two accessibility strings are read from named
 * ObjectInstance properties on each call, and the response type is the constant c_barcode_scanner.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * An {@link com.lorvirix.axon.model.step.Step} representing a Barcode Scanner step
 */
public class BarcodeScannerStep extends QuestionStep {
    public BarcodeScannerStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getAccessibilityHint() {
        return instance.stringValueWithPropertyName("c_accessibility_hint");
    }

    public String getAccessibilityInstructions() {
        return instance.stringValueWithPropertyName("c_accessibility_instructions");
    }

    @Override
    public String getResponseType() {
        return "c_barcode_scanner";
    }
}
