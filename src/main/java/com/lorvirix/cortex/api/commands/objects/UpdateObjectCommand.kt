/*
 * Sends an edit for one object and turns the asynchronous reply into either a parsed object
 * instance or a fault for the caller. The plural context is converted into an API path, the id and
 * body into their API forms, and the call is queued. The Retrofit callback then checks for a fault
 * first, then for a body, then parses it. Transport errors, missing bodies and unparsable bodies
 * go through commandHelper.handleException together with the callback instead of being passed
 * straight to it.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.InvalidObjectException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(pluralContext: String, objectId: ObjectId, body: Body, callback: ObjectFaultCallback<ObjectInstance>) {
        // enqueue runs the request in the background, so execute returns before any result arrives
        // and the callback fires later from Retrofit.
        commandHelper.api.editObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), objectId.stringRepresentation(), body.apiRepresentation()).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) = commandHelper.handleException(t, callback)

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The fault check comes before reading the body because FaultHelper also inspects
                // successful bodies, so a 2xx reply whose "object" field is "fault" is still
                // reported as a fault.
                commandHelper.faultHelper.tryExtractFault(response)?.let { fault ->
                    callback.call(null, fault)
                    // Returning here keeps the callback from also receiving a result for the same
                    // response.
                    return
                }

                // A response without a body is reported as an InvalidObjectException that names
                // the request URL.
                response.body()?.let { jsonObject ->
                    callback.call(jsonObject.let(
                            {
                                // Attachments are uploaded only once the response parses into an
                                // object instance. If parsing yields null, an InvalidObjectException
                                // is reported to the callback.
                                commandHelper.cortexParser.createObjectInstance(jsonObject)?.let { objectInstance ->
                                    commandHelper.uploadAttachments(objectInstance, body)
                                    objectInstance
                                } ?: run {
                                    commandHelper.handleException(InvalidObjectException("Unparsable body for JSON object for ${call.request().url}"), callback)
                                    // This non-local return leaves onResponse, so callback.call is
                                    // never reached with a null result after the exception has
                                    // been reported.
                                    return
                                }
                            }), null)
                } ?: commandHelper.handleException(InvalidObjectException("Missing body for JSON object for ${call.request().url}"), callback)
            }
        })
    }
}
