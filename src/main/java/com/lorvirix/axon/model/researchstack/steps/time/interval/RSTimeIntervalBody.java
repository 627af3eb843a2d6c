/*
 * Shows a time-interval question as two number pickers, one for hours and one for minutes, whose
 * ranges, labels and default positions all come from the RSTimeIntervalStep. getBodyView builds
 * the pickers and sets them from a stored "answer" in seconds when there is one. getStepResult
 * maps the picked positions back to hours and minutes through the step and stores their total in
 * seconds via DateTimeFormatFactory. The pickers are created in getBodyView, so that method has to
 * run before getStepResult. The answer is always reported as valid because a picker always holds a
 * value.
 */
package com.lorvirix.axon.model.researchstack.steps.time.interval;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.axon.utils.DateTimeFormatFactory;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSTimeIntervalBody implements StepBody {

    public static final String TAG = "RSTimeIntervalBody";

    public RSTimeIntervalStep step;
    public StepResult<String> result;
    /**
     * Picker values are positions in the step's displayed value arrays, not the hour or minute
     * numbers themselves.
     */
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    /**
     * Resolved from the Koin container when the body is created, and used for the seconds
     * conversion both when restoring and when saving.
     */
    public DateTimeFormatFactory dateTimeFormatFactory = KoinJavaComponent.get(DateTimeFormatFactory.class);

    public RSTimeIntervalBody(Step step, StepResult result) {
        this.step = (RSTimeIntervalStep) step;
        // A missing result is replaced by a fresh one for this step, so getBodyView and
        // getStepResult can read and write it without null checks.
        this.result = (result == null) ? new StepResult<>(step) : result;

        // the pickers always hold a value, so the step is never empty
        isStepEmpty.postValue(false);
    }

    /**
     * Recolors both the wheel text drawn by the picker's paint and the editable center text. Any
     * reflection failure is logged and leaves the picker's existing colors.
     */
    private void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        int count = numberPicker.getChildCount();
        // The loop only acts on EditText children, which is where the picker shows its current
        // value.
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // the selector wheel paint is private, so it is recolored via reflection
                    final Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // Invalidating forces a redraw so the new paint color shows on the wheel at
                    // once.
                    numberPicker.invalidate();
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    Log.e(TAG, "Could not set color: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_time_interval_step, parent, false);

        TextView questionStep = view.findViewById(R.id.question);

        Context ctx = parent.getContext();

        questionStep.setText(step.getQuestion());
        questionStep.setTextColor(step.getPrincipalTextColor());

        hourPicker = view.findViewById(R.id.hour_picker);
        // Only on versions before Lollipop do the pickers get extra styling from AxonUtils.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AxonUtils.styleNumberPicker(ctx, hourPicker);
        }

        minutePicker = view.findViewById(R.id.minute_picker);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AxonUtils.styleNumberPicker(ctx, minutePicker);
        }

        TextView hoursInterval = view.findViewById(R.id.time_interval_hour_label);
        TextView minutesInterval = view.findViewById(R.id.time_interval_minute_label);
        hoursInterval.setTextColor(step.getSecondaryTextColor());
        minutesInterval.setTextColor(step.getSecondaryTextColor());

        // setting min values
        hourPicker.setMinValue(step.getHourPickerMin());
        // setting max values
        hourPicker.setMaxValue(step.getHourPickerMax());
        // setting displayed values
        hourPicker.setDisplayedValues(step.getHourPickerValues());
        setNumberPickerTextColor(hourPicker, step.getPrincipalTextColor());

        // setting min values
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setMinValue(step.getMinutePickerMin());
        // setting max values
        minutePicker.setMaxValue(step.getMinutePickerMax());
        // setting displayed values
        minutePicker.setDisplayedValues(step.getMinutePickerStringValues());
        setNumberPickerTextColor(minutePicker, step.getPrincipalTextColor());

        // A stored answer takes precedence over the step defaults. For example, if the seconds
        // convert to hours 1 and minutes 30, each picker is set to the position of "1" or "30" in
        // the step's string arrays. The stored numbers must therefore appear there as plain
        // unpadded strings.
        if (result.getResults().size() > 0 && result.getResults().get("answer") !=null) {
            int[] hoursAndMinutesFromSeconds = dateTimeFormatFactory.hoursAndMinutesFromSeconds(
                    Integer.parseInt(result.getResults().get("answer"))
            );
            hourPicker.setValue(Arrays.asList(step.getHourPickerValues()).indexOf(String
                    .valueOf(hoursAndMinutesFromSeconds[0])));
            minutePicker.setValue(Arrays.asList(step.getMinutePickerStringValues()).indexOf(String
                    .valueOf(hoursAndMinutesFromSeconds[1])));
        } else {
            // Without an answer, the step's default positions are used; these are indexes, like
            // the restored values above.
            hourPicker.setValue(step.getDefaultHourPosition());
            minutePicker.setValue(step.getDefaultMinutePosition());
        }

        // The view fills the width with left and right margins taken from dimension resources, and
        // its height follows the content.
        Resources resources = parent.getResources();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        view.setLayoutParams(params);

        return view;
    }


    /**
     * Stores the selected hours and minutes as a number of seconds in the result
     *
     * @return the step result, holding the number of seconds or null when skipped
     */
    @Override
    public StepResult getStepResult(boolean skipped) {
        if(skipped) {
            result.setResult(null);
        } else {
            // The step maps each picker position back to the hour or minute it stands for before
            // the two are combined into seconds.
            result.setResult(dateTimeFormatFactory.hoursAndMinutesToSeconds(
                    step.getSelectedHour(hourPicker.getValue()),
                    step.getSelectedMinute(minutePicker.getValue())
            ));
        }
        return result;
    }

}
