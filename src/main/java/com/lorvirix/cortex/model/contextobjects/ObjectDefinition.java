package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonObject;

/**
 * The schema of an extensible object (one the org can add custom properties to).
 */
public class ObjectDefinition extends BaseDefinition {
    public ObjectDefinition(JsonObject attributes, CortexParser cortexParser) {
        super(attributes, cortexParser);
    }
}
