/*
 * Rejects a connection by its token, with no request body; wrapCallback reports success or fault
 * once the enqueued call finishes.
 */
package com.lorvirix.cortex.api.commands.legacy.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class RejectConnectionCommand(val commandHelper: CommandHelper) {

        fun execute(token: String, callback: FaultCallback) {

            commandHelper.api.rejectConnection(token)
                    .enqueue(commandHelper.wrapCallback(callback))
        }
    }
