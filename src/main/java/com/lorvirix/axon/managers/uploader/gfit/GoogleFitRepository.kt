/*
 * Periodically copies health data of each read-granted type from a reader to a writer in bounded
 * time blocks, and passes permission calls through to a delegate. start launches a loop on the IO
 * dispatcher that calls upload, waits, and repeats. upload walks the granted types, and
 * uploadDataType reads and writes one block at a time. Each block begins where the previous one
 * ended, tracked in an in-memory map, so a new instance starts again from the earliest allowed
 * date.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.managers.uploader.gfit.model.UploadBlock
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.SessionInfo
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GoogleFitRepository(
    private val context: Context,
    private val cortexSessionInfo: SessionInfo,
    private val dataReader: GoogleFitDataReader,
    private val dataWriter: GoogleFitDataWriter,
    private val preferences: GoogleFitPreferences,
    private val googleFitUtils: GoogleFitUtils,
    private val axonUtils: AxonUtils2
) : GoogleFitUploader, CoroutineScope, GoogleFitPermission {

    private val permissionDelegate = GoogleFitPermissionDelegate(
        context,
        cortexSessionInfo,preferences,
        googleFitUtils,
        axonUtils
    )

    /**
     * Parent job of every coroutine launched from this scope; stop cancels its children but leaves
     * this job usable, so start can be called again.
     */
    private var uploaderJob: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + uploaderJob


    /**
     * Per type, the end of the last block handled; only held in memory and updated after every
     * block, whether or not samples were returned.
     */
    val dataTypeLastSyncedDate = mutableMapOf<HealthDataType, Date>()

    /**
     * Throws when no user is signed in, so every caller that needs the account must run while a
     * user is present.
     */
    private fun getAccountId() = cortexSessionInfo.currentUser?.id?.stringRepresentation()
        ?: throw RuntimeException("There must be a valid user")

    /*
        Calculates the period of time that needs to be uploaded. Returns null if the next period is
        less than SECONDS_TO_RESCHEDULE_SERVICE time.
         */
    private fun getPeriodToUpload(dataType: HealthDataType): UploadBlock? {
        val permissionsGrantedDate =
            preferences.healthTypeGrantedDate(getAccountId(), dataType)
        val includesHistoric =
            preferences.healthTypeIncludesHistorical(getAccountId(), dataType)

        val googleFitIntroductionDate = Calendar.getInstance().also {
            // Google Fit was introduced in 2014
            it.timeInMillis = GOOGLE_FIT_RELEASE_DATE_MILLIS
        }.time

        val now = Date()

        // With no prior sync, reading starts from the release constant, so the first call walks
        // forward block by block toward now.
        var start: Date = dataTypeLastSyncedDate[dataType] ?: googleFitIntroductionDate
        //if historic data was not requested, never start before the permission granted date
        if (!includesHistoric && start.before(permissionsGrantedDate)) {
            start = permissionsGrantedDate
        }

        val calendar = Calendar.getInstance()
        calendar.time = start
        // Example: with 30 days allowed and a last sync 10 days ago, the end lands 20 days ahead,
        // gets clamped to now, and a 10-day block is returned.
        calendar.add(Calendar.DAY_OF_MONTH, dataType.maxNumberOfDaysToRequestSamples)

        if (calendar.time.after(now)) calendar.time = now

        val end: Date = calendar.time

        // Once start has caught up with now, the span drops below 300,000 ms (five minutes) and
        // null ends the caller's loop.
        return if (end.time - start.time < SECONDS_TO_RESCHEDULE_SERVICE) {
            null
        } else {
            Log.d(
                TAG,"start: $start, end: ${calendar.time} permissionGrantedDate: $permissionsGrantedDate"
            )
            UploadBlock(dataType, start, end)
        }
    }


    /**
     * Without a user nothing is launched, which avoids getAccountId throwing inside the loop.
     */
    override fun start() {
        if (cortexSessionInfo.currentUser == null) {
            Log.w(TAG, "Cannot start google fit uploader, invalid user!")

        } else launch {
            // This isActive belongs to the launched coroutine, so the loop ends once stop cancels
            // it; the cancellable delay also ends a wait early.
            while (isActive) {
                Log.d(TAG, "Starting to upload google fit data.")
                upload()
                Log.d(TAG, "Finished uploading google fit data.")
                // The same constant is the pause between passes, in milliseconds as delay expects.
                delay(SECONDS_TO_RESCHEDULE_SERVICE)
                Log.d(TAG, "Rescheduled google fit data uploader.")
            }
        }
    }

    override fun stop() {
        coroutineContext.cancelChildren()
    }

    suspend fun upload() {
        // Only types with READ access granted for the current account are uploaded, one type fully
        // before the next.
        val types = preferences.getHealthTypeGrantedPermissions(getAccountId(), PermissionAccessType.READ)
        for(type in types) {
            uploadDataType(type)
        }
    }

    suspend fun uploadDataType(dataType: HealthDataType) {
        // Repeats until getPeriodToUpload returns null, so one call can cover months of history in
        // many consecutive blocks.
        var period = getPeriodToUpload(dataType)
        //continue uploading while there is a next period to upload
        while (period != null) {
            //in case the job is cancelled, cancel as well all data readings at once
            if (isActive.not()) break
            val samples = dataReader.read(dataType, period.from, period.to)
            // A null read is not retried: the sync date below still moves past this block.
            if (samples != null) {
                Log.d(
                    TAG, "Uploading $dataType " +
                        "from: ${period.from} " +
                        "to: ${period.to} "+
                        "# of records: ${samples.size}"
                )
                // Passes a mutable copy of the samples to the writer.
                dataWriter.write(dataType, samples.toMutableList())
                Log.d(TAG, "Data batch upload completed for data type: $dataType")
            }
            //store the end of the last synced period
            dataTypeLastSyncedDate[dataType] = period.to
            period = getPeriodToUpload(dataType)
        }
    }

    /**
     * Permission checks, requests and saving are all handled by permissionDelegate; this class
     * adds no logic of its own.
     */
    override fun arePermissionsAlreadyGranted(
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) =
        permissionDelegate.arePermissionsAlreadyGranted(readTypes, writeTypes, includeHistorical)

    override fun getPermissionGranted(): MutableLiveData<Boolean> {
        return permissionDelegate.getPermissionGranted()
    }

    override fun requestAuthorization(
        activity: Activity,
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) {
        permissionDelegate.requestAuthorization(activity, readTypes, writeTypes, includeHistorical)
    }

    override fun saveGrantedPermissions(
        readTypes: List<HealthDataType>?,
        writeTypes: List<HealthDataType>?,
        includeHistorical: Map<HealthDataType, Boolean>
    ) {
        permissionDelegate.saveGrantedPermissions(readTypes, writeTypes, includeHistorical)
    }

    companion object {
        const val TAG = "GoogleFitUploader"
        //Google Fit was introduced in 2014
        const val GOOGLE_FIT_RELEASE_DATE_MILLIS = 1403665200000L
        /**
         * 1000 × 60 × 5 = 300,000, a value in milliseconds.
         */
        const val SECONDS_TO_RESCHEDULE_SERVICE = (1000 * 60 * 5).toLong()
    }
}
