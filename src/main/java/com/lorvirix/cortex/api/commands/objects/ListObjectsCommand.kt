/*
 * Requests one page of objects for a context and sends the parameters as the query;
 * CreateListObjectCommand uses it to read back a new entry.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * GET {context}: one page of objects and whether more exist.
 */
class ListObjectsCommand(private val commandHelper: CommandHelper) {

    /**
     * Parameters must be non-null here, unlike the get and delete commands, which accept null.
     */
    fun execute(context: String, parameters: APIParameters, callback: ObjectsListCallback<ObjectInstance>) {
        commandHelper.api.listObjects(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context),
                parameters.parametersAsQueryMap)
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
