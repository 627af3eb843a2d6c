/*
 * Loads one org through the generic GetObjectCommand using the "orgs" object type. It casts the
 * returned instance to Org and hands it to the callback. If its id matches the session's orgId, it
 * first stores the org as sessionInfo.currentOrg.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

class GetOrgCommand(private val commandHelper: CommandHelper,
                    private val getObjectCommand: GetObjectCommand) {

    fun execute(orgId: ObjectId, parameters: APIParameters?, callback: ObjectFaultCallback<Org>) {

        getObjectCommand.execute("orgs", orgId, parameters, object : ObjectFaultCallback<ObjectInstance> {
            override fun call(instance: ObjectInstance?, fault: Fault?) {

                if (instance != null) {
                    // The instance must be an Org, or this cast throws ClassCastException.
                    val org = instance as Org
                    // The null check keeps a session with no orgId from ever adopting an org as
                    // current.
                    if (commandHelper.sessionInfo.orgId != null && commandHelper.sessionInfo.orgId == org.id) {
                        commandHelper.sessionInfo.currentOrg = org
                    }

                    callback.call(org, null)
                }

                // Instance and fault are checked separately: when both are set the callback runs
                // twice, and when both are null it does not run.
                if (fault != null) {
                    callback.call(null, fault)
                }
            }
        })
    }

}
