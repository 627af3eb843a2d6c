package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.notifications.Notification

class ListNotificationsCommand internal constructor(private val commandHelper: CommandHelper) {
    fun execute(
        parameters: APIParameters?,
        callback: ObjectsListCallback<Notification>
    ) {
        // Null parameters give an empty string rather than null, so no query is sent; otherwise
        // "?" precedes the query string.
        commandHelper.api.getNotifications(
            if (parameters != null)
                "?" + parameters.parametersAsQueryString
            else
                ""
        )
            .enqueue(
                commandHelper.wrapCallback(callback)
            )
    }
}
