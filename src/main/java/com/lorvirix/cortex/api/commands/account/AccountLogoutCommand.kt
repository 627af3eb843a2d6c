/*
 * Ends the session on the server by posting an empty JSON body. The block handed to wrapCallback
 * clears the logged-out user from session info and sends the related notification.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class AccountLogoutCommand(@JvmField val commandHelper: CommandHelper) {
    fun execute(callback: FaultCallback) {
        commandHelper.api
                .logout(JsonObject())
                .enqueue(
                        commandHelper.wrapCallback(callback, {
                            commandHelper.sessionInfo!!.cleanUpLoggedOutUserAndNotify()
                        })
                )
    }
}
