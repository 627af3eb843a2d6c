/*
 * Gson adapter that turns a JSON object into a LorvirixResponse with the parser held since
 * construction, which the response's constructor needs; any non-object element, including JSON
 * null, gives null.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvirix.cortex.LorvirixResponse;

import java.lang.reflect.Type;

public class LorvirixResponseDeserializer implements JsonDeserializer<LorvirixResponse> {

    private final CortexParser cortexParser;

    public LorvirixResponseDeserializer(CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public LorvirixResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return json.isJsonObject() ? new LorvirixResponse(json.getAsJsonObject(), cortexParser) : null;
    }
}
