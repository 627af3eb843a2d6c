/*
 * Sends the reset token and the new password together as one JSON body to the API, and reports the
 * outcome through the helper-wrapped callback.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

/**
 * ResetPasswordCommand: This command attempts to complete a forgot password
 * request
 */
class ResetPasswordCommand(private val commandHelper: CommandHelper) {

    fun execute(token: String, password: String, callback: FaultCallback) {
        val obj = JsonObject()
        obj.addProperty("token", token)
        obj.addProperty("password", password)
        // The call is only enqueued, so execute returns before the response arrives.
        commandHelper.api.resetPassword(obj).enqueue(commandHelper.wrapCallback(callback))
    }

}
