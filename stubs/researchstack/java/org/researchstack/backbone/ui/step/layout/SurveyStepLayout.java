/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.researchstack.backbone.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Default layout of a QuestionStep: the step body (made from getStepBodyClass) under the step
 * title and text, with Next/Skip. A FormStep shows one body per question, and its result holds
 * one child result per question identifier.
 */
public class SurveyStepLayout extends LinearLayout implements StepLayout {
    private QuestionStep step;
    private StepResult previousResult;
    private StepCallbacks callbacks;
    private final List<QuestionStep> questions = new ArrayList<>();
    private final List<StepBody> bodies = new ArrayList<>();
    private SubmitBar submitBar;
    private boolean editView;

    public SurveyStepLayout(Context context) {
        this(context, null);
    }

    public SurveyStepLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurveyStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.rsb_step_layout_survey, this, true);
        setOrientation(VERTICAL);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.previousResult = result;
        TextView title = findViewById(R.id.rsb_survey_title);
        TextView text = findViewById(R.id.rsb_survey_text);
        show(title, step.getTitle(), step.getPrincipalTextColor());
        show(text, step.getText(), step.getSecondaryTextColor());

        if (step instanceof FormStep) {
            questions.addAll(((FormStep) step).getFormSteps());
        } else {
            questions.add(this.step);
        }
        ViewGroup container = findViewById(R.id.rsb_survey_content);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (QuestionStep question : questions) {
            StepBody body = createBody(question, previousResultOf(question));
            bodies.add(body);
            if (!question.isHidden()) {
                View view = body.getBodyView(StepBody.VIEW_TYPE_COMPACT, inflater, container);
                if (view.getParent() == null) {
                    container.addView(view);
                }
            }
        }

        submitBar = findViewById(R.id.rsb_submit_bar);
        submitBar.setPositiveTitleColor(step.getColorSecondary());
        submitBar.setPositiveAction(v -> {
            if (isValid()) {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, buildResult(false));
            }
        });
        submitBar.setEditSaveColor(step.getColorSecondary());
        submitBar.setEditSaveAction(v -> {
            if (isValid()) {
                callbacks.onSaveStep(StepCallbacks.ACTION_EDIT_SAVE, step, buildResult(false));
            }
        });
        submitBar.setEditCancelColor(step.getPrimaryColor());
        submitBar.setEditCancelAction(v -> callbacks.onEditCancelStep());
        if (step.isOptional()) {
            submitBar.setNegativeTitleColor(step.getPrimaryColor());
            submitBar.setNegativeAction(v -> {
                if (editView) {
                    callbacks.onSkipStep(step, previousResult, buildResult(true));
                } else {
                    callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, buildResult(true));
                }
            });
        } else {
            submitBar.getNegativeActionView().setVisibility(GONE);
        }
    }

    private static void show(TextView view, String value, int color) {
        if (TextUtils.isEmpty(value)) {
            view.setVisibility(GONE);
        } else {
            view.setText(value);
            view.setTextColor(color);
        }
    }

    private StepResult previousResultOf(QuestionStep question) {
        if (previousResult == null || question == step) {
            return previousResult;
        }
        Object child = previousResult.getResultForIdentifier(question.getIdentifier());
        return child instanceof StepResult ? (StepResult) child : null;
    }

    /** Bodies have a public (Step, StepResult) constructor. */
    public static StepBody createBody(QuestionStep question, StepResult result) {
        try {
            return (StepBody) question.getStepBodyClass()
                    .getConstructor(Step.class, StepResult.class)
                    .newInstance(question, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the body of step " + question.getIdentifier(), e);
        }
    }

    /** Every shown question must be answered validly; the first problem is shown. */
    private boolean isValid() {
        for (int i = 0; i < bodies.size(); i++) {
            if (questions.get(i).isHidden()) {
                continue;
            }
            BodyAnswer answer = bodies.get(i).getBodyAnswerState();
            if (!answer.isValid()) {
                Toast.makeText(getContext(), answer.getString(getContext()), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private StepResult buildResult(boolean skipped) {
        if (!(step instanceof FormStep)) {
            return bodies.get(0).getStepResult(skipped);
        }
        StepResult<StepResult> result = new StepResult<>(step);
        for (int i = 0; i < bodies.size(); i++) {
            // hidden questions record their default answer even when the form is skipped
            boolean skip = skipped && !questions.get(i).isHidden();
            result.setResultForIdentifier(questions.get(i).getIdentifier(), bodies.get(i).getStepResult(skip));
        }
        return result;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public StepResult getStepResult() {
        return bodies.isEmpty() ? null : buildResult(false);
    }

    @Override
    public boolean isBackEventConsumed() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, getStepResult());
        return false;
    }

    @Override
    public void setCancelEditMode(boolean isCancelEdit) {
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void isEditView(boolean isEditView) {
        editView = isEditView;
        if (submitBar != null) {
            submitBar.updateView(isEditView);
        }
    }

    @Override
    public void setRemoveFromBackStack(boolean removeFromBackStack) {
    }
}
