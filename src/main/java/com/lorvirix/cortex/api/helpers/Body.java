package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Request body of a create or update: JSON members plus file attachments.
 */
public class Body {

    private final List<FastBodyProperty> properties = new LinkedList<>();
    private final List<FileBodyProperty> attachments = new LinkedList<>();

    public void addProperty(FastBodyProperty property) {
        properties.add(property);
    }

    public void addProperty(FileBodyProperty attachment) {
        attachments.add(attachment);
    }

    /**
     * The members of all properties (a later one wins on the same key), then the attachments'
     * file entries.
     */
    public JsonObject apiRepresentation() {
        JsonObject json = new JsonObject();
        for (FastBodyProperty property : properties) {
            for (Map.Entry<String, JsonElement> entry : property.getJson().entrySet()) {
                json.add(entry.getKey(), entry.getValue());
            }
        }
        for (FileBodyProperty attachment : attachments) {
            json.add(attachment.getPropertyName(), attachment.apiRepresentation());
        }
        return json;
    }

    /**
     * Null when nothing is attached.
     */
    public List<FileBodyProperty> getAttachments() {
        return attachments.isEmpty() ? null : attachments;
    }

    /**
     * Attachment data by file name.
     */
    public Map<String, Object> getAttachmentsInfo() {
        Map<String, Object> info = new HashMap<>();
        for (FileBodyProperty attachment : attachments) {
            info.put(attachment.getFileName(), attachment.getData());
        }
        return info;
    }
}
