/*
 * Presents a slider between a step's minimum and maximum, with a resolution set by the step's
 * fraction digit count, and keeps the selected value as a locale-formatted string result.
 * getBodyView derives the step size from the fraction digits and sizes the seek bar as the range
 * divided by that size. It then restores a stored answer or an in-range default, or hides the
 * thumb until the first touch. Each progress change maps progress to minimum plus progress times
 * step size and stores it formatted, so stored answers may use a comma separator and are parsed
 * back with that in mind.
 */
package com.lorvirix.axon.model.researchstack.steps.scale.continuous;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorvirix.axon.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.TextUtils;

/**
 * Implementation for continuous scale UI.
 */
public class RSContinuousScaleBody implements StepBody {

    public RSContinuousScaleStep step;
    public StepResult<String> result;
    public TextView question;
    public Context context;
    public int viewType;
    /**
     * Number of fraction digits, read from the step in getBodyView; 0 to 4 are handled, any other
     * value is treated like 0.
     */
    public int fractionDigitValue;
    /**
     * Value of one seek bar step, ten to the power of minus fractionDigitValue, e.g. 0.01 for two
     * digits.
     */
    public float fractionDigitLength;

    public RSContinuousScaleBody(Step step, StepResult result) {
        this.step = (RSContinuousScaleStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        StepBody.isStepEmpty.postValue(true);
    }

    /**
     * Turns seek bar progress into the shown and stored answer: minimum plus progress times the
     * step size, printed with fractionDigitValue decimals in the user's preferred locale. Minimum
     * 0, one digit and progress 37 give 3.7, printed "3.7", or "3,7" where the separator is a
     * comma. For zero or unhandled digit counts the value is cast to int, dropping any fraction.
     */
    private String formattedResult(int progress) {
        Locale local = LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(context));
        String formatedString;
        switch (fractionDigitValue) {
            case 0:
                formatedString = String.format(local, "%1$s", (int) (step.getMinimumValue() + progress * fractionDigitLength));
                break;
            case 1:
                formatedString = String.format(local, "%.1f", step.getMinimumValue() + progress * fractionDigitLength);
                break;
            case 2:
                formatedString = String.format(local, "%.2f", step.getMinimumValue() + progress * fractionDigitLength);
                break;
            case 3:
                formatedString = String.format(local, "%.3f", step.getMinimumValue() + progress * fractionDigitLength);
                break;
            case 4:
                formatedString = String.format(local, "%.4f", step.getMinimumValue() + progress * fractionDigitLength);
                break;
            default:
                formatedString = String.format(local, "%1$s", (int) (step.getMinimumValue() + progress * fractionDigitLength));
        }
        return formatedString;
    }

    /**
     * The default of 1 keeps unhandled digit counts on whole-number steps, matching
     * formattedResult's fallback.
     */
    private float getFractionDigitLength() {
        float digitLength;
        switch (fractionDigitValue) {
            case 0:
                digitLength = 1;
                break;
            case 1:
                digitLength = 1.0f / 10;
                break;
            case 2:
                digitLength = 1.0f / 100;
                break;
            case 3:
                digitLength = 1.0f / 1000;
                break;
            case 4:
                digitLength = 1.0f / 10000;
                break;
            default:
                digitLength = 1;
                break;
        }
        return digitLength;
    }

    private boolean isFieldConsideredValid() {
        boolean isOptional = step.isOptional();
        // Any non-null answer counts, including one set from the default value.
        boolean hasAnswer = result != null && result.getResult() != null;
        return isOptional || hasAnswer;
    }

    private void updateTextColorCompat(@Nullable TextView view, @ColorRes int colorRes) {
        if (view != null && context != null) {
            view.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    /**
     * The seek bar listener writes the result live, so this only clears it or returns it as is.
     */
    @Override
    public StepResult getStepResult(boolean clear) {
        if (clear) {
            result.setResult(null);
        }

        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        if (isFieldConsideredValid()) {
            updateTextColorCompat(this.question, R.color.md_step_text_entry_color);
            return BodyAnswer.VALID;
        }
        // Only view type 1 highlights the question and supplies a message resource; other view
        // types get the plain invalid answer.
        if (viewType == 1) {
            updateTextColorCompat(this.question, R.color.emphasis);
            return new BodyAnswer(false, R.string.md_boolean_step_not_valid);
        }
        return BodyAnswer.INVALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        this.viewType = viewType;
        context = parent.getContext();
        // The step chooses a vertical or a horizontal layout; both are read through the same view
        // ids below.
        View view = step.isVerticalLayout() ? inflater.inflate(R.layout.md_body_continuous_scale_step_vertical, parent, false) : inflater.inflate(R.layout.md_body_continuous_scale_step, parent, false);

        question = view.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        final TextView selectedChoice = view.findViewById(R.id.selected_choice_text);
        selectedChoice.setTextColor(step.getPrincipalTextColor());

        TextView minimumValueTextView = view.findViewById(R.id.continuous_scale_minimum);
        minimumValueTextView.setText(String.valueOf(step.getMinimumValue()));
        minimumValueTextView.setTextColor(step.getSecondaryTextColor());

        TextView maximumValueTextView = view.findViewById(R.id.continuous_scale_maximum);
        maximumValueTextView.setText(String.valueOf(step.getMaximumValue()));
        maximumValueTextView.setTextColor(step.getSecondaryTextColor());

        TextView minimumValueDescriptionTextView = view.findViewById(R.id.continuous_scale_minimum_desc);
        minimumValueDescriptionTextView.setText(step.getMinimumDescription());
        TextView maximumValueDescriptionTextView = view.findViewById(R.id.continuous_scale_maximum_desc);
        maximumValueDescriptionTextView.setText(step.getMaximumDescription());

        // Must be set before the seek bar maximum is computed and before any progress is mapped,
        // since both use the step size.
        fractionDigitValue = step.getFractionDigitValue();
        fractionDigitLength = getFractionDigitLength();
        SeekBar seekBar = view.findViewById(R.id.continuous_scale_seekbar);
        // Maximum progress is the number of steps across the range, truncated toward zero; range 0
        // to 5 with two digits gives about 500 steps of 0.01.
        seekBar.setMax((int) ((step.getMaximumValue() - step.getMinimumValue()) / fractionDigitLength));

        seekBar.getProgressDrawable().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
        seekBar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);

        // A stored answer wins over this default, and the default is used only when it lies within
        // the range and is not Integer.MIN_VALUE.
        int defaultValue = step.getDefaultValue();
        // Progress is restored before the change listener is attached below, so restoring
        // does not overwrite the stored answer with a reformatted one.
        if (!TextUtils.isEmpty(result.getResult())) {
            StepBody.isStepEmpty.postValue(false);
            // The stored string is shown as is, keeping the locale format it was saved in.
            selectedChoice.setText(result.getResults().get("answer"));
            if (fractionDigitLength == 0) {
                seekBar.setProgress((int) (Integer.parseInt(result.getResults().get("answer")) / fractionDigitLength));
            } else {
                // Stored answers come from formattedResult in the preferred locale, so a comma
                // separator is turned into a dot before Float.parseFloat, which only accepts dots.
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(context)));
                float value = 0;
                if (symbols.getDecimalSeparator() == ',') {
                    value = Float.parseFloat(result.getResults().get("answer").replace(",", "."));
                } else {
                    value = Float.parseFloat(result.getResults().get("answer"));
                }
                // Undoes formattedResult's mapping; minimum 1, zero digits (step size 1) and
                // answer "4" give progress (4 - 1) / 1 = 3.
                seekBar.setProgress((int) ((value - step.getMinimumValue()) / fractionDigitLength));
            }
        } else if (defaultValue >= step.getMinimumValue()
                && (defaultValue <= step.getMaximumValue() && defaultValue != Integer.MIN_VALUE)) {

            StepBody.isStepEmpty.postValue(false);
            // Writing the default into the result makes the step count as answered without a
            // touch; it is stored as a plain integer string.
            result.setResult(String.valueOf(defaultValue));
            selectedChoice.setText(String.valueOf(defaultValue));
            seekBar.setProgress((int) ((defaultValue - step.getMinimumValue()) / fractionDigitLength));
        } else {
            // With no answer or usable default the thumb is made transparent so no position looks
            // chosen; mutate keeps the change from reaching other drawables that share its state.
            seekBar.getThumb().mutate().setAlpha(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Each progress change updates the label, the stored answer and the shared empty
                // flag together, so they stay in step.
                StepBody.isStepEmpty.postValue(false);
                selectedChoice.setText(formattedResult(progress));
                result.setResult(formattedResult(progress));
            }

            public void onStartTrackingTouch(SeekBar bar) {
                // Shows the thumb again on the first touch after it was hidden, reapplying the
                // secondary color.
                if (bar.getThumb().getAlpha() == 0) {
                    bar.getThumb().mutate().setAlpha(255);
                    bar.getThumb().setColorFilter(step.getColorSecondary(), PorterDuff.Mode.SRC_ATOP);
                }
            }

            public void onStopTrackingTouch(SeekBar bar) {
                // A touch that leaves progress at 0 fires no progress change, so with a minimum of
                // 0 and no answer yet, progress 0 is recorded explicitly as the answer.
                if (TextUtils.isEmpty(result.getResult()) && step.getMinimumValue() == 0) {
                    onProgressChanged(bar, 0, true);
                }
            }
        });

        final Resources resources = parent.getResources();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Applies the shared step side margins across the full width, as the other step bodies do.
        params.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);

        view.setLayoutParams(params);

        return view;
    }
}
