/*
 * Fetches the org's schema list through a Retrofit call, which is enqueued and answered
 * asynchronously. A network failure is passed to commandHelper.handleException. Otherwise any
 * fault found by faultHelper.tryExtractFault is returned, and only when there is none is the
 * body's "data" array delivered.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetOrgSchemasCommand(private val commandHelper: CommandHelper) {

    fun execute(callback: ObjectFaultCallback<JsonArray>) {

        commandHelper.api.getOrgSchemasWillCallback().enqueue(object : Callback<JsonObject> {

            // Called when no HTTP response arrived at all, such as a connection error;
            // handleException is then in charge of reporting it to the callback.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + this.javaClass.toString(), t)
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())
                // Runs before the body is read, so an error response is reported as a fault and
                // never parsed as schemas.
                val fault = commandHelper.faultHelper.tryExtractFault(response)
                if (fault != null) {
                    callback.call(null, fault)
                    return
                }

                val body = response.body()
                // The schemas are the "data" array of the body. A null body is reported through
                // handleException.
                body?.let {
                    // Expects the body to hold a "data" key whose value is a JSON array.
                    val data = it.get("data").asJsonArray
                    callback.call(data, null)
                } ?: commandHelper.handleException(IllegalStateException("Empty response body"), callback)
            }

        })
    }

}
