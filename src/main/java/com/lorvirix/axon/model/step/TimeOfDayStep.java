package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * Time of day question step that supplies the default hour and minute for its picker; responses
 * are reported as "c_time_of_day".
 */
public class TimeOfDayStep extends QuestionStep{
    public TimeOfDayStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * The hour and minute come from two separate properties, c_default_hour and c_default_minute.
     */
    public Number getDefaultHour() {
        return instance.numberValueWithPropertyName("c_default_hour");
    }

    public Number getDefaultMinute() {
        return instance.numberValueWithPropertyName("c_default_minute");
    }

    @Override
    public String getResponseType() {
        return "c_time_of_day";
    }
}
