/*
 * Serves Gson in both directions for ObjectId and keeps nulls symmetric.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.lang.reflect.Type;

/**
 * An ObjectId is its id string in JSON, both ways.
 */
public class ObjectIdDeserializer implements JsonDeserializer<ObjectId>, JsonSerializer<ObjectId> {
    @Override
    public ObjectId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // JSON null gives a null reference, not an ObjectId wrapping null.
        return json.isJsonNull() ? null : new ObjectId(json.getAsString());
    }

    @Override
    public JsonElement serialize(ObjectId src, Type typeOfSrc, JsonSerializationContext context) {
        // An ObjectId whose string is null is written as JSON null, so reading it back gives a
        // null reference instead of an equal ObjectId.
        return src.stringRepresentation() == null ? JsonNull.INSTANCE : new JsonPrimitive(src.stringRepresentation());
    }
}
