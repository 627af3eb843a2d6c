/*
 * Loads the org's bundle in two asynchronous steps. First it asks GetOrgPublicInfoCommand for the
 * public info and reads its "locale" field. Then it sends a GET for the bundle path through
 * commandHelper.httpClient and parses the body into a JsonObject with commandHelper.gson. A fault
 * from either step goes to the caller's callback with a null result, and the second request starts
 * only after the first succeeds.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import okhttp3.Response

class GetOrgBundleCommand(private val commandHelper: CommandHelper,
                          private val getOrgPublicInfoCommand: GetOrgPublicInfoCommand) {

    /**
     * Passes the parsed body to the callback on success and the transport fault otherwise, so the
     * callback sees either a result or a fault.
     */
    private fun fetchBundle(path: String, callback: ObjectFaultCallback<JsonObject>) {

        commandHelper.httpClient.execute("GET", path, null, null, object : ObjectFaultCallback<Response> {
            override fun call(response: Response?, fault: Fault?) {
                if (fault == null) {
                    try {
                        callback.call(commandHelper.gson.fromJson(response?.body?.charStream(), JsonObject::class.java), null)
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                        // A body that can't be read or parsed is reported as a null result with
                        // a null fault.
                        callback.call(null, null)
                    }
                } else {
                    callback.call(null, fault)
                }
            }
        })
    }

    fun execute(bundleVersion: String, callback: ObjectFaultCallback<JsonObject>) {

        getOrgPublicInfoCommand.execute(object : ObjectFaultCallback<JsonObject> {
            override fun call(obj: JsonObject?, fault: Fault?) {
                if (fault == null) {
                    // Assumes a non-null info object whenever fault is null; for example, locale
                    // "en" and bundleVersion "3" give the path "/bundles/en/3".
                    fetchBundle("/bundles/" + obj!!.get("locale").asString + "/" + bundleVersion, callback)
                } else {
                    callback.call(null, fault)
                }
            }
        })
    }
}
