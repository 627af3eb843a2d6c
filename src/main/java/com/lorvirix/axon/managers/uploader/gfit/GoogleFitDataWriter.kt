/*
 * Uploads health records to the Cortex account's c_health_data endpoint in batches, using a
 * separate upload token. write() takes the token from GoogleFitPreferences or, when none is
 * stored, gets one through fetchToken() and stores it. It then sends the records in chunks by
 * calling upload() for each chunk. upload() posts one chunk and turns the JSON reply into a Fault
 * or null, and it uses isDuplicatedKeyError() to find duplicate-key faults, even when they are
 * nested.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.HealthRecord
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.ApiClientResponse
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class GoogleFitDataWriter(
    private val cortex: ApiClient,
    private val httpClient: OkHttpClient,
    private val preferences: GoogleFitPreferences,
    private val cortexUtils: CortexUtils,
    private val cortexParser: CortexParser,
    private val axonUtils: AxonUtils2
) {

    private companion object {
        const val TAG = "GoogleFitUploader"
        const val C_HEALTH_DATA = "c_health_data"
        const val FORWARD_SLASH = "/"
        const val CODE_KEY = "code"

        // error keys
        const val FAULTS_KEY = "faults"
        /**
         * Fault code that isDuplicatedKeyError() compares against, ignoring case.
         */
        const val DUPLICATED_KEY_ERROR = "kDuplicateKey"

        // max number of samples uploaded in one request to cortex
        const val MAX_SAMPLES_UPLOAD = 250
    }

    private val gson = Gson()
    /**
     * Throws when no user is signed in, so write() fails before any request is made.
     */
    private fun getAccountId(): String {
        return cortex.currentUser?.id?.stringRepresentation() ?: throw RuntimeException("There must be a valid user")
    }

    private fun getApiKey(): String {
        return cortex.appApiKey ?: throw RuntimeException("Api Key cannot be empty!")
    }

    private fun getBaseUrl(): String {
        return cortex.apiUrl
    }

    /**
     * Logic to parse our response data and look for a duplicated key error,
     * also inside nested fault objects and arrays of faults.
     */
    private fun isDuplicatedKeyError(faultObject: JsonElement): Boolean {
        // Starts as true so that the loop over an array works as an AND of its elements. This
        // means an empty faults array counts as a duplicate.
        var out = true
        if (faultObject.isJsonObject) {
            // A wrapper object is judged by its nested "faults" value, and its own code is
            // ignored. An object without "faults" is judged only by its "code".
            out = if (faultObject.asJsonObject.get(FAULTS_KEY) != null) {
                isDuplicatedKeyError(faultObject.asJsonObject[FAULTS_KEY])
            } else {
                faultObject.asJsonObject[CODE_KEY].asString.equals(DUPLICATED_KEY_ERROR, true)
            }
        } else if (faultObject.isJsonArray) {
            for (eachFault in faultObject.asJsonArray) {
                // Every element must be a duplicate-key fault. One other fault makes the result
                // false.
                out = out and isDuplicatedKeyError(eachFault)
            }
        } else {
            // Primitives and JSON null are never treated as duplicate-key faults.
            out = false
        }
        return out
    }

    /**
     * Returns null when the response has an "object" other than "fault"; only IOException and
     * unparsable bodies become a fault here.
     */
    private fun upload(authToken: String, data: List<HealthRecord>): Fault? {
        var fault: Fault? = null
        try {
            val toJson = HealthRecord.toJsonArray(cortexParser, data).toString()
            val jsonBodyString = toJson
            val requestBody = jsonBodyString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // Builds baseUrl/account/<accountId>/c_health_data.
            val requestUrl = getBaseUrl() + FORWARD_SLASH + "account" + FORWARD_SLASH + getAccountId() + FORWARD_SLASH + C_HEALTH_DATA
            val request = Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .addHeader("Lorvirix-Client-Key", getApiKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $authToken")
                .build()
            val response = httpClient.newCall(request).execute()
            // The response is closed after its body is parsed into a JsonObject. An empty body
            // parses to null and is handled by the next check.
            var jResponse: JsonObject? = response.use { gson.fromJson(it.body!!.charStream(), JsonObject::class.java) }
            // A reply with no "object" field becomes a FAULT_EMPTY_OBJECT fault and is not treated
            // as a success.
            if (jResponse == null || jResponse["object"] == null) {
                fault = axonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT")
            } else if (jResponse["object"] != null && jResponse["object"].asString.equals("fault", true)) {
                // The whole reply is checked, so a top-level "faults" list decides the result. A
                // duplicate gets a fixed message in place of the server's message.
                if (isDuplicatedKeyError(jResponse)) {
                    fault = LocalFault.createLocalFault(jResponse[CODE_KEY].asString, "Duplicate value for unique index.", null)
                } else {
                    fault = LocalFault.createLocalFault(jResponse[CODE_KEY].asString, jResponse["message"].asString, null)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Exception while uploading google fit data: ", e)
            // Network failures are reported with the same FAULT_PARSE_ERROR code as unparsable
            // JSON.
            fault = axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null)
        } catch (e: JsonParseException) {
            Log.e(TAG, "Exception while uploading google fit data: ", e)
            fault = axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null)
        }

        return fault
    }

    /**
     * Sends a GET to the route named healthDataUploadToken. It returns the reply's "data" string,
     * or null when the call reports a fault or the body has no data.
     */
    suspend fun fetchToken(): String? {
        val route = cortexUtils.routeFromComponents("routes", "healthDataUploadToken")
        val response = cortex.get(route, null) as ApiClientResponse<*, *>
        if (response.fault != null) {
            Log.e(TAG, "Couldn't get auth token for uploading google fit data.")
        } else {
            val jObject = axonUtils.getJSonObjectFromResponseBody(response.data as Response)
            return jObject?.get("data")?.asString
        }
        return null
    }

    /**
     * Consumes the caller's list: the records are removed from data as they are sent, so the list
     * is left empty unless the coroutine is cancelled part way. If no token can be found or
     * fetched, nothing is sent and data is left unchanged.
     */
    suspend fun write(dataType: HealthDataType, data: MutableList<HealthRecord>) {
        withContext(Dispatchers.IO) {
            // Tokens are stored per account id, so a user who switches accounts does not reuse
            // another account's token.
            var authToken: String? = preferences.getToken(getAccountId())
            if (authToken == null) {
                authToken = fetchToken()
                if (authToken != null) {
                    preferences.saveToken(getAccountId(), authToken)
                } else {
                    return@withContext
                }
            }

            var recordsToUpload = data.take(MAX_SAMPLES_UPLOAD)

            while (data.isNotEmpty()) {
                val fault = upload(authToken, recordsToUpload)
                // Only kValidationError faults are logged. Other faults, including duplicate-key
                // faults, leave no trace here, and the next chunk is sent anyway.
                if (fault?.code.equals("kValidationError", true)) {
                    Log.w(TAG, "Google fit data not uploaded ${fault?.message}")
                }

                // the chunk is removed whether it was uploaded or not, so a record
                // that keeps failing can't stall the rest of the data.
                data.subList(0, recordsToUpload.size).clear()
                // take the next chunk present in data.
                recordsToUpload = data.take(MAX_SAMPLES_UPLOAD)

                // Cancellation is checked only between chunks. A chunk that is in flight is
                // finished, and records not yet sent stay in data.
                if (!isActive) return@withContext
            }
            Log.d(TAG, "Data batch upload completed for data type: $dataType")
        }
    }
}
