/*
 * Runs a two-stage content download. It posts a start notification, asks the bundle manager for
 * the bundle and, only when that succeeds, asks the schema manager for the object definitions. A
 * fault from either stage goes straight to the caller's callback and ends the chain. The finish
 * notification is posted only when both stages succeed, just before the callback receives null.
 */
package com.lorvirix.cortex.api.commands.misc

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.BundleLoaderCallback
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.bundle.Bundle
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.ObjectDefinition
import com.lorvirix.cortex.model.contextobjects.SchemaManager

/**
 * The ContentDownloaderCommand loads the bundle and then the object definitions,
 * posting notifications when the downloads start and when they finish.
 */
class ContentDownloaderCommand(private val commandHelper: CommandHelper,
        private val bundleManager: BundleManager,
        private val schemaManager: SchemaManager) {

    fun execute(callback: FaultCallback) {

        // The start notification is posted before any loading, so observers receive it even when
        // the bundle stage fails and no finish notification follows.
        commandHelper.notificationCenter.postNotification("kContentDownloadedDidStartDownloads", null)


        bundleManager.bundleWithCallback(object : BundleLoaderCallback {
            override fun call(bundle: Bundle?, fault: Fault?) {

                if (fault == null) {

                    // Runs only after a fault-free bundle load; neither the bundle nor the
                    // returned definitions list is inspected here, only the fault decides the
                    // outcome.
                    schemaManager.getObjectDefinitions(object: ObjectFaultCallback<List<ObjectDefinition>>{
                        override fun call(items: List<ObjectDefinition>?, fault: Fault?) {
                            if (fault == null) {

                                // complete
                                commandHelper.notificationCenter.postNotification("kContentDownloadedDidFinishDownloads", null)
                                callback.call(null)
                            } else {
                                callback.call(fault)
                            }
                        }
                    })

                } else {
                    callback.call(fault)
                }
            }
        })



    }

}
