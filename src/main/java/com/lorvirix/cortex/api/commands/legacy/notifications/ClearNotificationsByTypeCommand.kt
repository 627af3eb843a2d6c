/*
 * Clears the notifications attached to an object under the context path, optionally limited to one
 * notification type. The type becomes a numeric type id inside an API parameter set. Those
 * parameters are passed to clearNotifications as a query string.
 */
package com.lorvirix.cortex.api.commands.legacy.notifications

import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType

class ClearNotificationsByTypeCommand internal constructor(private val commandHelper: CommandHelper) {
    fun execute(
        type: NotificationType,
        context: String,
        objectId: ObjectId,
        callback: FaultCallback
    ) {

        // NotificationType.NotSpecified gives no parameters, so no type filter is sent and the
        // third argument becomes null.
        val parameters = if (type != NotificationType.NotSpecified) {
            APIParameterFactory.parametersWithNotificationType(
                Notification.typeIdWithType(type)
            )
        } else {
            null
        }

        // When parameters exist, "?" is put in front of their JSON form, so the third argument
        // reaches the API as a ready-made query suffix.
        commandHelper.api.clearNotifications(
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context),
            objectId.stringRepresentation(),
            if (parameters != null) "?" + parameters.parametersAsJson else null
        )
            .enqueue(
                commandHelper.wrapCallback(callback)
            )
    }
}
