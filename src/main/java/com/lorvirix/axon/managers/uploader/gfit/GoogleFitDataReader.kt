/*
 * Reads Google Fit history for one health type over a time window and turns it into HealthRecord
 * objects. The read method drives the flow. First, connect builds the shared GoogleApiClient once,
 * using the scopes stored for the current user, and suspends until a connection callback fires.
 * Next, fetchData maps the health type to a Google Fit data type and suspends until the history
 * query returns. The result is then flattened from buckets and data sets into data points, and
 * each point yields records only for the single field that googleFitUtils marks as interesting for
 * the requested type.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResult
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.HealthRecord
import com.lorvirix.cortex.model.SessionInfo

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GoogleFitDataReader(val context: Context, val cortexSessionInfo: SessionInfo, val preferences: GoogleFitPreferences, val googleFitUtils: GoogleFitUtils) {

    companion object {
        const val TAG = "GoogleFitUploader"
    }

    /**
     * Built lazily by connect and reused on later calls; fetchData passes it to the history query,
     * so connect must have run first.
     */
    var googleApiClient: GoogleApiClient ?= null

    /**
     * Yields at most one record per field of the point's data type, keeping only the interested
     * field. For a point with fields [a, b] where b is the interested field, the result is one
     * record if b maps to a health type, otherwise an empty list.
     */
    private fun getHealthDataRecords(dataPoint: DataPoint, filterDataType: HealthDataType): List<HealthRecord> {
        val records = mutableListOf<HealthRecord>()

        // Points with no data type or no fields give an empty list, so toHealthDataRecord simply
        // adds nothing for them.
        if (dataPoint.dataType == null || dataPoint.dataType.fields.isEmpty()) {
            return records
        }

        for (field in dataPoint.dataType.fields) {

            //now only for getting values we are interested
            val interestedInField = googleFitUtils.interestedFieldFromHealthDataType(filterDataType)
            if (field != interestedInField) {
                Log.d(TAG, "Ignored field $field for batch type: $filterDataType")
                continue
            }

            // A null here means this Fit type and field pair has no matching health type, so the
            // field produces no record.
            val fitDataType = googleFitUtils.healthFitDataTypeFromGoogleFitType(dataPoint.dataType, field)

            if (fitDataType != null) {
                val value = dataPoint.getValue(field)

                // At this point interestedInField equals field, so the conversion keys off the
                // requested type's field.
                val convertedData = googleFitUtils.convertToLorvirixStandarValues(interestedInField, value)

                val healthFitDataRecord = HealthRecord.Builder()
                        .setHealthType(fitDataType)
                        .setStartDate(Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS)))
                        .setEndDate(Date(dataPoint.getEndTime(TimeUnit.MILLISECONDS)))
                        .setData(googleFitUtils.getStringFromValue(convertedData))

                // Source and device details are optional; the record is built with whichever
                // setters were reached.
                if (dataPoint.dataSource != null) {
                    healthFitDataRecord.setSource(dataPoint.dataSource.name, dataPoint.dataSource.appPackageName)
                    if (dataPoint.dataSource.device != null) {
                        healthFitDataRecord.setDevice(dataPoint.dataSource.device.uid, dataPoint.dataSource.device.manufacturer, dataPoint.dataSource.device.model)
                    }
                }
                records.add(healthFitDataRecord.build())
            }
        }
        return records
    }


    /**
     * Bucketed results hold their data sets inside buckets and unbucketed ones hold them at top
     * level, so both are merged. Bucket points come first, in the order returned.
     */
    private fun toDataPoints(dataReadResult: DataReadResult): List<DataPoint> {
        val datapoints = mutableListOf<DataPoint>()
        val dataSets = mutableListOf<DataSet>()
        for (bucket in dataReadResult.buckets) {
            dataSets.addAll(bucket.dataSets)
        }
        dataSets.addAll(dataReadResult.dataSets)
        for (dataSet in dataSets) {
            datapoints.addAll(dataSet.dataPoints)
        }

        return datapoints
    }

    /**
     * Records keep the order of the incoming data points.
     */
    private fun toHealthDataRecord(dataPoints: List<DataPoint>, dataType: HealthDataType): List<HealthRecord> {
        val healthFitDataRecords = mutableListOf<HealthRecord>()
        for (dp in dataPoints) {
            healthFitDataRecords.addAll(getHealthDataRecords(dp, dataType))
        }
        return healthFitDataRecords
    }

    /**
     * Suspends until one of the three callbacks resumes it, resolving true only from onConnected.
     * The scopes are applied only when the client is first built; later calls reuse that client as
     * configured. The current user must be non-null.
     */
    suspend fun connect(): Boolean = suspendCoroutine { continuation ->
            val requiredScopes = preferences.getGoogleApiRequiredScopes(cortexSessionInfo.currentUser!!.id.stringRepresentation())

            if (googleApiClient == null) {
                // Only the History API is added, which is all fetchData uses.
                val cb = GoogleApiClient.Builder(context).addApi(Fitness.HISTORY_API)
                for (requiredScope in requiredScopes) {
                    cb.addScope(requiredScope)
                }
                googleApiClient = cb.build()
            }

            val connectionCalback = object : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

                override fun onConnected(bundle: Bundle?) {
                    Log.d(TAG, "DataReader -> onConnected()")
                    finish(true)
                }

                override fun onConnectionFailed(connectionResult: ConnectionResult) {
                    Log.w(TAG, "GoogleFitRepository -> onConnectionFailed: ${connectionResult.errorMessage}")
                    finish(false)
                }

                override fun onConnectionSuspended(i: Int) {
                    Log.d(TAG, "DataReader -> onConnectionSuspended()")
                    finish(false)
                }

                // The client is reused, so this callback is taken off it before the one-shot
                // continuation resumes.
                private fun finish(connected: Boolean) {
                    googleApiClient?.unregisterConnectionCallbacks(this)
                    googleApiClient?.unregisterConnectionFailedListener(this)
                    continuation.resume(connected)
                }
            }

            Log.d(TAG, "DataReader -> configureClient and Connect...")

            // Listeners are registered before connect() so that the connection outcome reaches
            // this callback.
            googleApiClient?.registerConnectionCallbacks(connectionCalback)
            googleApiClient?.registerConnectionFailedListener(connectionCalback)
            googleApiClient?.connect()
    }

    /**
     * Resolves to null when no Fit data type maps to the health type. Otherwise it resumes with
     * the DataReadResult exactly as the callback delivers it, whatever its status.
     */
    suspend fun fetchData(dataType: HealthDataType, start: Date, end: Date): DataReadResult ? = suspendCoroutine { continuation ->


        val fitDataType = googleFitUtils.googleFitDataTypeFromHealthFitDataType(dataType)
        if (fitDataType != null) {
            val request = DataReadRequest.Builder()
                    .read(fitDataType)
                    .setTimeRange(start.time, end.time, TimeUnit.MILLISECONDS)
                    .build()
            val res = Fitness.HistoryApi
                    .readData(googleApiClient, request)
            res.setResultCallback(object : ResultCallback<DataReadResult> {
                override fun onResult(result: DataReadResult) {
                    continuation.resume(result)
                }
            })
        } else {
            //no Google Fit data type maps to this health type
            continuation.resume(null)
        }
    }

    /**
     * Returns null when the connection fails or the type has no Fit mapping. A successful read
     * with no matching points returns an empty list. A connection attempt runs on every call.
     */
    suspend fun read(dataType: HealthDataType, start: Date, end: Date): List<HealthRecord>? {
        if (!connect()) return null
        val readResult = fetchData(dataType, start, end) ?: return null
        return toHealthDataRecord(this.toDataPoints(readResult!!), dataType)
    }
}
