/*
 * Clears a single notification by its id, with no context path. The result goes to the caller's
 * wrapped callback.
 */
package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

class ClearNotificationsCommand internal constructor(private val commandHelper: CommandHelper) {
    fun execute(
        notificationId: ObjectId,
        callback: FaultCallback
    ) {
        // Only the id's string form is sent; nothing else about the notification is included.
        commandHelper.api.clearNotification(notificationId.stringRepresentation())
            .enqueue(
                commandHelper.wrapCallback(callback)
            )
    }
}
