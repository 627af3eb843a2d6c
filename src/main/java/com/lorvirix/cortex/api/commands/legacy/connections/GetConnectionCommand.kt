/*
 * Fetches one connection by id or token and turns the JSON response into a Connection through a
 * hand-written callback. Transport errors go to handleException. A fault found in the response is
 * passed on with a null object. Otherwise the body is parsed by cortexParser, and only an instance
 * that is a Connection reaches the caller.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.QueryMap
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Connection

import java.io.InvalidObjectException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("MemberVisibilityCanBePrivate", "unused")
class GetConnectionCommand(val commandHelper: CommandHelper) {
    fun execute(connectionIdOrToken: String, parameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {
        val convertFunc: ((JsonObject) -> Connection?)? = null

        // Parameters become the query; without parameters none is sent.
        commandHelper.api.getConnection(connectionIdOrToken, parameters?.parametersAsQueryMap ?: QueryMap()).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // return stops onResponse, so the caller gets exactly one callback when a fault is
                // present.
                commandHelper.faultHelper.tryExtractFault(response)?.apply { callback.call(null, this); return }
                // apply returns its non-null receiver, so the elvis branch fires only when the
                // body is null. A parsed object of another type is reported as
                // InvalidObjectException naming the request URL.
                response.body()?.apply { if (convertFunc != null) callback.call(convertFunc(this), null) else commandHelper.cortexParser.createObjectInstance(this).let { if (it is Connection) callback.call(it, null) else commandHelper.handleException(InvalidObjectException("InstanceObject created does not match Type ${Connection::class.java} in ${call.request().url}"), callback) } } ?: commandHelper.handleException(InvalidObjectException("Missing body for JSON object for ${call.request().url}"), callback)
            }
        })
    }
}
