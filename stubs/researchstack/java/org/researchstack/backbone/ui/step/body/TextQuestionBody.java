/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.ui.step.body;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.TextUtils;

/** Default body of a plain QuestionStep: its title as a label over a text field. */
public class TextQuestionBody implements StepBody {
    private final QuestionStep step;
    private String text;

    public TextQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        Object previous = result != null ? result.getResult() : null;
        this.text = previous != null ? previous.toString() : null;
        isStepEmpty.postValue(TextUtils.isEmpty(text));
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout body = new LinearLayout(inflater.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(inflater.getContext());
        label.setText(step.getTitle());
        label.setTextColor(step.getPrincipalTextColor());
        body.addView(label);
        EditText field = new EditText(inflater.getContext());
        // This stub always makes a single-line field with no length limit, unlike the library's
        // TextQuestionBody, which sets multi-line input and maximum length from the step's
        // TextAnswerFormat.
        field.setSingleLine(true);
        field.setHint(step.getPlaceholder());
        field.setTextColor(step.getPrincipalTextColor());
        field.setText(text);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                text = s.toString();
                isStepEmpty.postValue(TextUtils.isEmpty(text));
            }
        });
        body.addView(field);
        return body;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        StepResult<String> result = new StepResult<>(step);
        if (step.isHidden()) {
            result.setResult(step.getHiddenDefaultValue());
        } else {
            result.setResult(skipped || TextUtils.isEmpty(text) ? null : text);
        }
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Validity here only checks optional, hidden or non-empty; the library's body also asks
        // the step's TextAnswerFormat whether the text is valid.
        return step.isOptional() || step.isHidden() || !TextUtils.isEmpty(text) ? BodyAnswer.VALID : BodyAnswer.INVALID;
    }
}
