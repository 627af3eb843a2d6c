/*
 * Wraps the connection targets given to createTargets and renders them as the JSON request body,
 * with each target supplying its own apiFormat object in the array.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The body of a connection request: {"targets": [...]}.
 */
public class Targets {

    private final ConnectTarget[] targets;

    private Targets(ConnectTarget[] targets) {
        this.targets = targets;
    }

    public static Targets createTargets(ConnectTarget... targets) {
        return new Targets(targets);
    }

    public JsonObject apiFormat() {
        JsonArray array = new JsonArray();
        // Targets are added in the order they were passed, and a call with no targets gives an
        // empty array.
        for (ConnectTarget target : targets) {
            array.add(target.apiFormat());
        }
        JsonObject json = new JsonObject();
        json.add("targets", array);
        return json;
    }
}
