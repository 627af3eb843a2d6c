/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.callbacks;

import androidx.annotation.Nullable;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/** What a step layout tells its host. */
public interface StepCallbacks {
    /** Go back to the previous step. */
    int ACTION_PREV = -1;
    /** Only store the result. */
    int ACTION_NONE = 0;
    /** Go on to the next step. */
    int ACTION_NEXT = 1;
    /** Save a step edited from the review step and return there. */
    int ACTION_EDIT_SAVE = 3;

    void onSaveStep(int action, Step step, @Nullable StepResult result);

    void onCancelStep();

    void onEditCancelStep();

    void setActionbarVisible(boolean visible);

    void onSkipStep(Step step, @Nullable StepResult currentResult, @Nullable StepResult modifiedResult);
}
