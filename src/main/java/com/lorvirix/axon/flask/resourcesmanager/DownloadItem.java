/*
 * Holds one file to download and its outcome: the type, source file instance and target name are
 * fixed at creation, and success records the latest answer.
 */
package com.lorvirix.axon.flask.resourcesmanager;

import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance;

public class DownloadItem {
    public DownloadItemType type;
    public FilePropertyInstance assetFilePropertyInstance;
    public String fileName;
    /**
     * Defaults to false, so an item counts as failed until its download is marked successful.
     */
    public boolean success;

    public DownloadItem(DownloadItemType type, FilePropertyInstance assetFilePropertyInstance, String fileName) {
        this.type = type;
        this.assetFilePropertyInstance = assetFilePropertyInstance;
        this.fileName = fileName;
    }

    public FilePropertyInstance getAssetFilePropertyInstance() {
        return assetFilePropertyInstance;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadItemType getType() {
        return type;
    }

    public boolean isNotSuccess(){
        return !success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
