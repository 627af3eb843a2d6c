/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.layout;

import android.view.View;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;

/**
 * The view of one step. Implementations have a (Context) constructor; the host calls
 * setCallbacks, then initialize, then isEditView.
 */
public interface StepLayout {
    void initialize(Step step, StepResult result);

    View getLayout();

    StepResult getStepResult();

    /** True to block the back press; otherwise the layout has already saved with ACTION_PREV. */
    boolean isBackEventConsumed();

    void setCancelEditMode(boolean isCancelEdit);

    void setCallbacks(StepCallbacks callbacks);

    void isEditView(boolean isEditView);

    void setRemoveFromBackStack(boolean removeFromBackStack);
}
