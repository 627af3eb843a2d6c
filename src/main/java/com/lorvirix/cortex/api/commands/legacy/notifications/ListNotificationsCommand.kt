/*
 * Fetches the notification list, turning the optional APIParameters into a query map. The callback
 * receives Notification objects once commandHelper has wrapped it.
 */
package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.QueryMap
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.notifications.Notification

class ListNotificationsCommand internal constructor(private val commandHelper: CommandHelper) {
    /**
     * An empty QueryMap stands in for null parameters, so getNotifications never gets a null map.
     */
    fun execute(
        parameters: APIParameters?,
        callback: ObjectsListCallback<Notification>
    ) {
        // Null parameters send no query.
        commandHelper.api.getNotifications(parameters?.parametersAsQueryMap ?: QueryMap())
            .enqueue(
                commandHelper.wrapCallback(callback)
            )
    }
}
