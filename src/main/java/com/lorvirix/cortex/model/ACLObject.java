/*
 * Parses one acl entry from JSON and reads type, target and allow only when each is a JSON
 * primitive. The static helpers map an allow number to an ACLLevel and turn a whole acl array into
 * a list of entries.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.LinkedList;
import java.util.List;

/**
 * One entry of a schema "acl" list: who (type and target) is allowed which level.
 */
public class ACLObject {

    /**
     * type and target stay null when missing or not primitive, but allow is never null.
     */
    public Integer type;
    public ObjectId target;
    public ACLLevel allow;

    public ACLObject(JsonObject attributes) {
        JsonElement typeElement = attributes.get("type");
        if (typeElement != null && typeElement.isJsonPrimitive()) {
            type = typeElement.getAsInt();
        }
        JsonElement targetElement = attributes.get("target");
        if (targetElement != null && targetElement.isJsonPrimitive()) {
            target = new ObjectId(targetElement.getAsString());
        }
        JsonElement allowElement = attributes.get("allow");
        // An allow of 5 becomes Update, while 9, a missing value or a non-primitive value becomes
        // NotSet.
        allow = aclLevelFromNumber(allowElement != null && allowElement.isJsonPrimitive() ? allowElement.getAsInt() : null);
    }

    /**
     * A missing number gives NotSet.
     */
    public static ACLLevel aclLevelFromNumber(Integer number) {
        return number == null ? ACLLevel.NotSet : ACLLevel.getAclLevel(number);
    }

    /**
     * Null for a missing array; entries that are not objects are skipped.
     */
    public static List<ACLObject> aclObjectsWithAttributes(JsonArray attributes) {
        // A null array gives null, but an empty one gives an empty list, so callers can tell the
        // two apart.
        if (attributes == null) {
            return null;
        }
        List<ACLObject> result = new LinkedList<>();
        for (JsonElement element : attributes) {
            if (element.isJsonObject()) {
                result.add(new ACLObject(element.getAsJsonObject()));
            }
        }
        return result;
    }
}
