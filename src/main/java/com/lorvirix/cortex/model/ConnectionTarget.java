package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.koin.java.KoinJavaComponent;

/**
 * The "target" of a connection: an account ({"account": {"_id": ..}}) and/or an email address.
 */
public class ConnectionTarget {

    private ObjectId accountId;
    private String email;

    public ConnectionTarget(JsonObject attributes, CortexParser cortexParser) {
        email = cortexParser.parse(attributes, "email", String.class);
        JsonObject account = attributes.get("account") != null && attributes.get("account").isJsonObject()
                ? attributes.getAsJsonObject("account") : null;
        accountId = account != null ? cortexParser.parse(account, "_id", ObjectId.class) : null;
    }

    /**
     * The id of the targeted account, or null for an email-only target.
     */
    public ObjectId targetedId() {
        return accountId;
    }

    /**
     * True when the target is the signed-in user, by account id or by email.
     */
    public boolean isTargetingCurrentUser() {
        Account currentUser = KoinJavaComponent.get(SessionInfo.class).getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        if (accountId != null) {
            return accountId.equals(currentUser.getId());
        }
        return email != null && email.equalsIgnoreCase(currentUser.getEmail());
    }
}
