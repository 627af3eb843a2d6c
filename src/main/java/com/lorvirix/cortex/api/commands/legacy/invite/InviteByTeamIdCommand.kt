/*
 * Invites a whole team to the object under the context path. It builds a "team" target whose extra
 * payload carries role ids when roles are given. It then sends the target through createConnection
 * like the other invite commands and queues the call with the wrapped callback.
 */
package com.lorvirix.cortex.api.commands.legacy.invite

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

class InviteByTeamIdCommand internal constructor(private val commandHelper: CommandHelper) {
    fun execute(
        teamId: ObjectId,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        roles: List<AccountRole>?,
        autoAccept: Boolean?,
        callback: FaultCallback
    ) {
        // As in the account invite, the target is typed ("team") and the context names the path.
        val path = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)
        val json = Targets.createTargets(
            ConnectTarget.createTarget(
                "team",
                teamId,
                accessLevel, if (roles != null) {
                    // The roles object is built only when the list is non-null. An empty list
                    // still sends "roles": [], while null sends no payload at all.
                    JsonObject().apply {
                        add("roles",
                            JsonArray().apply {
                                roles.forEach {
                                    // Each role adds its id's string form, converted by Gson into
                                    // a JSON string element. The array keeps the order of the
                                    // list, so roles [r1, r2] become ["<r1 id>", "<r2 id>"].
                                    add(commandHelper.gson.toJsonTree(it.id.stringRepresentation()))
                                }
                            })
                    }
                } else null, autoAccept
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
