package com.lorvirix.cortex.api.commands.legacy.connections

import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.QueryMap
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.primitives.ObjectId

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("MemberVisibilityCanBePrivate", "unused")
class ListConnectionsCommand(val commandHelper: CommandHelper) {

    /**
     * Lists all connections; the parameters are sent as the query, as in the overload below.
     */
    fun execute(parameters: APIParameters?, callback: ObjectsListCallback<Connection>) {
        commandHelper.api.listConnections(parameters?.parametersAsQueryMap ?: QueryMap())
                .enqueue(commandHelper.wrapCallback(callback))
    }

    /**
     * Lists the connections of one object; the plural context is converted to path form and the
     * whole response is returned as LorvirixResponse.
     */
    fun execute(pluralContext: String, objectId: ObjectId, parameters: APIParameters?, callback: ObjectFaultCallback<LorvirixResponse>) {
        commandHelper.api.listConnections(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), objectId.stringRepresentation(), parameters?.parametersAsQueryMap ?: QueryMap()).enqueue(
                object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e("#NET#", ">>> onFailure " + javaClass.toString(), t)
                        commandHelper.handleException(t, callback)
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        Log.w("#NET#", ">>> onResponse " + javaClass.toString())
                        // A fault takes precedence, so transformToLorvirixResponse runs only on
                        // responses without one.
                        commandHelper.faultHelper.tryExtractFault(response)?.apply { callback.call(null, this); return }
                        callback.call(commandHelper.transformToLorvirixResponse(response), null)
                    }
                })
    }
}
