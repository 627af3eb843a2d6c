package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

/**
 * Implementation of the property instance class to handle string values.
 */
public class StringPropertyInstance extends PropertyInstance {
    public StringPropertyInstance(JsonElement jsonElement) {
        // No guard here, unlike the date variant. JsonNull or an object makes getAsString throw
        // and construction fail.
        value = jsonElement.getAsString();
    }

    @Override
    public String getValue() {
        return (String) value;
    }
}
