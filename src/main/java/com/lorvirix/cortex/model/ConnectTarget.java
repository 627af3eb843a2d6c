package com.lorvirix.cortex.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.Map;

/**
 * One target of a connection invite: an email address, or an object (account, team ...) by id.
 */
public class ConnectTarget {

    private final JsonObject json = new JsonObject();

    private ConnectTarget() {
    }

    /**
     * Invite by email; the name is sent only with both parts.
     */
    public static ConnectTarget createTarget(String email, String firstName, String lastName, ACLLevel access) {
        ConnectTarget target = new ConnectTarget();
        target.json.addProperty("email", email);
        if (firstName != null && lastName != null) {
            JsonObject name = new JsonObject();
            name.addProperty("first", firstName);
            name.addProperty("last", lastName);
            target.json.add("name", name);
        }
        target.json.addProperty("access", access.getNumVal());
        return target;
    }

    /**
     * Invite an object by id; extra members are copied into the target, autoAccept is sent as
     * "auto".
     */
    public static ConnectTarget createTarget(String objectName, ObjectId id, ACLLevel access, JsonObject extra, Boolean autoAccept) {
        ConnectTarget target = new ConnectTarget();
        target.json.addProperty("object", objectName);
        target.json.addProperty("_id", id.stringRepresentation());
        target.json.addProperty("access", access.getNumVal());
        if (extra != null) {
            for (Map.Entry<String, JsonElement> entry : extra.entrySet()) {
                target.json.add(entry.getKey(), entry.getValue());
            }
        }
        if (autoAccept != null) {
            target.json.addProperty("auto", autoAccept);
        }
        return target;
    }

    public JsonObject apiFormat() {
        return json.deepCopy();
    }
}
