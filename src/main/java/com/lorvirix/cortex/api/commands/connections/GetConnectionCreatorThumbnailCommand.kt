/*
 * Downloads the image of the account that created a connection, found by the connection's token or
 * id. It builds a route from fixed path segments around that value and hands it to
 * DownloadImageCommand. The bitmap or fault that comes back goes unchanged to the caller's
 * BitmapCallbackBlock.
 */
package com.lorvirix.cortex.api.commands.connections

import android.graphics.Bitmap
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils

/**
 * Fetches connection creator's photo from server
 */
class GetConnectionCreatorThumbnailCommand (
        @JvmField val downloadImageCommand: DownloadImageCommand,
        @JvmField val cortexUtils: CortexUtils) {
    fun execute(tokenOrId: String, callback: BitmapCallbackBlock) {
        // The segments are passed in this order, with tokenOrId second, so the same route works
        // whether a token or an id is given.
        val photoRoute = cortexUtils.routeFromComponents(
                "connections",
                tokenOrId,
                "creator",
                "image",
                "content")

        // hands the downloaded image on to the caller
        val downloadCallback = object : ObjectFaultCallback<Bitmap?> {
            override fun call(bitmap: Bitmap?, fault: Fault?) {
                callback.call(bitmap, fault)
            }
        }

        // The second argument is null here, whereas the target thumbnail command passes the route
        // itself in that position.
        downloadImageCommand.execute(
                photoRoute,
                null,
                downloadCallback)
    }
}
