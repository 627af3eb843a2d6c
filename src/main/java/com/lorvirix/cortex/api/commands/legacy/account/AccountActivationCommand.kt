/*
 * Sends the activation token with an empty JSON body to the API, and reports the outcome through
 * the helper-wrapped fault callback.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class AccountActivationCommand(private val commandHelper: CommandHelper) {

    fun execute(token: String, callback: FaultCallback) =
            commandHelper.api.activateAccount(token, JsonObject()).enqueue(commandHelper.wrapCallback(callback))

}
