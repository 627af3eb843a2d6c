package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * A document value: its members, typed by the document's sub-property definitions. Members the
 * definition does not describe are skipped, as BaseInstance does for top-level properties.
 */
public class DocumentPropertyInstance extends PropertyInstance {

    public DocumentPropertyInstance(PropertyDefinition propertyDefinition, JsonElement jsonElement, CortexParser cortexParser) {
        if (!jsonElement.isJsonObject()) {
            value = null;
            return;
        }
        Map<String, PropertyInstance> members = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
            PropertyDefinition subDefinition = propertyDefinition.getSubProperty(entry.getKey());
            if (subDefinition == null || entry.getValue().isJsonNull()) {
                continue;
            }
            JsonElement memberValue = entry.getValue();
            // An array member sent as a list object is unwrapped to its "data".
            if (subDefinition.isArray() && memberValue.isJsonObject() && memberValue.getAsJsonObject().has("data")) {
                memberValue = memberValue.getAsJsonObject().get("data");
            }
            PropertyInstance member = cortexParser.instantiatePropertyInstance(subDefinition, memberValue);
            if (member != null) {
                members.put(entry.getKey(), member);
            }
        }
        value = members;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, PropertyInstance> getValue() {
        return (Map<String, PropertyInstance>) value;
    }
}
