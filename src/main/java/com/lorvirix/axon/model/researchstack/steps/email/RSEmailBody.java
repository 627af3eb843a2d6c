/*
 * Builds and checks a single email entry field for an RSEmailStep. The constructor reuses the
 * given result or creates one, and posts true to the shared static StepBody.isStepEmpty.
 * getBodyView then inflates the views, stores the parent, context and input manager, restores any
 * earlier answer, and keeps isStepEmpty matched to the field's length. getBodyView must run before
 * getBodyAnswerState or getStepResult, because both read the text field and the stored context.
 * getBodyAnswerState validates the text and colors the question and the field's background tint,
 * while getStepResult copies the text into the result and hides the keyboard.
 */
package com.lorvirix.axon.model.researchstack.steps.email;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.Editable;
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
import com.lorvirix.axon.utils.AxonUtils;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

/**
 * Handles a simple text entry by the user
 * <p>
 */
public class RSEmailBody implements StepBody {
    /**
     * This one object is reused, so every getStepResult call writes into it.
     */
    public StepResult<String> result;

    public RSEmailStep step;

    public TextView question;
    public MDEditText textEntry;
    public ViewGroup parent;

    public Context context;
    public InputMethodManager inputMethodManager;
    /**
     * The view type passed to getBodyView; a value of 1 turns an invalid answer into a highlighted
     * error with a message.
     */
    public int viewType;

    public RSEmailBody(Step step, StepResult result) {
        this.step = (RSEmailStep) step;
        this.result = result == null ? new StepResult<>(step) : result;

        // Signal no user interaction
        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Switches the question text and the field's background tint between the emphasis color and
     * the normal entry color. It needs context and textEntry, so it only works after getBodyView.
     */
    private void badAnswer(boolean bad) {
        if(bad) {
            updateTextColorCompat(question, R.color.emphasis);
            ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.emphasis)));
        } else {
            updateTextColorCompat(question, R.color.md_step_text_entry_color);
            ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(context.getResources().getColor(R.color.md_step_text_entry_color)));
        }
    }

    /**
     * isEmptyAndOptional holds only whether the text is empty; the optional check is applied in
     * the return. For example, empty text on an optional step is valid and on a required step is
     * invalid. Non-empty text is valid only when AxonUtils.validateEmail accepts it, whether or
     * not the step is optional.
     */
    private boolean isFieldConsideredValid() {
        boolean isEmptyAndOptional = TextUtils.isEmpty(textEntry.getText().toString());
        boolean isNotEmptyAndValidEmail = !isEmptyAndOptional && AxonUtils.validateEmail(textEntry.getText().toString());

        return (step.isOptional() && isEmptyAndOptional) || isNotEmptyAndValidEmail;
    }

    /**
     * Does nothing when the view or the context is null, as the context is before getBodyView
     * runs.
     */
    private void updateTextColorCompat(@Nullable TextView textView, @ColorRes int color) {
        if (textView != null && context != null){
            textView.setTextColor(ContextCompat.getColor(context, color));
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_email_step, parent, false);

        this.parent = parent;
        this.context = parent.getContext();
        this.viewType = viewType;
        this.inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        this.textEntry = bodyView.findViewById(R.id.step_edittext);
        // Set MD theme attributes to the input
        textEntry.styleView(step.getColorSecondary());
        if(step.getPlaceholder() != null) {
            textEntry.setHint(step.getPlaceholder());
        } else {
            textEntry.setHint(LocaleUtils.getLocalizedString(context, R.string.rsb_hint_step_body_text));
        }

        this.question = bodyView.findViewById(R.id.question);
        this.question.setText(step.getQuestion());
        this.question.setTextColor(step.getPrincipalTextColor());

        String resultString = result.getResult();
        // A stored answer is restored here and the step is marked non-empty explicitly. The text
        // watcher is added only afterwards, so it does not fire for this setText.
        if (!TextUtils.isEmpty(resultString)) {
            StepBody.isStepEmpty.postValue(false);
            textEntry.setText(resultString);
        }

        // When the text changes, signal whether it is empty
        textEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Posts true for empty text and false otherwise on every edit; this tracks
                // emptiness only, not email validity.
                StepBody.isStepEmpty.postValue(s.length()==0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Resources resources = parent.getResources();
        // Full width and content height, with side margins from dimension resources, set on the
        // returned root view.
        ViewGroup.MarginLayoutParams textViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        textViewParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        textViewParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(textViewParams);

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // Skipping stores null instead of the text. In both cases the soft keyboard is hidden
        // using the parent's window token.
        if (skipped) {
            result.setResult(null);
        } else {
            result.setResult(textEntry.getText().toString());
        }
        // Hide keyboard
        inputMethodManager.hideSoftInputFromWindow(parent.getWindowToken(), 0);

        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // Colors are reset to normal first, so an earlier error highlight clears once the answer
        // becomes valid.
        badAnswer(false);

        if (isFieldConsideredValid()) {
            return BodyAnswer.VALID;
        }

        // Only view type 1 shows the emphasis color and the md_email_step_empty message; any other
        // type returns the plain INVALID answer without highlighting.
        if(viewType == 1) {
            badAnswer(true);
            return new BodyAnswer(false, R.string.md_email_step_empty);
        }

        return BodyAnswer.INVALID;
    }
}
