/*
 * Gson adapter for a FilePropertyValue read on its own, taking the same path as
 * FilePropertyInstance: object elements are parsed with the stored parser, and any other element
 * becomes null.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class FilePropertyValueDeserializer implements JsonDeserializer<FilePropertyValue> {

    private final CortexParser cortexParser;

    public FilePropertyValueDeserializer(CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public FilePropertyValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return json.isJsonObject() ? new FilePropertyValue(json.getAsJsonObject(), cortexParser) : null;
    }
}
