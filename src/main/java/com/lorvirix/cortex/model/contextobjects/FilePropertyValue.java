package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The value of a File property: {path, name, filename, ..., facets: [...], uploads: [...]}. The
 * root itself describes the file's main facet when it carries a name.
 */
public class FilePropertyValue implements Serializable {

    private final String path;
    private final String filename;
    private final List<Facet> facets = new LinkedList<>();
    private final List<FileUpload> uploads;

    public FilePropertyValue(JsonObject attributes, CortexParser cortexParser) {
        path = cortexParser.parse(attributes, "path", String.class);
        filename = cortexParser.parse(attributes, "filename", String.class);

        if (attributes.get("name") != null) {
            facets.add(new Facet(attributes, cortexParser));
        }
        JsonArray facetArray = attributes.get("facets") != null && attributes.get("facets").isJsonArray()
                ? attributes.getAsJsonArray("facets") : null;
        if (facetArray != null) {
            for (JsonElement element : facetArray) {
                facets.add(new Facet(element.getAsJsonObject(), cortexParser));
            }
        }

        // Uploads refresh through "<path>/refresh", so their parent path ends with the separator.
        JsonArray uploadArray = attributes.get("uploads") != null && attributes.get("uploads").isJsonArray()
                ? attributes.getAsJsonArray("uploads") : null;
        if (uploadArray != null) {
            uploads = new LinkedList<>();
            String parentPath = path != null ? path + "/" : null;
            for (JsonElement element : uploadArray) {
                uploads.add(new FileUpload(element.getAsJsonObject(), parentPath));
            }
        } else {
            uploads = null;
        }
    }

    public String getPath() {
        return path;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Null when the value has no "uploads".
     */
    public List<FileUpload> getUploads() {
        return uploads;
    }

    public Facet getFacet(String facetName) {
        for (Facet facet : facets) {
            if (facet.name != null && facet.name.equals(facetName)) {
                return facet;
            }
        }
        return null;
    }

    /**
     * The upload slot for the facet of that name ("content" ...).
     */
    public FileUpload getUploadForFacet(String facetName) {
        if (uploads != null) {
            for (FileUpload upload : uploads) {
                if (upload.name != null && upload.name.equals(facetName)) {
                    return upload;
                }
            }
        }
        return null;
    }

    /**
     * The upload slot for the file of that name ("image.jpg" ...).
     */
    public FileUpload getUploadForFile(String fileName) {
        if (uploads != null) {
            for (FileUpload upload : uploads) {
                if (upload.fileName != null && upload.fileName.equals(fileName)) {
                    return upload;
                }
            }
        }
        return null;
    }
}
