/*
 * Shows a dropdown of a step's choices with a leading hint row and keeps the chosen choice's value
 * as the step result. getBodyView fills the spinner, records each real selection in the result,
 * and reselects a restored answer. getBodyAnswerState then only checks that a non-empty value
 * exists, unless the step is optional. The result is written live by the selection listener, so
 * getStepResult only hands it back or clears it.
 */
package com.lorvirix.axon.model.researchstack.steps.picker.value;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.adapter.NothingSelectedSpinnerAdapter;

import java.util.List;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.TextUtils;

/**
 * Implementation for the StepBody UI, a spinner (dropdown / options list) of X values to choose
 * from - only 1 can be selected.
 */
public class RSValuePickerBody implements StepBody {

    public RSValuePickerStep step;
    public StepResult<String> result;
    public TextView question;
    public Context context;
    public int viewType;

    public RSValuePickerBody(Step step, StepResult result) {
        this.step = (RSValuePickerStep) step;
        // Reuses a restored result, otherwise starts an empty one; the empty flag starts true
        // until a selection or restored answer clears it.
        this.result = result == null ? new StepResult<>(step) : result;
        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Optional steps always pass; required steps pass once the result holds a non-empty value,
     * which comes from a spinner selection or a restored result.
     */
    private boolean isFieldConsideredValid() {
        boolean hasAnswer = result != null && !TextUtils.isEmpty(result.getResult());
        return step.isOptional() || hasAnswer;
    }

    private void updateTextColorCompat(@Nullable TextView view, @ColorRes int colorRes) {
        if (view != null && context != null) {
            view.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // The question returns to the normal color whenever the check passes, undoing an earlier
        // highlight.
        if (isFieldConsideredValid()) {
            updateTextColorCompat(this.question, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        }
        // Only view type 1 gets the emphasis color and a message resource saying nothing was
        // chosen; other types get the plain invalid answer.
        if (viewType == 1) {
            updateTextColorCompat(this.question, R.color.emphasis);
            return new BodyAnswer(false, R.string.md_value_picker_step_empty);
        }
        return BodyAnswer.INVALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_value_picker_step, parent, false);
        context = parent.getContext();
        this.viewType = viewType;

        question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        Spinner spinner = view.findViewById(R.id.spinner);

        // Populate the step's spinner
        ArrayAdapter<String> valueChoices = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                step.getChoicesText());

        valueChoices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The wrapper adds a hint row at position 0, so spinner positions are one higher than
        // indexes in the step's choice lists.
        spinner.setAdapter(new NothingSelectedSpinnerAdapter(
                valueChoices,
                R.layout.spinner_row_nothing_selected,
                context));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first position is the hint, so the index won't be the same as getChoicesValues.
                int choiceIndex = position - 1;
                // Selecting the hint row leaves the previous result unchanged rather than clearing
                // it; position 3 stores getChoicesValues().get(2).
                if (choiceIndex > -1) {
                    StepBody.isStepEmpty.postValue(false);
                    result.setResult(step.getChoicesValues().get(choiceIndex));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Check for a Restored Result
        if (result.getResults().size() > 0) {
            // Finds the choice whose value equals the restored answer and selects the row one past
            // its list index to skip the hint; if no value matches, the hint stays shown.
            List<Choice<String>> choices = step.getChoices();
            StepBody.isStepEmpty.postValue(false);
            for (Choice choice : choices) {
                if (choice.getValue().equals(result.getResults().get("answer"))) {
                    spinner.setSelection(choices.indexOf(choice) + 1);
                }
            }
        }

        final Resources resources = parent.getResources();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        params.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);

        view.setLayoutParams(params);

        return view;
    }

    @Override
    public StepResult getStepResult(boolean clear) {
        // Clearing empties the stored value; otherwise the result already holds the last
        // selection, so nothing is read from the view.
        if (clear) {
            result.setResult(null);
        }

        return result;
    }
}
