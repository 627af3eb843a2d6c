/*
 * Holds a numeric property value: JSON null becomes a null value, and any other element is read
 * with getAsNumber.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

public class NumberPropertyInstance extends PropertyInstance {
    public NumberPropertyInstance(JsonElement jsonElement) {
        value = jsonElement.isJsonNull() ? null : jsonElement.getAsNumber();
    }

    @Override
    public Number getValue() {
        return (Number) value;
    }
}
