package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload

/**
 * A command for uploading an image.
 */
class UploadImageCommand(private val assetUploader: AssetUploader) {

    /**
     * The callback reports the upload result; caching the image to the facet does not call it.
     */
    fun execute(image: Bitmap, fileUpload: FileUpload, facet: Facet?, callback: ObjectFaultCallback<Boolean>?) {
        try {

            this.assetUploader.uploadImage(image, fileUpload, callback)

            // add the image to the cache as well
            facet?.apply {

                val mimeType = fileUpload.mimeType()
                // Only "png" gives PNG; every other mime type is cached as JPEG.
                val compressFormat = if (mimeType.contains("jpg") || mimeType.contains("jpeg")) {
                    Bitmap.CompressFormat.JPEG
                } else if (mimeType.contains("png")) {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }

                this.cacheImage(image, compressFormat, object: BooleanCallback {
                    override fun call(success: Boolean) {
                        // the cache result does not change the reported upload result
                    }
                })
            }


        } catch (e: Exception) {
            // Exceptions come from caching after the upload has started, and the uploader reports
            // the upload result, so they are only printed.
            e.printStackTrace()
        }
    }
}
