/*
 * Asks the server to start a password reset by posting a body with just the email field. The
 * result reaches the caller through wrapCallback, and no session state is changed.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class RequestPasswordResetCommand(@JvmField val commandHelper: CommandHelper) {
    fun execute(email: String, callback: FaultCallback) {
        val body = JsonObject().apply { addProperty("email", email) }
        commandHelper.api
                .requestPasswordReset(body)
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
