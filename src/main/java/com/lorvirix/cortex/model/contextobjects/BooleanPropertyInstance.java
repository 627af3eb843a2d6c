/*
 * Holds a boolean property value: JSON null becomes a null value, and any other element is read
 * with Gson's getAsBoolean.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

public class BooleanPropertyInstance extends PropertyInstance {
    public BooleanPropertyInstance(JsonElement jsonElement) {
        value = jsonElement.isJsonNull() ? null : jsonElement.getAsBoolean();
    }

    @Override
    public Boolean getValue() {
        return (Boolean) value;
    }
}
