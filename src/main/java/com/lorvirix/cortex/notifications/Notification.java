/*
 * Extends a parsed object instance with notification fields, all set by updateWithAttributes on
 * top of what the superclass reads. The type string and the context's object name are each matched
 * case-insensitively onto an enum, and unknown or missing names become NotSpecified.
 */
package com.lorvirix.cortex.notifications;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

/**
 * A server notification: its "type", the "context" object it is about and its "meta" data.
 */
public class Notification extends ObjectInstance {

    private NotificationType typeEnumerated;
    private Reference context;
    private NotificationContext contextEnumerated;
    private JsonObject meta;

    public Notification(JsonObject attributes, CortexParser cortexParser) {
        super(attributes, cortexParser);
    }

    @Override
    public void updateWithAttributes(JsonObject attributes, CortexParser cortexParser) {
        // Calls the superclass first, so its attributes are read before these fields; each update
        // replaces all four fields.
        super.updateWithAttributes(attributes, cortexParser);
        typeEnumerated = NotificationType.fromString(cortexParser.parse(attributes, "type", String.class));
        context = cortexParser.parse(attributes, "context", Reference.class);
        // The context is read twice: once as a Reference and once raw, to take its "object" name;
        // a context that is missing or not an object gives NotSpecified.
        JsonElement contextElement = attributes.get("context");
        contextEnumerated = NotificationContext.fromString(contextElement != null && contextElement.isJsonObject()
                ? cortexParser.parse(contextElement.getAsJsonObject(), "object", String.class) : null);
        meta = cortexParser.parse(attributes, "meta", JsonObject.class);
        // Meta is never null after an update, because a missing one becomes an empty object, so
        // callers can query it directly.
        if (meta == null) {
            meta = new JsonObject();
        }
    }

    /**
     * The type identifier the server uses in filters; null for NotSpecified.
     */
    public static String typeIdWithType(NotificationType type) {
        // For example, Comment gives "comment".
        return type == NotificationType.NotSpecified ? null : type.name().toLowerCase();
    }

    public NotificationType getTypeEnumerated() {
        return typeEnumerated;
    }

    public Reference getContext() {
        return context;
    }

    public NotificationContext getContextEnumerated() {
        return contextEnumerated;
    }

    public JsonObject getMeta() {
        return meta;
    }
}
