/*
 * Builds and validates a single-field numeric answer for a survey step. getBodyView must run
 * first: it inflates the layout, keeps the parent, context, keyboard manager and text field,
 * restores any earlier answer, and posts the shared isStepEmpty flag as the text changes.
 * getBodyAnswerState parses the text as a float and checks it against the step's optional minimum
 * and maximum. When the default locale uses a comma as its decimal separator, a comma in the text
 * is accepted. getStepResult copies the text into the result, or a default value for hidden steps,
 * and closes the keyboard.
 */
package com.lorvirix.axon.model.researchstack.steps.numeric;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;

import java.text.DecimalFormatSymbols;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

/**
 * RSNumericStep body that has a single numeric edit text.
 */
public class RSNumericBody implements StepBody {

    public RSNumericStep step;
    public StepResult<String> result;
    /**
     * Set in getBodyView; getStepResult uses it with the parent's window token to hide the soft
     * keyboard, so a visible step's result must not be read before its view exists.
     */
    public InputMethodManager inputMethodManager;
    public MDEditText textEntry;
    public TextView question;
    /**
     * Layout variant passed to getBodyView; only the value 1 makes an empty required or unparsable
     * entry tint the question and field with the emphasis color.
     */
    public int viewType;
    public Context context;
    public ViewGroup parent;

    public RSNumericBody(Step step, StepResult result) {
        this.step = (RSNumericStep) step;
        // Reuses a restored result so earlier answers survive, otherwise starts an empty one for
        // this step; the empty flag starts true and getBodyView clears it when a restored answer
        // exists.
        this.result = result == null ? new StepResult<>(step) : result;
        StepBody.isStepEmpty.postValue(true);
    }

    private void updateTextColorCompat(@Nullable TextView view, @ColorRes int colorRes) {
        if (view != null && context != null) {
            view.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    @Override
    public StepResult getStepResult(boolean clear) {
        // Hidden steps never show a field, so they report the step's hidden default value and skip
        // both the text field and the keyboard.
        if (step.isHidden()) {
            result.setResult(step.getHiddenDefaultValue());
        } else {
            if (clear) {
                result.setResult(null);
            } else {
                // Stores the raw text, not a parsed number, so an unparsable entry is saved as
                // typed; only getBodyAnswerState rejects it.
                result.setResult(textEntry.getText().toString());
            }
            inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
        }
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        if (step.isHidden()) {
            return BodyAnswer.VALID;
        }

        // Resets the question and field to the normal color first, so a highlight from an earlier
        // failed check disappears once the answer passes.
        updateTextColorCompat(this.question, R.color.md_step_text_entry_color);
        ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.md_step_text_entry_color)));

        float fieldAnswer;
        BodyAnswer bodyAnswer = BodyAnswer.VALID;

        boolean hasMin = step.getMinimumFloat() != null;
        boolean hasMax = step.getMaximumFloat() != null;

        // Value checked when the field is empty: an optional step with a minimum takes that
        // minimum so the range check passes (min 5 gives 5 >= 5); otherwise 0 is checked.
        if (step.isOptional() && hasMin) {
            fieldAnswer = step.getMinimumFloat();
        } else {
            fieldAnswer = 0;
        }

        if (!TextUtils.isEmpty(textEntry.getText().toString())) {
            try {
                Float inputFloat = 0f;

                // Float.parseFloat only accepts a dot, so when the default locale's decimal
                // separator is a comma, "2,5" becomes "2.5" and parses as 2.5.
                if(new DecimalFormatSymbols().getDecimalSeparator() == ',') {
                    inputFloat = Float.parseFloat(textEntry.getText().toString().replace(",","."));
                } else {
                    inputFloat = Float.parseFloat(textEntry.getText().toString());
                }

                fieldAnswer = inputFloat;
            } catch (Exception e) {
                // field was unparsable.
                bodyAnswer = BodyAnswer.INVALID;
            }
        } else {
            // no field was filled in
            if (!step.isOptional()) {
                // An empty required field fails here and never reaches the range checks.
                bodyAnswer = BodyAnswer.INVALID;
            }
        }

        // Only a parsed value or a permitted empty field gets here; both bounds are inclusive, so
        // with min 1 and max 10 an input of 10 passes and 10.5 fails.
        if (bodyAnswer.isValid()) {
            boolean isMinimumValid = true;
            boolean isMaximumValid = true;
            if (hasMin) {
                isMinimumValid = isMinimumValid && fieldAnswer >= step.getMinimumFloat();
            }
            if (hasMax) {
                isMaximumValid = isMaximumValid && fieldAnswer <= step.getMaximumFloat();
            }

            if (hasMin && hasMax) {
                if (!isMaximumValid || !isMinimumValid) {
                    // With both bounds set, failing either one gives one message naming both; min
                    // 1, max 10 and input 12 fills it with "1" and "10". Decimal steps show the
                    // float bounds, others the integer ones.
                    bodyAnswer = new BodyAnswer(false, R.string.md_numeric_step_invalid, String.valueOf(step.isDecimal() ? (Object) step.getMinimumFloat() : step.getMinimumInt()), String.valueOf(step.isDecimal() ? (Object) step.getMaximumFloat() : step.getMaximumInt()));
                }
            } else if (hasMin) {
                if (!isMinimumValid) {
                    bodyAnswer = new BodyAnswer(false, R.string.md_numeric_step_below_min, String.valueOf(step.isDecimal() ? (Object) step.getMinimumFloat() : step.getMinimumInt()));
                }
            } else if (hasMax) {
                if (!isMaximumValid) {
                    bodyAnswer = new BodyAnswer(false, R.string.md_numeric_step_above_max, String.valueOf(step.isDecimal() ? (Object) step.getMaximumFloat() : step.getMaximumInt()));
                }
            }
        } else if (viewType == 1) {
            // Reached only for unparsable text or an empty required field; range failures keep the
            // normal color and carry their message instead.
            updateTextColorCompat(this.question, R.color.emphasis);
            ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.emphasis)));
        }

        return bodyAnswer;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_numeric_step, parent, false);

        // Kept for getStepResult, which needs its window token to close the keyboard.
        this.parent = parent;
        context = parent.getContext();
        this.viewType = viewType;

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView units = view.findViewById(R.id.units);
        units.setText(step.getUnits());
        units.setTextColor(step.getPrincipalTextColor());

        question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        textEntry = view.findViewById(R.id.step_edittext);
        textEntry.styleView(step.getColorSecondary());

        if (step.getPlaceholder() != null) {
            textEntry.setHint(step.getPlaceholder());
        } else {
            textEntry.setHint(LocaleUtils.getLocalizedString(context, R.string.rsb_hint_step_body_text));
        }

        // A restored answer fills the field before the text watcher is added, so the empty flag is
        // cleared here rather than by the watcher.
        if (result.getResult() != null) {
            StepBody.isStepEmpty.postValue(false);
            textEntry.setText(result.getResults().get("answer"));
        }
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Posts on every edit, so deleting all text marks the step empty again.
                StepBody.isStepEmpty.postValue(s.length() == 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }
        });
        // Both input types allow a minus sign; only decimal steps also allow a decimal point on
        // the numeric keyboard.
        if (step.isDecimal()) {
            textEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            textEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        // Steps without units collapse the units label so it takes no space.
        if (step.getUnits() == null || step.getUnits().isEmpty()) {
            view.findViewById(R.id.units).setVisibility(View.GONE);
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
}
