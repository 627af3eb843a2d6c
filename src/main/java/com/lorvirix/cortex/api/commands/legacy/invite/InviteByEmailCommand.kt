/*
 * Sends an invite by email address to the object under the context path, through the same
 * createConnection call as the account and team invites. Unlike those two, it hands the email and
 * the nullable names straight to the four-argument target factory, and it has no autoAccept
 * option.
 */
package com.lorvirix.cortex.api.commands.legacy.invite

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

class InviteByEmailCommand internal constructor(private val commandHelper: CommandHelper) {
    fun execute(
        email: String,
        inviteeFirstName: String?,
        inviteeLastName: String?,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        callback: FaultCallback
    ) {

        // Both the path and the body must be in API form before the request is built, because
        // createConnection takes them as already-converted values.
        val path = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)
        val json = Targets.createTargets(
            ConnectTarget.createTarget(
                email,
                inviteeFirstName,
                inviteeLastName,
                accessLevel
            )
        ).apiFormat()

        commandHelper.api.createConnection(
            path,
            objectId.stringRepresentation(), json
        )
            .enqueue(
                commandHelper.wrapCallback(callback)
            )
    }
}
