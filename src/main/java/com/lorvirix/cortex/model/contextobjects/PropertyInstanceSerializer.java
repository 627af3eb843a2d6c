/*
 * Only the value goes through the context, so Gson picks the adapter for the value's runtime type,
 * a null value becomes JSON null, and the instance's Id is not written.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a property instance as its value.
 */
public class PropertyInstanceSerializer implements JsonSerializer<PropertyInstance> {
    @Override
    public JsonElement serialize(PropertyInstance src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src.getValue());
    }
}
