/*
 * Gson adapter that builds a Connection from a JSON object with the parser given at construction;
 * any other element, JSON null included, deserializes to null rather than failing.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class ConnectionDeserializer implements JsonDeserializer<Connection> {

    private final CortexParser cortexParser;

    public ConnectionDeserializer(CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public Connection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return json.isJsonObject() ? new Connection(json.getAsJsonObject(), cortexParser) : null;
    }
}
