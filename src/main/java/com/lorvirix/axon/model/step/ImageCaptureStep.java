/*
 * An image capture question step that reads its accessibility text, an optional template image and
 * the camera choice from its ObjectInstance on each call. The response type is c_image_capture.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.contextobjects.Facet;
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A {@link QuestionStep} that represents a Image Capture question.
 */
public class ImageCaptureStep extends QuestionStep {

    public ImageCaptureStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getAccessibilityHint() {
        return instance.stringValueWithPropertyName("c_accessibility_hint");
    }

    public String getAccessibilityInstructions() {
        return instance.stringValueWithPropertyName("c_accessibility_instructions");
    }

    @Nullable
    public Facet getTemplateFile() {
        // Returns null when either the c_image property or its content facet is missing.
        FilePropertyValue filePropertyValue = instance.fileValueWithPropertyName("c_image");
        if (filePropertyValue != null) {
            Facet facet = filePropertyValue.getFacet("content");
            if (facet != null) {
                return facet;
            }
        }

        return null;
    }

    public boolean useFrontFacingCamera() {
        // Only the exact string "front" selects the front camera, and any other value gives false.
        // If the lookup returns null, the equals call throws NullPointerException.
        String cameraName = instance.stringValueWithPropertyName("c_camera");
        return cameraName.equals("front");
    }

    @Override
    public String getResponseType() {
        return "c_image_capture";
    }
}
