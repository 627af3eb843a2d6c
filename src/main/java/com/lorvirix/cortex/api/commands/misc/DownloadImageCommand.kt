/*
 * Fetches images for facets and keeps a file cache whose names end in an underscore followed by a
 * hex etag. The suspend execute first reconciles the cache entries for the facet's file name. It
 * returns the stored bitmap when the asset manager reports that it came from the cache. Otherwise
 * it deletes stale etag-suffixed files and bridges to the callback-based execute through
 * suspendCoroutine. That execute downloads the path, decodes the body into a Bitmap, saves it at
 * quality 100 under the target name and reports it, while faults and failures reach the same
 * callback.
 */
package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse
import com.lorvirix.cortex.model.contextobjects.Facet
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A command for downloading an image.
 */
class DownloadImageCommand(private val commandHelper: CommandHelper,
                           private val assetManager: AssetManager) {

    //---------------------------------------------------------------------------------------------
    // region Helper Methods
    //---------------------------------------------------------------------------------------------




    /**
     * makes the currently cached etag be the latest one in the file inventory.
     */
    private fun updateTemporaryETagInFileInventory(fileName: String) {

        // Example: images_logo_abc123 splits into images, logo and abc123.
        val components = fileName.split("_").toTypedArray()
        // A name with no underscore gives one component, so the base name below is empty and the
        // temporary name is just the suffix.
        if (components.isNotEmpty()) {

            // get the file name without the etag
            var filename = ""
            val componentList = listOf(*components)
            // Drops the last component as the etag, and the loop rejoins the rest with
            // underscores, so images_logo_abc123 gives the base images_logo.
            val nameComponents = componentList.subList(0, componentList.size - 1)
            nameComponents.forEachIndexed { index, component ->
                filename += component
                if (index < nameComponents.size - 1) {
                    filename += "_"
                }
            }
            // For that example the temporary name is images_logo-to-be-determined-, and it is
            // moved onto the final name whenever the two differ.
            val temporaryFilename = filename + "-to-be-determined-"

            if (temporaryFilename != fileName) {

                assetManager.moveFile(File(temporaryFilename), File(fileName))

            }


            // delete everything else starting with that name
            val regex = "(?!$fileName)" + filename + ".*"
            // Both names are inserted as regex text, so any special characters in them act as
            // regex syntax; the negative lookahead rejects a match where the full current file
            // name begins, keeping that file while other names starting with the base are deleted.
            assetManager.deleteAllFilesMatchingRegularExpression(regex)

        }

    }





    //---------------------------------------------------------------------------------------------
    // endregion
    //---------------------------------------------------------------------------------------------



    //---------------------------------------------------------------------------------------------
    // region Command Method
    //---------------------------------------------------------------------------------------------

    fun execute(filePath: String, fileSavePath: String?, callback: ObjectFaultCallback<Bitmap?>) {

        // Without an explicit save path, the image is stored under a file name derived from the
        // request path.
        val saveFile = fileSavePath ?: commandHelper.cortexUtils.getPathAsFileName(filePath)

        commandHelper.api.downloadFileAtPath(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(filePath)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())

                // handle faults
                if (!response.isSuccessful) {
                    // Only a fault parsed from the error body ends handling here; otherwise
                    // control falls through to the body checks.
                    response.errorBody()?.let { errorBody ->
                        commandHelper.faultHelper.consumeJsonFromResponseBody(errorBody)?.let { json ->
                            commandHelper.faultHelper.tryExtractFault(json)?.let { fault ->
                                callback.call(null, fault)
                                return
                            }
                        }
                    }
                }

                // extract image
                response.body()?.use { body ->
                    val contentType = response.raw().headers.get("Content-Type")
                    // A JSON body is treated as undecodable and falls through to the exception
                    // below; use closes the body and stream when the block exits, including on the
                    // early return.
                    if ("application/json" != contentType) {
                        body.byteStream().use { inputStream ->

                            val bitmap = BitmapFactory.decodeStream(inputStream)

                            // A null Content-Type stops here even when the bitmap decoded, because
                            // the save format is chosen from it.
                            if (bitmap != null && contentType != null) {

                                // Example: image/png selects PNG, while image/jpeg, image/jpg and
                                // any other type, such as image/webp, select JPEG.
                                val format = if (contentType.contains("jpg") || contentType.contains("jpeg")) {
                                    Bitmap.CompressFormat.JPEG
                                } else if (contentType.contains("png")) {
                                    Bitmap.CompressFormat.PNG
                                } else {
                                    Bitmap.CompressFormat.JPEG
                                }

                                assetManager.saveImage(bitmap, format, 100, saveFile, null)

                                // The bitmap is reported only after the save call has returned.
                                callback.call(bitmap, null)
                                return
                            }

                        }
                    }
                }

                // Reached when the body is missing, JSON or undecodable, when it has no
                // Content-Type, or when an unsuccessful response had no parsable fault.
                commandHelper.handleException(RuntimeException("Unable to parse bitmap from " + call.request().url), callback)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + this.javaClass.toString(), t)
                commandHelper.handleException(t, callback)
            }
        })
    }


    //---------------------------------------------------------------------------------------------
    // endregion
    //---------------------------------------------------------------------------------------------




    //---------------------------------------------------------------------------------------------
    // region Kotlin Methods
    //---------------------------------------------------------------------------------------------

    /**
     * Returns the facet's image from the cache, or downloads it when it is not cached.
     *
     * @param facet The facet to download.
     * @return FetchResponse<Bitmap, Fault>
     */
    suspend fun execute(facet: Facet): FetchResponse<Bitmap, Fault>  {

        // This name is both the cache key read below and the save path passed to the
        // callback-based execute.
        val cacheFilename = facet.getCacheFilename()

        // make the current cached etag be the latest one in the inventory
        updateTemporaryETagInFileInventory(cacheFilename)

        // Only a bitmap whose reported source is the cache returns early; any other result
        // continues to a fresh download.
        assetManager.getImageFromFile(cacheFilename)?.let { image ->
            if (image.second == DataSource.Cache) {
                return FetchResponse(image.first)
            }
        }


        // Removes files named after the facet path with an underscore and a hex suffix, clearing
        // older etag copies before the new download is saved.
        val fullMatchRegex = commandHelper.cortexUtils.getPathAsFileName(facet.path) + "_[0-9a-fA-F]+"
        assetManager.deleteAllFilesMatchingRegularExpression(fullMatchRegex)

        // A leading slash is dropped, so /images/a.png becomes images/a.png, before the
        // callback-based execute converts the path for the API.
        val path = if (facet.path.startsWith("/")) {
            facet.path.substring(1)
        } else {
            facet.path
        }

        // The coroutine stays suspended until the callback runs; the bitmap and fault are wrapped
        // together, so a fault result carries a null bitmap.
        return suspendCoroutine { continuation: Continuation<FetchResponse<Bitmap, Fault>> ->
            val callback = object : ObjectFaultCallback<Bitmap?> {
                override fun call(bitmap: Bitmap?, fault: Fault?) {
                    continuation.resume(FetchResponse(bitmap, fault))
                }
            }
            this.execute(path, cacheFilename, callback)
        }

    }


    //---------------------------------------------------------------------------------------------
    // endregion
    //---------------------------------------------------------------------------------------------


}
