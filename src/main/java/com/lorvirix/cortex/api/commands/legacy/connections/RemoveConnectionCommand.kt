/*
 * Deletes a connection, passing the id's string form as the request argument; the enqueued call's
 * result reaches the caller's FaultCallback through wrapCallback.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

class RemoveConnectionCommand(val commandHelper: CommandHelper) {

    fun execute(connectionId: ObjectId, callback: FaultCallback) {

        commandHelper.api.deleteConnection(connectionId.stringRepresentation())
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
