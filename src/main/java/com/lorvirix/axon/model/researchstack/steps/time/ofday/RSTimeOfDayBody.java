/*
 * Shows a time-of-day question with an Android TimePicker and stores the answer as an hour and
 * minute string joined by a colon. getBodyView sets the picker from a previous answer, or else
 * from the step's optional default hour and minute. getStepResult writes the picker's current time
 * back into the same result. The picker is only created in getBodyView, so that has to run before
 * getStepResult.
 */
package com.lorvirix.axon.model.researchstack.steps.time.ofday;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.DateTimeFormatFactory;

import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSTimeOfDayBody implements StepBody {

    public RSTimeOfDayStep step;
    public StepResult<String> result;
    public TimePicker timePicker;
    public DateTimeFormatFactory dateTimeFormatFactory = KoinJavaComponent.get(DateTimeFormatFactory.class);

    public RSTimeOfDayBody(Step step, StepResult result) {
        this.step = (RSTimeOfDayStep) step;
        // A null result is replaced with a new one for this step, so later reads of getResults
        // need no null check.
        this.result = (result == null) ? new StepResult<>(step) : result;

        // the time picker always holds a value, so the step is never empty
        isStepEmpty.postValue(false);
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.md_body_time_step, parent, false);

        timePicker = view.findViewById(R.id.time_picker);

        TextView questionStep = view.findViewById(R.id.question);
        questionStep.setText(step.getQuestion());
        questionStep.setTextColor(step.getPrincipalTextColor());

        // A stored answer is split on the colon: for "07:05", parts holds "07" and "05", which
        // parse to hour 7 and minute 5. The answer must have at least two colon-separated numeric
        // parts, or parsing fails.
        if (result.getResults().size() > 0 && result.getResults().get("answer") !=null) {
            String timeOfDay = result.getResults().get("answer");
            String[] parts = timeOfDay.split(":");
            timePicker.setCurrentHour(Integer.parseInt(parts[0]));
            timePicker.setCurrentMinute(Integer.parseInt(parts[1]));
        } else {
            // Each default is applied only when it is set, so a missing hour or minute leaves the
            // picker's own starting value.
            if (step.getDefaultHour() != null) {
                timePicker.setCurrentHour(step.getDefaultHour());
            }
            if (step.getDefaultMinute() != null) {
                timePicker.setCurrentMinute(step.getDefaultMinute());
            }
        }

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


    @Override
    public StepResult getStepResult(boolean skipped) {
        if(skipped) {
            result.setResult(null);
        } else {
            // Each part goes through padWithZeroJavaCompat and the two are joined with a colon,
            // the same shape that the restore branch in getBodyView splits.
            result.setResult(dateTimeFormatFactory.padWithZeroJavaCompat(String.valueOf(timePicker.getCurrentHour())) // hour
                + ":" + dateTimeFormatFactory.padWithZeroJavaCompat(String.valueOf(timePicker.getCurrentMinute()))); // minutes
        }
        return result;
    }

}
