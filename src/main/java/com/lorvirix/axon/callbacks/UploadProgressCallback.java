package com.lorvirix.axon.callbacks;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.Fault;

/**
 * Callback to handle progress of file uploading + {Fault} for handling fails
 *
 */
public interface UploadProgressCallback {

    /**
     * Callback to keep up with progress of uploading file
     *
     * @param requestParams - additional param that we need to keep to identify the uploading file
     * @param bytesWritten  - how many bytes already been uploaded
     * @param totalSize     - total size of the uploading file
     */
    void onProgressUpdated(final JsonObject requestParams, final int bytesWritten, final int totalSize);

    /**
     * Callback to keep up with progress, in case if {Fault} appeared
     *
     * @param requestParams - additional param that we need to keep to identify the uploading file
     * @param f             - Fault object
     */
    void onProgressUpdated(final JsonObject requestParams, final Fault f);
}
