package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

/**
 * A file to attach to a File property. The body names it as {"<property>": {"<facet>": "<file
 * name>"}}, which makes the server open an upload slot; the data is uploaded to that slot once the
 * object is saved.
 */
public class FileBodyProperty {

    private final String propertyName;
    private final String facetName;
    private final String fileName;
    private final Object data;

    public FileBodyProperty(String propertyName, String facetName, String fileName, Object data) {
        this.propertyName = propertyName;
        this.facetName = facetName;
        this.fileName = fileName;
        this.data = data;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getFileName() {
        return fileName;
    }

    public Object getData() {
        return data;
    }

    JsonObject apiRepresentation() {
        JsonObject file = new JsonObject();
        file.addProperty(facetName, fileName);
        return file;
    }
}
