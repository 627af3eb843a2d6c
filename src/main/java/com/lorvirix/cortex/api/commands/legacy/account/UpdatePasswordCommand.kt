/*
 * Posts the current and new password under the keys "current" and "password"; wrapCallback reports
 * the asynchronous outcome, success or fault, to the caller's FaultCallback.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

@Suppress("MemberVisibilityCanBePrivate")
class UpdatePasswordCommand(val commandHelper: CommandHelper) {

    fun execute(currentPassword: String, newPassword: String, callback: FaultCallback) {

        commandHelper.api.updatePassword(JsonObject().apply {
            addProperty("current", currentPassword)
            addProperty("password", newPassword)
        }).enqueue(commandHelper.wrapCallback(callback))

    }
}
