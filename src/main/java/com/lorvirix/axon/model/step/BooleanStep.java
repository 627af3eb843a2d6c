package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.io.Serializable;

/**
 * A {@link QuestionStep} that represents a boolean question.
 *
 */
public class BooleanStep extends QuestionStep implements Serializable {
    public BooleanStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Get the default value to set for this step.
     *
     * @return <code>"true"</code> or <code>"false"</code>
     */
    public String getDefaultValue() {
        // The default comes back as text rather than a Boolean. It is read from the "value" entry
        // of c_default_value through AxonUtils.
        PropertyInstance property = instance.getProperty("c_default_value");
        return AxonUtils.getValueFromPropertyInstance(property, "value");
    }

    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_boolean";
    }
}
