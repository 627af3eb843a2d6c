/*
 * Gson adapter that builds a Facet from a JSON object with the parser held since construction; a
 * non-object element, such as JSON null, yields null.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class FacetDeserializer implements JsonDeserializer<Facet> {

    private final CortexParser cortexParser;

    public FacetDeserializer(CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public Facet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return json.isJsonObject() ? new Facet(json.getAsJsonObject(), cortexParser) : null;
    }
}
