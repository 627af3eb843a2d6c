package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

/**
 * A {@link QuestionStep} that represents a numeric question.
 */
public class NumericStep extends QuestionStep {
    public NumericStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Returns the default as text from the "value" entry of c_default_value. It is not checked
     * against c_minimum or c_maximum here.
     */
    public String getDefaultValue() {
        PropertyInstance property = instance.getProperty("c_default_value");
        return AxonUtils.getValueFromPropertyInstance(property, "value");
    }

    /**
     * You can get the maximum value.
     *
     * @return the maximum value
     */
    public Number getMaximum() {
        return instance.numberValueWithPropertyName("c_maximum");
    }

    /**
     * You can get the minimum value.
     *
     * @return the minimum value
     */
    public Number getMinimum() {
        return instance.numberValueWithPropertyName("c_minimum");
    }

    /**
     * You can get the unit of measurement.
     */
    public String getUnits() {
        // The unit label comes from c_unit and has no bearing on the decimal setting.
        return instance.stringValueWithPropertyName("c_unit");
    }

    /**
     * Decimal input is driven by the boolean c_style property, not by the unit or the bounds.
     */
    public boolean useDecimal() {
        return instance.booleanValueWithPropertyName("c_style");
    }


    /**
     * Get the expected response type.
     */
    @Override
    public String getResponseType() {
        return "c_numeric";
    }
}
