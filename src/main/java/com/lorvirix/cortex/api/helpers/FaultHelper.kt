/*
 * Turns failures of network calls into Fault objects. Thrown exceptions are mapped onto local
 * fault codes by their type. HTTP responses, both successful and failed, are searched for a JSON
 * object whose "object" field is "fault", and Gson converts that object into a Fault. Failed
 * responses have their error body read as a character stream before this check. A failed response
 * with no error body gets a made-up fault.
 */
package com.lorvirix.cortex.api.helpers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.Fault
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import okhttp3.ResponseBody
import okio.AsyncTimeout
import retrofit2.Response

class FaultHelper(private val gson: Gson) {

    // Treats the exception as a timeout if it is, or was thrown from, okio's AsyncTimeout
    private fun isTimeout(exception: Throwable): Boolean {
        if ((exception as Any) is AsyncTimeout) {

            return true
        }
        // The match is on a class-name prefix, so any stack frame from AsyncTimeout or its nested
        // classes counts as a timeout.
        for (item in exception.stackTrace) {
            if (item.className.startsWith(AsyncTimeout::class.java.name)) {
                return true
            }
        }

        return false
    }


    /**
     * This returns null instead of throwing when the body is not valid JSON. Reading the char
     * stream uses up the OkHttp body, so it can be read only once.
     */
    fun consumeJsonFromResponseBody(responseBody: ResponseBody): JsonObject? {
        return try {
            gson.fromJson(responseBody.charStream(), JsonObject::class.java)
        } catch (e: Exception) {
            Log.w("CommandHelper", "failed to parse error body", e)
            null
        }
    }

    fun createFault(throwable: Throwable): Fault {
        (throwable as java.lang.Throwable).printStackTrace()

        // The order matters: SSLHandshakeException extends SSLException, so it must match the
        // first branch before the SSLException branch. For example, UnknownHostException gives
        // code "kUnknownHost" with its class name and message. An SSLException thrown from
        // AsyncTimeout frames also maps to "kUnknownHost", and any other error maps to
        // "kLocalFaultCodeUnhandledError".
        return when (throwable) {
            is UnknownHostException,
            is SSLHandshakeException,
            is ConnectException,
            is SocketTimeoutException -> Fault(throwable.javaClass.name, "kUnknownHost", throwable.message, "/", null, null)
            is SSLException -> {
                when (isTimeout(throwable)) {
                    true -> Fault(throwable.javaClass.name, "kUnknownHost", throwable.message, "/", null, null)
                    false -> Fault(throwable.javaClass.name, "kLocalFaultCodeUnhandledError", throwable.message, "/", null, null)
                }
            }
            else -> Fault(throwable.javaClass.name, "kLocalFaultCodeUnhandledError", throwable.message, "/", null, null)
        }
    }

    /**
     * On success, only a body that is a JSON object is checked, so arrays or a null body give no
     * fault. On failure, the error body is parsed, and a non-JSON body becomes null through
     * consumeJsonFromResponseBody.
     */
    fun <JSON : JsonElement?> tryExtractFault(response: Response<JSON>): Fault? =
            when (response.isSuccessful) {
                true -> response.body()
                        ?.takeIf(JsonElement::isJsonObject)
                        ?.let { jsonElement ->
                            tryExtractFault(jsonElement.asJsonObject)
                        }
                false -> {
                    val responseBody = response.errorBody()
                    if (responseBody != null) tryExtractFault(consumeJsonFromResponseBody(responseBody))
                    else Fault("Request Failed No Fault", "kNoFaultProvided", "No fault found in failed request.", "/", null, null)
                }
            }

    /**
     * The parameter is nullable so it can take the result of consumeJsonFromResponseBody directly.
     * A null object, or one without the fault marker, returns null.
     */
    fun tryExtractFault(jsonObject: JsonObject?): Fault? {
        jsonObject?.let { json: JsonObject ->
            if (json.get("object")?.asString == "fault") {
                // The Gson adapter maps the whole JSON tree, including the "object" field, onto
                // Fault.
                return gson.getAdapter(Fault::class.java).fromJsonTree(json)
            }
        }

        return null
    }
}
