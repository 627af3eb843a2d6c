/*
 * Fetches one object by id and hands the response to CommandHelper.wrapCallback, which delivers it
 * to the callback.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.QueryMap
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * GET {context}/{id}: one object, parsed into its instance class.
 */
class GetObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(pluralContext: String, objectId: ObjectId, parameters: APIParameters?, callback: ObjectFaultCallback<ObjectInstance>) {
        // Null parameters become an empty QueryMap, so the request then carries no query options.
        commandHelper.api.getObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext),
                objectId.stringRepresentation(), parameters?.parametersAsQueryMap ?: QueryMap())
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
