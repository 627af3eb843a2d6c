/*
 * Holds a role's id and name, both read once from the JSON through CortexParser in the constructor
 * and then returned unchanged by the getters.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * A role of the org ("roles" entries: {"_id", "name"}).
 */
public class AccountRole {

    private final ObjectId id;
    private final String name;

    public AccountRole(JsonObject attributes, CortexParser cortexParser) {
        id = cortexParser.parse(attributes, "_id", ObjectId.class);
        name = cortexParser.parse(attributes, "name", String.class);
    }

    public ObjectId getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
