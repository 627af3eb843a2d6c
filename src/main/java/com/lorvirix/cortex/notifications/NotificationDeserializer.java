/*
 * Gson adapter that builds a Notification from a JSON object with the parser held since
 * construction; non-object elements, JSON null among them, give null.
 */
package com.lorvirix.cortex.notifications;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lorvirix.cortex.model.contextobjects.CortexParser;

import java.lang.reflect.Type;

public class NotificationDeserializer implements JsonDeserializer<Notification> {

    private final CortexParser cortexParser;

    public NotificationDeserializer(CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public Notification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return json.isJsonObject() ? new Notification(json.getAsJsonObject(), cortexParser) : null;
    }
}
