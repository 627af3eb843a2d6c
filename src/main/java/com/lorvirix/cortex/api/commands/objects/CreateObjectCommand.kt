/*
 * Creates an object with a POST, turns the response into an ObjectInstance, and then hands the
 * body's attachments to CommandHelper before reporting success. Transport failures and unreadable
 * bodies both go through handleException, while server faults reach the callback directly.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import java.io.InvalidObjectException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * POST {context}: creates the object, then uploads the body's attachments to the upload slots of
 * the created object.
 */
class CreateObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(context: String, body: Body, callback: ObjectFaultCallback<ObjectInstance>) {
        commandHelper.api.createObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context), body.apiRepresentation())
                .enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) = commandHelper.handleException(t, callback)

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Because let is inline, this return leaves onResponse, so a fault ends
                        // the handling before any parsing.
                        commandHelper.faultHelper.tryExtractFault(response)?.let { fault ->
                            callback.call(null, fault)
                            return
                        }
                        val instance = response.body()?.let { commandHelper.cortexParser.createObjectInstance(it) }
                        if (instance == null) {
                            // Covers both a missing body and a parser that returns null; the
                            // message names the request URL.
                            commandHelper.handleException(InvalidObjectException("Missing body for JSON object for ${call.request().url}"), callback)
                            return
                        }
                        // Runs before the callback, so the caller is told of success only after
                        // uploadAttachments has been called.
                        commandHelper.uploadAttachments(instance, body)
                        callback.call(instance, null)
                    }
                })
    }
}
