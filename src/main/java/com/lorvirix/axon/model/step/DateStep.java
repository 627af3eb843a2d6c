/*
 * A date question step that reads its calendar, default date and date bounds from the
 * ObjectInstance on each call. The c_date_only flag chooses whether the response type is c_date or
 * c_datetime.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.util.Date;

/**
 * A {@link QuestionStep} that represents a date question.
 *
 */
public class DateStep extends QuestionStep {
    public DateStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getCalendar() {
        return instance.stringValueWithPropertyName("c_calendar");
    }

    public Date getDefaultDate() {
        return instance.dateValueWithPropertyName("c_default_date");
    }

    /**
     * Gives the default as a string by passing the c_default_value property and the key "value" to
     * AxonUtils. This is separate from the Date that getDefaultDate returns.
     */
    public String getDefaultValue() {
        PropertyInstance property = instance.getProperty("c_default_value");
        return AxonUtils.getValueFromPropertyInstance(property, "value");
    }

    public Date getMaximumDate() {
        return instance.dateValueWithPropertyName("c_maximum_date");
    }

    public Date getMinimumDate() {
        return instance.dateValueWithPropertyName("c_minimum_date");
    }

    @Override
    public String getResponseType() {
        return (this.isDateOnly() ? "c_date" : "c_datetime");
    }

    public boolean isDateOnly() {
        return instance.booleanValueWithPropertyName("c_date_only");
    }
}
