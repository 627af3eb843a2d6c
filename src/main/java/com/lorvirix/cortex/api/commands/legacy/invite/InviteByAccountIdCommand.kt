/*
 * Sends an invite that connects an existing account to the object named by objectId under the
 * context path. It builds one "account" target from the access level, an optional name payload and
 * the autoAccept flag, then turns it into the request body with apiFormat. The body goes to
 * createConnection, and the call is queued with the caller's callback wrapped by commandHelper.
 */
package com.lorvirix.cortex.api.commands.legacy.invite

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

class InviteByAccountIdCommand internal constructor(private val commandHelper: CommandHelper) {
    fun execute(
        accountId: ObjectId,
        inviteeFirstName: String?,
        inviteeLastName: String?,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        autoAccept: Boolean?,
        callback: FaultCallback
    ) {
        val path = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)
        val json = Targets.createTargets(
            ConnectTarget.createTarget(
                "account", accountId,
                accessLevel, if (inviteeFirstName != null && inviteeLastName != null) {
                    // The name object is added only when both first and last names are non-null. A
                    // first name of "Ana" with a null last name sends no name at all, not a
                    // partial one.
                    JsonObject().apply {
                        add("name", JsonObject().apply {
                            addProperty("first", inviteeFirstName)
                            addProperty("last", inviteeLastName)
                        })
                    }
                } else null, autoAccept
            )
        ).apiFormat()

        // The arguments go in this order: the converted context path, then the object id as a
        // string, then the formatted targets body.
        commandHelper.api.createConnection(
            path,
            objectId.stringRepresentation(), json
        )
            .enqueue(
                commandHelper.wrapCallback(callback)
            )
    }
}
