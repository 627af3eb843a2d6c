package com.lorvirix.axon.managers.uploader.gfit;

import android.app.Activity;

import androidx.lifecycle.MutableLiveData;

import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType;

import java.util.List;
import java.util.Map;

/**
 * Access to the user's Google Fit data: checking, requesting and recording granted types
 */
public interface GoogleFitPermission {

    /**
     * Records the types as granted for the current user
     */
    void saveGrantedPermissions(List<HealthDataType> readTypes, List<HealthDataType> writeTypes,
                                Map<HealthDataType, Boolean> includeHistorical);

    /**
     * Asks the user for access; the outcome is posted to {@link #getPermissionGranted()}
     */
    void requestAuthorization(Activity activity, List<HealthDataType> readTypes, List<HealthDataType> writeTypes,
                              Map<HealthDataType, Boolean> includeHistorical);

    boolean arePermissionsAlreadyGranted(List<HealthDataType> readTypes, List<HealthDataType> writeTypes,
                                         Map<HealthDataType, Boolean> includeHistorical);

    /**
     * Outcome of the last authorization request
     */
    MutableLiveData<Boolean> getPermissionGranted();
}
