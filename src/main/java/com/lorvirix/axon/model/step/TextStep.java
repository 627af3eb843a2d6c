/*
 * Free-text question step that exposes its input settings: multi-line and secure entry flags, a
 * default value, a maximum length, a validation regex with its error message, and an account
 * mapping. Responses are reported as "c_text".
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

public class TextStep extends QuestionStep {
    public TextStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Reads c_multiple_lines; when false, a single line of input is expected.
     */
    public boolean allowMultipleLines() {
        return instance.booleanValueWithPropertyName("c_multiple_lines");
    }

    /**
     * Reads the same c_account_map property that getMappedToProperty in Step returns.
     */
    public String getAccountMapping() {
        return instance.stringValueWithPropertyName("c_account_map");
    }

    public String getDefaultValue() {
        // The default is not a plain string property. The c_default_value property instance is
        // handed to AxonUtils, which pulls out its "value" entry.
        PropertyInstance defaultValueInstance = instance.getProperty("c_default_value");
        return AxonUtils.getValueFromPropertyInstance(defaultValueInstance, "value");
    }

    public String getInvalidMessage() {
        return instance.stringValueWithPropertyName("c_invalid_message");
    }

    /**
     * A maximum text length or null if none.
     */
    public Number getMaximumLength() {
        return instance.numberValueWithPropertyName("c_maximum_length");
    }

    public String getValidationRegex() {
        return instance.stringValueWithPropertyName("c_validation_regex");
    }

    /**
     * Reads c_secure_text_entry, the flag for masked input.
     */
    public boolean isSecure() {
        return instance.booleanValueWithPropertyName("c_secure_text_entry");
    }

    @Override
    public String getResponseType() {
        return "c_text";
    }
}
