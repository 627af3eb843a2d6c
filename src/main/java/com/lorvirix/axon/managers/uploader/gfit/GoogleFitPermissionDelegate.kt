/*
 * Checks whether the requested Google Fit read and write types are already authorized for the last
 * signed-in Google account. If they are, it reports success through a LiveData; if not, it
 * launches GoogleFitPermissionActivity to ask for them. requestAuthorization always calls
 * arePermissionsAlreadyGranted first. On success, that check also records each type in
 * GoogleFitPreferences under the current user's id, so a positive check persists the grant as a
 * side effect. In this code only the already-granted path posts a value.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.SessionInfo

class GoogleFitPermissionDelegate constructor(
    private val context: Context,
    private val cortexSessionInfo: SessionInfo,
    private val preferences: GoogleFitPreferences,
    private val googleFitUtils: GoogleFitUtils,
    private val axonUtils: AxonUtils2
) : GoogleFitPermission {

    /**
     * Set with postValue, so it can be updated from any thread, and observers receive the latest
     * posted value on the main thread.
     */
    private val permissionGranted = MutableLiveData<Boolean>()
    override fun getPermissionGranted(): MutableLiveData<Boolean> {
        return permissionGranted
    }

    override fun requestAuthorization(
        activity: Activity,
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) {
        val permGranted = arePermissionsAlreadyGranted(readTypes, writeTypes, includeHistorical)
        if (permGranted) {
            permissionGranted.postValue(true)
        } else {
            // Nothing is posted on this path, so an observer waiting for true gets no answer from
            // this method when the permission is missing.
            startPermissionActivity(activity, readTypes, writeTypes)
        }
    }

    private fun startPermissionActivity(
        activity: Activity,
        read: List<HealthDataType>?,
        write: List<HealthDataType>?
    ) {
        // The types travel as parcelable lists keyed by the READ and WRITE enum names. A null or
        // empty list adds no extra, so the activity finds that key absent.
        val permissionActivityIntent = Intent(activity, GoogleFitPermissionActivity::class.java)

        if (!read.isNullOrEmpty()) {
            permissionActivityIntent.putParcelableArrayListExtra(
                PermissionAccessType.READ.toString(),
                googleFitUtils.dataTypesArrayFromHealthFitDataType(read)
            )
        }
        if (!write.isNullOrEmpty()) {
            permissionActivityIntent.putParcelableArrayListExtra(
                PermissionAccessType.WRITE.toString(),
                googleFitUtils.dataTypesArrayFromHealthFitDataType(write)
            )
        }

        // If axonUtils.getActivity returns null, no activity starts and the request ends silently.
        axonUtils.getActivity(activity)?.startActivity(permissionActivityIntent)
    }

    override fun arePermissionsAlreadyGranted(
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ): Boolean {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // The options are built from both lists, so hasPermissions is true only when the account
        // holds every scope those read and write types need.
        val fitnessOptions = googleFitUtils.buildFitnessOptions(
            googleFitUtils.dataTypesArrayFromHealthFitDataType(readTypes),
            googleFitUtils.dataTypesArrayFromHealthFitDataType(writeTypes)
        )
        val permGranted = GoogleSignIn.hasPermissions(account, fitnessOptions)
        // Saving happens on every positive check, not only after a new grant; GoogleFitPreferences
        // skips types it already stores.
        if (permGranted) saveGrantedPermissions(readTypes, writeTypes, includeHistorical)
        return permGranted
    }

    override fun saveGrantedPermissions(
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) {
        // With no current user the id is null, and GoogleFitPreferences then writes to its shared
        // "common" store.
        val contextId = cortexSessionInfo.currentUser?.id?.stringRepresentation()
        readTypes?.forEach {
            // Every read type must have an entry in includeHistorical, otherwise the !! throws
            // NullPointerException. Write types always pass false here.
            preferences.saveHealthTypePermissionGranted(
                contextId,
                it,
                PermissionAccessType.READ,
                includeHistorical[it]!!
            )
        }
        writeTypes?.forEach {
            preferences.saveHealthTypePermissionGranted(
                contextId,
                it,
                PermissionAccessType.WRITE,
                false
            )
        }
    }
}
