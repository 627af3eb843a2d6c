/*
 * Deletes one object and passes only a reason taken from the parameters; no other parameter is
 * passed to the call.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * DELETE {context}/{id}; the "reason" parameter, if any, is sent as the reason query.
 */
class DeleteObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(context: String, objectId: ObjectId, parameters: APIParameters?, callback: FaultCallback) {
        // Takes the first "reason" value; null parameters, a missing key or an empty value list
        // give an empty reason.
        val reason = parameters?.parametersAsMultiMap?.get("reason")?.firstOrNull() ?: ""
        commandHelper.api.deleteObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context),
                objectId.stringRepresentation(), reason)
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
