package com.lorvirix.axon.managers.uploader.gfit;

/**
 * Uploads the granted Google Fit data of the current user to the study backend, periodically
 * while started.
 */
public interface GoogleFitUploader extends GoogleFitPermission {

    void start();

    void stop();
}
