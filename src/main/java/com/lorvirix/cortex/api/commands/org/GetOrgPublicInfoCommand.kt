/*
 * Fetches the organization's public information, copies its id, bundle version and schemas ETag
 * into the shared session info, and then hands the raw JSON to the callback. Faults found in the
 * response go straight to the callback. Transport errors and an empty body are passed to
 * commandHelper.handleException instead. Both Retrofit callbacks log under the "#NET#" tag.
 */
package com.lorvirix.cortex.api.commands.org

import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetOrgPublicInfoCommand(private val commandHelper: CommandHelper) {

    fun execute(callback: ObjectFaultCallback<JsonObject>) {
        commandHelper.api.getPublicOrgInfoWithCallback("").enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The log names the anonymous callback class, which tells apart the different
                // commands in the network log.
                Log.e("#NET#", ">>> onFailure ${this.javaClass.toString()}", t)
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.w("#NET#", ">>> onResponse ${this.javaClass.toString()}")
                // The fault check runs before the session is touched, so a faulted reply leaves
                // the earlier session values in place.
                commandHelper.faultHelper.tryExtractFault(response)?.let { fault ->
                    callback.call(null, fault)
                    return
                }

                // The session fields are written before callback.call, so code run from the
                // callback already sees the new org id, bundle version and ETag.
                response.body()?.let { body ->
                    commandHelper.sessionInfo.orgId = commandHelper.cortexParser.parse(body, "_id", ObjectId::class.java) as ObjectId
                    commandHelper.sessionInfo.bundleVersion = commandHelper.cortexParser.parse(body, "bundleVersion", String::class.java) as String
                    commandHelper.sessionInfo.schemasETag = commandHelper.cortexParser.parse(body, "schemasETag", String::class.java) as String
                    // The callback gets the whole body, not only the three fields copied into the
                    // session.
                    callback.call(body, null)
                } ?: commandHelper.handleException(IllegalStateException("Empty response body"), callback)
            }
        })
    }
}
