package com.lorvirix.cortex.model.primitives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import org.koin.java.KoinJavaComponent;

import java.io.Serializable;
import java.util.Map;

/**
 * A reference to another object: {"_id", "object", "path"}. When the server expanded it, the JSON
 * carries the whole object and the expanded instance is built from it.
 */
public class Reference implements Serializable {

    private ObjectId id;
    private transient ObjectInstance expandedObjectReference;

    public Reference(JsonObject attributes) {
        JsonElement idElement = attributes.get("_id");
        if (idElement != null && !idElement.isJsonNull()) {
            id = new ObjectId(idElement.getAsString());
        }
        JsonElement objectElement = attributes.get("object");
        String objectName = objectElement != null && !objectElement.isJsonNull() ? objectElement.getAsString() : null;

        // Any key besides _id, object and path means the server sent the whole object.
        boolean expanded = false;
        for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("_id") && !key.equals("object") && !key.equals("path")) {
                expanded = true;
                break;
            }
        }
        if (expanded && objectName != null && id != null) {
            expandedObjectReference = KoinJavaComponent.get(CortexParser.class).createObjectInstance(attributes);
        }
    }

    public ObjectId getId() {
        return id;
    }

    public ObjectInstance getExpandedObjectReference() {
        return expandedObjectReference;
    }

    public boolean isExpanded() {
        return expandedObjectReference != null;
    }
}
