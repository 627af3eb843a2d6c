/*
 * Accepts a connection identified by its token, posting an empty JSON object as the body;
 * wrapCallback reports the enqueued call's outcome to the caller.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class AcceptConnectionCommand(val commandHelper: CommandHelper) {

    fun execute(token: String, callback: FaultCallback) {

        commandHelper.api.acceptConnection(token, JsonObject())
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
