/*
 * Updates an org through UpdateObjectCommand with the "orgs" type and the given Body. If the
 * updated org is the session's org, it replaces sessionInfo.currentOrg. It then forwards the
 * result and the fault together in a single callback call.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

class UpdateOrgCommand(private val commandHelper: CommandHelper,
                       private val updateObjectCommand: UpdateObjectCommand) {

    fun execute(orgId: ObjectId, body: Body, callback: ObjectFaultCallback<Org>) {

        updateObjectCommand.execute("orgs", orgId, body, object : ObjectFaultCallback<ObjectInstance> {
            override fun call(instance: ObjectInstance?, fault: Fault?) {
                // A nullable cast: a null instance stays null, while a non-Org instance throws.
                val org: Org? = instance as Org?
                if (org != null && commandHelper.sessionInfo.orgId == org.id) {
                    commandHelper.sessionInfo.currentOrg = org
                }
                // Called exactly once, even when both values are null or both are set.
                callback.call(org, fault)
            }
        })
    }

}
