/*
 * Time interval question step whose default interval and step size come from its stored
 * properties; responses are reported as "c_time_interval".
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TimeIntervalStep extends QuestionStep {
    public TimeIntervalStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Default time interval.
     *
     * @return the default interval
     */
    public Number getDefaultInterval() {
        // Read as a Number from c_default_interval, with no unit conversion applied here.
        return instance.numberValueWithPropertyName("c_default_interval");
    }

    /**
     * The size of the steps.
     */
    public Number getStepSize() { return instance.numberValueWithPropertyName("c_step_size"); }

    @Override
    public String getResponseType() {
        return "c_time_interval";
    }
}
