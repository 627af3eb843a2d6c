/*
 * Enqueues an API call with no request data and hands its asynchronous result to the given fault
 * callback through the helper's wrapCallback.
 */
package com.lorvirix.cortex.api.commands.legacy.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

/**
 * Requests that the Account verification be sent again.
 *
 */
class ResendAccountVerificationCommand(private val commandHelper: CommandHelper) {

    fun execute(callback: FaultCallback) =
            commandHelper.api.resendAccountVerification().enqueue(commandHelper.wrapCallback(callback))

}
