/*
 * Shows the step's text as a section title in a form and asks nothing of the user, so
 * getBodyAnswerState always reports VALID. The constructor ignores the given result. Each
 * getStepResult call builds a new StepResult holding true, or null when the step was skipped.
 */
package com.lorvirix.axon.model.researchstack.steps.form.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvirix.axon.R;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSFormSectionBody implements StepBody {

    public static final String TAG = "MDFormSectionBody";

    public RSFormSectionStep step;

    public RSFormSectionBody(Step step, StepResult result) {
        this.step = (RSFormSectionStep) step;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_form_section, parent, false);

        // The title is the only view filled in, and no other step field is read.
        TextView titleText = bodyView.findViewById(R.id.title);
        titleText.setText(step.getText());

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        StepResult mdStepResult = new StepResult<>(step);
        mdStepResult.setResult((skipped) ? null : true);

        return mdStepResult;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

}
