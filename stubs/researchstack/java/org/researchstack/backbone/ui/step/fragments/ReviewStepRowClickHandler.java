/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.fragments;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/** Receives taps on the rows of a review step. */
public interface ReviewStepRowClickHandler {
    void onStepTappedForEdition(Step step, StepResult<Object> result);

    void onImageCaptureStepTappedForFullScreen(Step step, String imageUrl);
}
