/*
 * Holds a File property value: a JSON object is parsed into a FilePropertyValue with the parser,
 * and anything else leaves the value null.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

public class FilePropertyInstance extends PropertyInstance {
    public FilePropertyInstance(JsonElement jsonElement, CortexParser cortexParser) {
        value = jsonElement.isJsonObject() ? new FilePropertyValue(jsonElement.getAsJsonObject(), cortexParser) : null;
    }

    @Override
    public FilePropertyValue getValue() {
        return (FilePropertyValue) value;
    }
}
