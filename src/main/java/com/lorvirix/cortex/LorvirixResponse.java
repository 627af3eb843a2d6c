package com.lorvirix.cortex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * A list response: {"object": "list", "data": [...], "hasMore": bool}. The data become object
 * instances; an empty or missing data array gives an empty list.
 */
public class LorvirixResponse {

    private final List<ObjectInstance> parsedData;
    private final boolean hasMore;

    public LorvirixResponse(JsonObject attributes, CortexParser cortexParser) {
        JsonElement data = attributes.get("data");
        List<ObjectInstance> instances = data != null && data.isJsonArray() ? cortexParser.createObjectInstances(data.getAsJsonArray()) : null;
        parsedData = instances != null ? instances : new ArrayList<>();
        JsonElement more = attributes.get("hasMore");
        hasMore = more != null && more.isJsonPrimitive() && more.getAsBoolean();
    }

    public List<ObjectInstance> getParsedData() {
        return parsedData;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
