/*
 * Downloads the image of the account a connection is aimed at, found by the connection's token or
 * id. It builds a route from path segments and hands it to DownloadImageCommand. The bitmap or
 * fault that comes back goes unchanged to the caller's BitmapCallbackBlock.
 */
package com.lorvirix.cortex.api.commands.connections

import android.graphics.Bitmap
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils

/**
 * Fetches connection target's photo from server
 */
class GetConnectionTargetThumbnailCommand (
        @JvmField val downloadImageCommand: DownloadImageCommand,
        @JvmField val cortexUtils: CortexUtils) {
    fun execute(tokenOrId: String, callback: BitmapCallbackBlock) {
        // Unlike the creator route, this one has an extra "account" segment after "target" before
        // the image content segments.
        val photoRoute = cortexUtils.routeFromComponents(
                "connections",
                tokenOrId,
                "target",
                "account",
                "image",
                "content")

        // hands the downloaded image on to the caller
        val downloadCallback = object : ObjectFaultCallback<Bitmap?> {
            override fun call(bitmap: Bitmap?, fault: Fault?) {
                callback.call(bitmap, fault)
            }
        }

        // The route is passed both as the download path and as the second argument, where the
        // creator thumbnail command passes null.
        downloadImageCommand.execute(
                photoRoute,
                photoRoute,
                downloadCallback)
    }
}
