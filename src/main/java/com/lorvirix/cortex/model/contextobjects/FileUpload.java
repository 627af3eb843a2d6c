/*
 * Holds the upload instructions a server returns for a file property (target URL, method, key,
 * size limit and the form fields to send) and keeps them in step with the server. The constructor
 * and refreshUpload both fill the object through updateUpload, so a refresh overwrites the values
 * in place. serialize writes the same keys plus "path", and deserializedFileUpload reads such an
 * object back. Equality and hashing look only at the field list.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.api.ApiClient;
import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.FileState;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.koin.java.KoinJavaComponent;

public class FileUpload implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("uploadUrl")
    public String uploadUrl;

    @SerializedName("filename")
    public String fileName;

    @SerializedName("uploadKey")
    public String uploadKey;

    @SerializedName("uploadMethod")
    public String uploadMethod;

    @SerializedName("state")
    public FileState state;

    @SerializedName("maxFileSize")
    public Long maxFileSize;

    /**
     * Each map is built from one JSON object in the "fields" array, with every value turned into a
     * string; mimeType looks for the entry whose "key" is content-type and returns its "value".
     */
    @SerializedName("fields")
    public List<Map<String, String>> fields;

    /**
     * Not filled from JSON by updateUpload; it comes from the constructor argument and serves both
     * as the prefix of the refresh request path and as the "path" key written by serialize.
     */
    public String filePropertyPath;

    /**
     * Init with the given JsonObject. This object expects the json data of the upload property.
     */
    public FileUpload(JsonObject jsonFileUpload, String parentObjectUrl) {
        this.filePropertyPath = parentObjectUrl;
        updateUpload(jsonFileUpload);
    }

    /**
     * Expects the output of serialize, which carries the same keys the constructor reads plus
     * "path", and that entry becomes filePropertyPath; the parser is fetched from Koin instead of
     * being passed in.
     */
    public static FileUpload deserializedFileUpload(@NonNull JsonObject serializedFileUpload) {
        CortexParser cortexParser = KoinJavaComponent.get(CortexParser.class);
        String parentUrl = cortexParser.parse(serializedFileUpload, "path", String.class);
        return new FileUpload(serializedFileUpload, parentUrl);
    }

    /**
     * Runs on construction and after each successful refresh; every scalar is reassigned from the
     * JSON, so a key missing from a refresh response replaces the old value with whatever the
     * parser returns for a missing key.
     */
    private void updateUpload(JsonObject fileUpload) {

        CortexParser cortexParser = KoinJavaComponent.get(CortexParser.class);

        name = cortexParser.parse(fileUpload, "name", String.class);
        uploadUrl = cortexParser.parse(fileUpload, "uploadUrl", String.class);
        fileName = cortexParser.parse(fileUpload, "filename", String.class);
        uploadKey = cortexParser.parse(fileUpload, "uploadKey", String.class);
        uploadMethod = cortexParser.parse(fileUpload, "uploadMethod", String.class);
        state = cortexParser.parse(fileUpload, "state", FileState.class);
        maxFileSize = cortexParser.parse(fileUpload, "maxFileSize", Long.class);

        // When "fields" is absent or empty, returning here leaves the current list in place: null
        // right after construction, the previous list after a refresh.
        JsonArray fieldArray = fileUpload.getAsJsonArray("fields");
        if (null == fieldArray || fieldArray.size() == 0) {
            return;
        }

        List<Map<String, String>> fieldList = new LinkedList<>();
        for (JsonElement jsonElement : fieldArray) {
            // getAsJsonObject throws for an element that is not a JSON object, so every entry in
            // "fields" must be an object.
            JsonObject dataProps = jsonElement.getAsJsonObject();
            if (null == dataProps) {
                continue;
            }

            Map<String, String> parsedField = new HashMap<>();
            for (Map.Entry<String, JsonElement> field : dataProps.entrySet()) {
                // Values are flattened with getAsString, so a numeric value such as 10 is stored
                // as the string "10".
                parsedField.put(field.getKey(), field.getValue().getAsString());
            }

            fieldList.add(parsedField);

        }

        fields = fieldList;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (!(o instanceof FileUpload)) {
            return false;
        }

        FileUpload other = (FileUpload) o;
        // Two uploads with the same form fields compare equal even if their URLs or names differ;
        // hashCode uses the same list, so the two stay consistent.
        return fields.equals(other.fields);
    }

    /**
     * Gets the fields needed for the upload.
     */
    public List<Map<String, String>> getFields() {
        // A read-only view of the current list; a later refresh assigns a new list, so a view
        // taken earlier keeps showing the old fields.
        return fields == null ? null : Collections.unmodifiableList(fields);
    }

    /**
     * Gets the filename.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets the maximum file size.
     */
    public Long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the state.
     */
    public FileState getState() {
        return state;
    }

    /**
     * Gets the key to use for the upload.
     */
    public String getUploadKey() {
        return uploadKey;
    }

    /**
     * Gets the upload method.
     */
    public String getUploadMethod() {
        return uploadMethod;
    }

    /**
     * Gets the upload URL.
     */
    public String getUploadUrl() {
        return uploadUrl;
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    /**
     * Returns the value of the content-type field, or null if there is none.
     */
    public String mimeType() {
        for (Map<String, String> field : fields) {
            // The comparison ignores case, so "Content-Type" and "CONTENT-TYPE" both match; the
            // first matching entry wins.
            if (field.get("key").toLowerCase().equalsIgnoreCase("content-type")) {
                return field.get("value");
            }
        }

        return null;
    }

    /**
     * Calls the refresh method of the upload property from the server and updates the current upload.
     */
    public void refreshUpload(@NonNull BooleanCallback callback) {
        // With no parent path there is nothing to call, so the callback gets false and no request
        // is made.
        if (null == filePropertyPath || filePropertyPath.length() == 0) {
            callback.call(false);
            return;
        }

        final String methodName = "refresh";
        // The method name is appended directly with no separator added, so filePropertyPath must
        // already end where the method segment begins.
        String apiPath = filePropertyPath + methodName;

        JsonArray methodPayload = new JsonArray();
        JsonParser jsonParser = KoinJavaComponent.get(JsonParser.class);
        // The payload is a one-element JSON array holding the upload name, read through
        // JsonParser.
        methodPayload.add(jsonParser.parse(getName()));

        KoinJavaComponent.get(ApiClient.class).put(apiPath, null, methodPayload, new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response object, Fault error) {
                if (null != error) {
                    callback.call(false);
                } else {
                    CortexParser cortexParser = KoinJavaComponent.get(CortexParser.class);
                    JsonObject responseData = cortexParser.parseOkHttpResponse(object);
                    // A successful refresh must return a "data" array with exactly one upload;
                    // zero or several elements, or an unparsable body, all end in false.
                    JsonArray elements = responseData != null ? responseData.get("data").getAsJsonArray() : null;
                    JsonObject firstElement = null;

                    if (elements != null && elements.size() == 1) {
                        firstElement = elements.get(0).getAsJsonObject();
                    }

                    if (null != firstElement) {
                        // This instance is updated before success is reported, so a caller reading
                        // the getters inside the callback sees the refreshed values.
                        updateUpload(firstElement);
                        callback.call(true);
                    } else {
                        callback.call(false);
                    }

                }
            }
        });

    }

    /**
     * Serializes the File Upload.
     */
    public JsonObject serialize() {

        JsonObject fileUploadSerialization = new JsonObject();

        fileUploadSerialization.addProperty("name", name);
        fileUploadSerialization.addProperty("uploadUrl", uploadUrl);
        fileUploadSerialization.addProperty("filename", fileName);
        fileUploadSerialization.addProperty("uploadKey", uploadKey);
        fileUploadSerialization.addProperty("uploadMethod", uploadMethod);
        // serialize needs state to be non-null. State is written as its numeric value.
        fileUploadSerialization.addProperty("state", state.getNumVal());
        fileUploadSerialization.addProperty("maxFileSize", maxFileSize);
        // Read back by deserializedFileUpload as the parent URL.
        fileUploadSerialization.addProperty("path", filePropertyPath);

        JsonArray array = new JsonArray();
        // A null field list is written as an empty "fields" array.
        for (Map<String, String> fieldRecord : fields == null ? Collections.<Map<String, String>>emptyList() : fields) {
            JsonObject retrievedFieldRecord = new JsonObject();
            for (Map.Entry<String, String> field : fieldRecord.entrySet()) {
                retrievedFieldRecord.addProperty(field.getKey(), field.getValue());
            }
            array.add(retrievedFieldRecord);
        }

        fileUploadSerialization.add("fields", array);

        return fileUploadSerialization;
    }
}
