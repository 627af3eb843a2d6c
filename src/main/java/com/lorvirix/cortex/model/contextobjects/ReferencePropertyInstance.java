/*
 * Holds a reference property value: a JSON object becomes a Reference, while JSON null or a bare
 * primitive leaves the value null.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;
import com.lorvirix.cortex.model.primitives.Reference;

public class ReferencePropertyInstance extends PropertyInstance {
    public ReferencePropertyInstance(JsonElement jsonElement) {
        value = jsonElement.isJsonObject() ? new Reference(jsonElement.getAsJsonObject()) : null;
    }

    @Override
    public Reference getValue() {
        return (Reference) value;
    }
}
