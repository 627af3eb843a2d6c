/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;

import org.researchstack.backbone.result.StepResult;

/**
 * The answer part of a question step. Implementations have a public (Step, StepResult)
 * constructor; the result is null the first time.
 */
public interface StepBody {
    /** The body's view inside a form; bodies then also explain invalid answers. */
    int VIEW_TYPE_COMPACT = 1;

    /** Whether the shown question has no answer yet; shared by all bodies. */
    MutableLiveData<Boolean> isStepEmpty = new MutableLiveData<>();

    View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent);

    StepResult getStepResult(boolean skipped);

    BodyAnswer getBodyAnswerState();
}
