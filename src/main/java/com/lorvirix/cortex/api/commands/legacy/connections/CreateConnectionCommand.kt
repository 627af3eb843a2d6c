/*
 * Creates a connection on one object of a context: the context is turned into API path form, the
 * id into its string form, and the targets into API format before the call is enqueued.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

class CreateConnectionCommand(val commandHelper: CommandHelper) {

    fun execute(context: String, objectId: ObjectId, targets: Targets, callback: FaultCallback) {

        commandHelper.api.createConnection(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context),
                objectId.stringRepresentation(),
                targets.apiFormat())
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
