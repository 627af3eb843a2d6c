/*
 * Creates an object inside an account's list property and reports it back, in three steps: a POST
 * to the account-scoped path, a one-entry read of the same list through ListObjectsCommand, and an
 * attachment upload for the entry read back. A fault from the POST ends the chain before the read.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * Adds an object to a list property of the account: POST accounts/{id}/{context}, then reads the
 * list back and reports its newest entry (the list is sorted by creation, newest first).
 */
class CreateListObjectCommand(private val commandHelper: CommandHelper,
                              private val listObjectsCommand: ListObjectsCommand) {

    fun execute(context: String, body: Body, account: Account, callback: ObjectFaultCallback<ObjectInstance>) {
        // The same converted path is used for both the POST and the later list read, so both calls
        // address one list.
        val path = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(
                commandHelper.cortexUtils.routeFromComponents("accounts", account.id.stringRepresentation(), context))

        commandHelper.api.createObject(path, body.apiRepresentation()).enqueue(commandHelper.wrapCallback(object : FaultCallback {
            override fun call(fault: Fault?) {
                if (fault != null) {
                    callback.call(null, fault)
                    return
                }
                // Descending by created with limit 1 asks for a page that holds only the newest
                // entry.
                val parameters = APIParameters().apply {
                    addParameter("sort", "{\"created\":-1}")
                    addParameter("limit", "1")
                }
                listObjectsCommand.execute(path, parameters, object : ObjectsListCallback<ObjectInstance> {
                    override fun call(list: List<ObjectInstance>?, more: Boolean, listFault: Fault?) {
                        // An empty or null page leaves created null, so nothing is uploaded and
                        // the callback gets null together with whatever listFault the read
                        // reported.
                        val created = list?.firstOrNull()
                        if (created != null) {
                            commandHelper.uploadAttachments(created, body)
                        }
                        callback.call(created, listFault)
                    }
                })
            }
        }))
    }
}
