/*
 * Presents a date or date-and-time question as a tappable text field and records the picked value
 * as a formatted string in the step result. getBodyView must run first: it captures the context,
 * creates the views, restores any earlier answer into selectedDate and wires the field to
 * showDatePicker. A confirmed date either finishes the answer (date-only steps) or opens
 * showTimePicker, which completes it. Both pickers and getBodyAnswerState share selectedDate,
 * defaultHour/defaultMinute and isDateSelected. Range checks shift the step's min and max by the
 * factory's local-to-UTC millisecond difference before comparing.
 */
package com.lorvirix.axon.model.researchstack.steps.time.date;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.lorvirix.axon.R;
import com.lorvirix.axon.model.researchstack.view.MDEditText;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.axon.utils.DateTimeFormatFactory;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.utils.LocaleUtils;
import org.researchstack.backbone.utils.ResUtils;
import org.researchstack.backbone.utils.TextUtils;

public class RSDatetimeBody implements StepBody {
    public RSDateTimeStep step;
    /**
     * Holds the answer string; the constructor creates an empty result when none is passed, so
     * this is never null after construction.
     */
    public StepResult<String> result;
    public Context context;
    /**
     * Stored by getBodyView; a value of 1 makes getBodyAnswerState highlight the question and
     * return a specific message.
     */
    public int viewType;
    public MDEditText textEntry;
    /**
     * Hour and minute the time picker opens at; each confirmed time overwrites them, so the next
     * opening starts from the last choice.
     */
    public int defaultHour;
    public int defaultMinute;
    public TextView question;

    public Resources resources;
    /**
     * The picked moment; getBodyView switches it to UTC so field reads match the UTC-midnight
     * millis the Material date picker returns.
     */
    public Calendar selectedDate = new GregorianCalendar();
    public TextView invalidTime;
    /**
     * False until a date is confirmed or an earlier answer is restored; while false, the date
     * picker opens at the step's default date.
     */
    public Boolean isDateSelected = false;
    public DateTimeFormatFactory dateTimeFormatFactory = KoinJavaComponent.get(DateTimeFormatFactory.class);

    /**
     * Initialises the body from the given step and, if present, a previous result.
     */
    public RSDatetimeBody(Step step, StepResult result) {
        // The cast fails at runtime if the step is not an RSDateTimeStep.
        this.step = (RSDateTimeStep) step;
        this.result = result == null ? new StepResult<>(step) : result;
        // Starts empty; set to false once a date is confirmed or a previous answer is restored.
        isStepEmpty.postValue(true);
    }

    /**
     * Clamps the calendar into [min, max] in place and returns its millis. Max is checked first; a
     * calendar past max is moved to max, and a null bound is ignored.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private long getSelectedTimeInMillis(@NonNull RSDateTimeStep step, @NonNull Calendar calendar) {
        Date maxDate = step.getMaxDate();
        Date minDate = step.getMinDate();

        if (maxDate != null && calendar.toInstant().isAfter(maxDate.toInstant())) {
            calendar.setTime(maxDate);
            return calendar.toInstant().toEpochMilli();
        } else if (minDate != null && calendar.toInstant().isBefore(minDate.toInstant())) {
            calendar.setTime(minDate);
            return calendar.toInstant().toEpochMilli();
        } else
            return calendar.toInstant().toEpochMilli();
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private long getSelectedTimeInMillisCompat(@NonNull RSDateTimeStep step, @NonNull Calendar calendar) {
        // On API 26 and above delegates to the Instant-based version; below that, runs the same
        // clamp with Date comparisons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return getSelectedTimeInMillis(step, calendar);
        else {
            Date maxDate = step.getMaxDate();
            Date minDate = step.getMinDate();

            if (maxDate != null && calendar.getTime().after(maxDate)) {
                calendar.setTime(maxDate);
                return calendar.getTimeInMillis();
            } else if (minDate != null && calendar.getTime().before(minDate)) {
                calendar.setTime(minDate);
                return calendar.getTimeInMillis();
            } else
                return calendar.getTimeInMillis();
        }
    }


    /**
     * Valid when an answer exists and lies between min and max, or when there is no answer
     * and the step is optional.
     */
    private boolean isFieldConsideredValid() {
        boolean isAnswerValid = result != null && result.getResult() != null && isSelectedDateBetweenMinAndMax();
        // An optional step with no answer passes; an optional step whose answer is outside the
        // range still fails, because only the second clause can pass it.
        return ((result == null || result.getResult() == null) && step.isOptional()) || isAnswerValid;
    }

    private boolean isSelectedDateBetweenMinAndMax() {
        // Both bounds get the same shift as the picker constraints, so the check matches the range
        // the calendar offered. A null bound stays null.
        Date minDate = step.getMinDate() != null ? new Date(step.getMinDate().getTime() + dateTimeFormatFactory.getMillisecondDiffBetweenLocalAndUTCDate()) : null;
        Date maxDate = step.getMaxDate() != null ? new Date(step.getMaxDate().getTime() + dateTimeFormatFactory.getMillisecondDiffBetweenLocalAndUTCDate()) : null;
        // Compares selectedDate, not the stored string, so validity follows the last picked or
        // restored moment.
        return dateTimeFormatFactory.isSelectedDateBetween(minDate, maxDate, selectedDate.getTime());
    }

    private void showDatePicker(ViewGroup parent) {
        // The calendar theme is set explicitly on the builder.
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setTheme(ResUtils.resolveOrThrow(context, R.attr.materialCalendarTheme));

        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        if (step.getMinDate() != null) {
            // Start and end use the same local-to-UTC shift as the validation check, so days the
            // picker allows line up with what isSelectedDateBetweenMinAndMax accepts.
            constraintsBuilder.setStart(step.getMinDate().getTime() + dateTimeFormatFactory.getMillisecondDiffBetweenLocalAndUTCDate());
        }
        if (step.getMaxDate() != null) {
            constraintsBuilder.setEnd(step.getMaxDate().getTime() + dateTimeFormatFactory.getMillisecondDiffBetweenLocalAndUTCDate());
        } else if ("Date of Birth".equalsIgnoreCase((String) question.getText())) {
            constraintsBuilder.setEnd(System.currentTimeMillis());
        }
        if (!isDateSelected && step.getDefaultDate() != null) {
            builder.setSelection(step.getDefaultDate().getTime());
            constraintsBuilder.setOpenAt(step.getDefaultDate().getTime());
        } else {
            // This clamps selectedDate itself, so an out-of-range earlier choice is moved onto the
            // nearest bound before the picker opens there.
            long selectedTimeInMillis = getSelectedTimeInMillisCompat(step, selectedDate);

            builder.setSelection(selectedTimeInMillis);
            constraintsBuilder.setOpenAt(selectedTimeInMillis);
        }

        CalendarConstraints calendarConstraints = constraintsBuilder.build();
        builder.setCalendarConstraints(calendarConstraints);
        builder.setTitleText(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_select_date));

        MaterialDatePicker picker = builder.build();
        picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
            isDateSelected = true;
            // Because selectedDate is in UTC, the YEAR, MONTH and DATE reads below give the day
            // the user tapped.
            selectedDate.setTime(new Date(selection));
            String dateString = dateTimeFormatFactory.normalizeDate(selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));
            if (step.getDateOnly()) {
                if (isSelectedDateBetweenMinAndMax()) {
                    invalidTime.setVisibility(View.GONE);
                    textEntry.setText(dateTimeFormatFactory.reformatDateWith(3, dateString));
                    // The date is stored even when out of range; the visible message plus the
                    // check in getBodyAnswerState keep the step from passing.
                    result.setResult(dateString);
                } else {
                    invalidTime.setText(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid, dateTimeFormatFactory.reformatDateWith(3, step.getMinDate()), dateTimeFormatFactory.reformatDateWith(3, step.getMaxDate())));
                    invalidTime.setVisibility(View.VISIBLE);
                    result.setResult(dateString);
                }
            } else {
                // Date-and-time steps store nothing until the time dialog is confirmed; cancelling
                // it leaves the previous result untouched.
                showTimePicker(selectedDate, dateString);
            }
            // Posted as soon as a date is confirmed, even while the time dialog is still open.
            isStepEmpty.postValue(false);
        });

        // The picker is a dialog fragment, so it can only be shown through a FragmentActivity's
        // fragment manager; other contexts get no picker.
        if (parent.getContext() instanceof FragmentActivity) {
            picker.show(((FragmentActivity) parent.getContext()).getSupportFragmentManager(), picker.toString());
        }
    }

    private void showTimePicker(Calendar selectedDate, String dateString) {
        boolean set24HourView = false;
        TimePickerDialog timeDialog = new TimePickerDialog(context, R.style.Axon_Step_DatePicker, (view, hourOfDay, minuteOfHour) -> {
            defaultHour = hourOfDay;
            defaultMinute = minuteOfHour;
            // Writes the time into the same calendar the date picker filled, so the range check
            // that follows sees the full date and time.
            dateTimeFormatFactory.setHourAndMinuteTo(selectedDate, hourOfDay, minuteOfHour);
            String dateTimeString = dateTimeFormatFactory.generateDateTimeStringResponse(
                    selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.DAY_OF_MONTH),
                    hourOfDay, minuteOfHour);

            if (isSelectedDateBetweenMinAndMax()) {
                invalidTime.setVisibility(View.GONE);
                result.setResult(dateTimeString);
            } else {
                invalidTime.setText(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid,
                        dateTimeFormatFactory.reformatDateTimeWith(3,
                                3, step.getMinDate()),
                        dateTimeFormatFactory.reformatDateTimeWith(3,
                                3, step.getMaxDate())));
                invalidTime.setVisibility(View.VISIBLE);
                // As with date-only steps, an out-of-range value is still stored and the warning
                // is shown.
                result.setResult(dateTimeString);
            }
            // Shows the date and time together, e.g. the reformatted date followed by the
            // reformatted time, separated by one space.
            textEntry.setText(String.format("%s %s",
                    dateTimeFormatFactory.reformatDateWith(3, dateString),
                    dateTimeFormatFactory.reformatTimeWith(3, hourOfDay, minuteOfHour)));
        }, defaultHour, defaultMinute, set24HourView);

        if (isDateSelected) {
            timeDialog.updateTime(defaultHour, defaultMinute);
        }
        timeDialog.setTitle(LocaleUtils.getLocalizedString(context, R.string.md_datetime_step_select_time));
        // The dialog is its own click listener, so relabelled Done still triggers the time-set
        // callback and Cancel only dismisses.
        timeDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleUtils.getLocalizedString(context, R.string.md_done), timeDialog);
        timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleUtils.getLocalizedString(context, R.string.md_cancel), timeDialog);
        timeDialog.show();
    }


    @Override
    public BodyAnswer getBodyAnswerState() {
        // Resets the question colour first so a highlight from an earlier failed check is cleared
        // once the answer becomes valid.
        updateTextColorCompat(question, R.color.md_step_text_entry_color);
        // Hidden steps always report valid, whatever the answer.
        if (!step.isHidden() && !isFieldConsideredValid()) {
            // view type 1 highlights the question and shows a specific message
            if (viewType == 1) {
                updateTextColorCompat(question, R.color.emphasis);
                return new BodyAnswer(false, R.string.md_datetime_step_invalid);
            }
            return BodyAnswer.INVALID;
        }
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View bodyView = inflater.inflate(R.layout.md_body_datetime_step, parent, false);
        // Must run before any restore or picker use so calendar field reads are in UTC.
        selectedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        context = parent.getContext();
        resources = parent.getResources();
        this.viewType = viewType;

        //Set the layout properties of the MDEditText
        textEntry = bodyView.findViewById(R.id.step_edittext);
        // textEntry, question and invalidTime are assigned only here, so the pickers and
        // validation depend on this method having run.
        textEntry.styleView(step.getColorSecondary());

        if (TextUtils.isEmpty(step.getPlaceholder())) {
            textEntry.setHint(LocaleUtils.getLocalizedString(context, R.string.rsb_hint_step_body_text));
        } else {
            textEntry.setHint(dateTimeFormatFactory.reformatDateWith(3, step.getPlaceholder()));
        }

        question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        invalidTime = bodyView.findViewById(R.id.invalid_time);
        invalidTime.setVisibility(View.GONE);

        //If Previous Date is selected then display its corresponding values
        if (!TextUtils.isEmpty(result.getResult())) {
            String dateString;
            Date date;
            try {
                // Reads the stored answer under the "answer" key; the parse mode follows the
                // step's date-only flag.
                String answer = result.getResults().get("answer");
                if (step.getDateOnly()) {
                    date = AxonUtils.dateFromString(answer, true);
                    dateString = dateTimeFormatFactory.reformatDateWith(3, answer);
                } else {
                    date = AxonUtils.dateFromString(answer, false);
                    dateString = dateTimeFormatFactory.reformatDateWith(3, answer);
                }
                // Applies the same local-to-UTC shift as the range checks, then takes the hour and
                // minute from the UTC calendar as the time picker's starting point.
                date.setTime(date.getTime() + dateTimeFormatFactory.getMillisecondDiffBetweenLocalAndUTCDate());
                selectedDate.setTime(date);
                defaultHour = selectedDate.get(Calendar.HOUR_OF_DAY);
                defaultMinute = selectedDate.get(Calendar.MINUTE);
                textEntry.setText(step.getDateOnly() ? dateString : String.format("%s %s", dateString,
                        dateTimeFormatFactory.reformatTimeWith(3, defaultHour, defaultMinute)));
                isStepEmpty.postValue(false);
                isDateSelected = true;
            } catch (ParseException e) {
                Log.d("RSDatetimeBody", "Failed the parsing. Don't fit the value");
            }
        }

        textEntry.setOnClickListener(v -> {
            Calendar mDefaultCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            if (selectedDate != null) {
                if (step.getDefaultDate() != null) {
                    mDefaultCalendar.setTime(step.getDefaultDate());

                    // Only for date-and-time steps with an empty field: seeds the time picker from
                    // the default date's UTC hour and minute, so a typed or restored choice is not
                    // overwritten.
                    if (!step.getDateOnly() && textEntry.getText().toString().isEmpty()) {
                        defaultHour = mDefaultCalendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = mDefaultCalendar.get(Calendar.MINUTE);
                    }
                }
            }

            showDatePicker(parent);
        });

        Resources res = parent.getResources();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Side margins come from dimension resources; the width fills the parent and the height
        // wraps the content.
        layoutParams.leftMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(layoutParams);

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (step.isHidden()) {
            // A hidden step reports its configured hidden default instead of any picked value.
            result.setResult(step.getHiddenDefaultValue());
        }
        // Checked after the hidden case, so skipping clears the answer even for hidden steps.
        if (skipped) {
            result.setResult(null);
        }

        return result;
    }

    private void updateTextColorCompat(@Nullable TextView entryLabel, @ColorRes int colorRes) {
        // Guards against calls before getBodyView, when question and context are still null.
        if (entryLabel != null && context != null) {
            entryLabel.setTextColor(ContextCompat.getColor(context, colorRes));
        }

    }

}
