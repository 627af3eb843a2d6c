package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

/**
 * Ready-made JSON members, merged into the request body as they are.
 */
public class FastBodyProperty {

    private final JsonObject json;

    public FastBodyProperty(JsonObject json) {
        this.json = json;
    }

    public JsonObject getJson() {
        return json;
    }
}
