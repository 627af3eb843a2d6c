/*
 * Sends file bytes as a multipart POST to a FileUpload's upload URL with a blocking OkHttp call
 * run on an IO coroutine scope. Start, progress, success and failure are announced through
 * NotificationCenter. uploadData is the suspending entry point that returns an ApiClientResponse,
 * and uploadFile wraps it as fire-and-forget. uploadImage first compresses a Bitmap and reports
 * through a callback instead of the completion notifications. All background work is launched as
 * children of the single uploaderJob.
 */
package com.lorvirix.cortex.api

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log

import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.FileUpload

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AssetUploader (
    private val sessionInfo: SessionInfo,
    private val notificationCenter: NotificationCenter,
    private val httpClient: OkHttpClient,
    private val faultHelper: FaultHelper) {

    private val uploaderJob = Job()
    /**
     * The IO dispatcher is used because the private uploadFile blocks on execute().
     */
    private val uploaderScope = CoroutineScope(Dispatchers.IO + uploaderJob)

    private fun uploadCompleted(upload: UploadOperation) {
        notificationCenter.postNotification("kMDNotificationUploadOperationEndedSuccessfully", upload)
        Log.d(TAG, "completed: ${upload.description()}")
    }

    internal fun uploadFailed(upload: UploadOperation) {
        notificationCenter.postNotification("kMDNotificationUploadOperationEndedErroneously", upload)
        Log.d(TAG, "failed: ${upload.description()}")
    }

    private fun uploadStarted(upload: UploadOperation) {
        notificationCenter.postNotification("kMDStartedUploadOperation", upload)
        Log.d(TAG, "started: ${upload.description()}")
    }


    suspend fun uploadData(data: ByteArray, fileUpload: FileUpload): ApiClientResponse<Boolean, Fault> {
        val upload = UploadOperation(fileUpload, data)
        try {
            // The response is closed at once because only its status code is read afterwards.
            val response = uploadFile(upload).also { it.close() }
            // A missing config or flag counts as disabled.
            val enableAutoRefresh = sessionInfo.config?.enableFileUploadAutoRefreshHeaders
                ?: false

            return if (response.isSuccessful) {
                uploadCompleted(upload)
                ApiClientResponse(true)
            } else if (response.code == 403 && enableAutoRefresh) {
                // Forbidden with auto refresh enabled: refresh the upload and report its outcome
                return suspendCoroutine { cont ->
                    fileUpload.refreshUpload { refreshSuccess ->
                        if (refreshSuccess) {
                            // A successful refresh returns true, but this method posts no
                            // completion notification for it. A failed refresh returns false with
                            // an HTTPFault carrying 403.
                            cont.resume(ApiClientResponse(true))
                        } else {
                            uploadFailed(upload)
                            cont.resume(ApiClientResponse(false, LocalFault.HTTPFault(response.code)))
                        }
                    }
                }
            } else {
                uploadFailed(upload)
                // Any other failing status, for example 500, returns null data with an HTTPFault
                // of that code.
                ApiClientResponse(null, LocalFault.HTTPFault(response.code))
            }
        } catch (e: IOException) {
            Log.e(TAG, ">>> onFailure " + this.javaClass + " file: " + fileUpload.fileName, e)
            // Network errors return a fault built by faultHelper and post no failure notification.
            return ApiClientResponse(null, faultHelper.createFault(e))
        }
    }


    /**
     * The ApiClientResponse from uploadData is discarded; outcomes are visible only through
     * notifications.
     */
    fun uploadFile(data: ByteArray, fileUpload: FileUpload) {
        uploaderScope.launch {
            uploadData(data, fileUpload)
        }
    }

    fun uploadImage(asset: Bitmap, fileUpload: FileUpload, callback: ObjectFaultCallback<Boolean>?) {

        uploaderScope.launch {
            val mimeType = fileUpload.mimeType()
            // Only the subtype picks the format. For example, "image/jpg" gives JPEG, while
            // "image/gif" or an unparseable type (null subtype) leaves format null.
            val type = mimeType.toMediaTypeOrNull()
            val subType = type?.subtype

            var format: Bitmap.CompressFormat? = null
            when {
                subType.equals("png", true) -> {
                    format = Bitmap.CompressFormat.PNG
                }
                subType.equals("jpg", true) -> {
                    format = Bitmap.CompressFormat.JPEG
                }
                subType.equals("jpeg", true) -> {
                    format = Bitmap.CompressFormat.JPEG
                }
            }

            val stream = ByteArrayOutputStream()
            // Short-circuits so that compress is never called without a format; quality is fixed
            // at 100.
            val didCompress = format != null && asset.compress(format, 100, stream)
            if (didCompress) {

                try {
                    // This path posts neither the completed nor the failed notification. The
                    // callback receives the success flag, plus an HTTPFault with the status code
                    // when the request failed.
                    val response = uploadFile(UploadOperation(fileUpload, stream.toByteArray())).also { it.close() }
                    val success = response.isSuccessful
                    val fault = if (!success) LocalFault.HTTPFault(response.code) else null
                    callback?.call(success, fault)
                } catch (e: IOException) {
                    Log.e(TAG, ">>> onFailure " + this.javaClass, e)
                    callback?.call(null, faultHelper.createFault(e))
                }
            } else {
                // Reached for an unsupported format or a failed compression; the callback gets
                // false with a local fault.
                callback?.call(false, LocalFault.createLocalFault("kLocalFaultCodeCantParseErrorOrFault", "Can't parse data into NSError nor MDFault objects.", null))
            }
        }
    }

    /**
     * Runs the request synchronously and leaves closing the Response to the caller. IOException
     * propagates to the callers, which catch it.
     */
    private fun uploadFile(upload: UploadOperation): Response {
        val mimeType = upload.fileUpload.mimeType()
        val type = mimeType.toMediaTypeOrNull()

        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        // A field is sent only when both its key and its value are non-blank.
        for (map in upload.fileUpload.fields) {
            val key = map["key"]
            val value = map["value"]

            if (!key.isNullOrBlank()) {
                if (!value.isNullOrBlank())
                    builder.addFormDataPart(key, value)
            }
        }

        val filename: String = upload.fileUpload.fileName

        // The file part is appended after all form fields. Its listener turns byte counts into the
        // upload's progress and notifications.
        builder.addFormDataPart("file", filename, ProgressRequestBody(upload.data, type, object : ProgressListener {
            var progress = 0f
            override fun update(bytesWritten: Long, contentLength: Long, done: Boolean): Float {
                // Percentage of bytes written; for example, 512 of 2048 bytes gives 25.0.
                progress = (bytesWritten / contentLength.toFloat()) * 100

                // The started notification fires whenever an update reports exactly zero progress,
                // not when the request is built.
                if (progress == 0f) {
                    uploadStarted(upload)
                }

                // Stored so that description() reflects the latest percentage.
                upload.progress = progress

                val bundle = Bundle()
                bundle.putString("filename", filename)
                bundle.putFloat("progress", progress)
                notificationCenter.postBundleNotification("kMDNotificationUploadOperationProgress", bundle)
                return progress
            }
        }))

        val requestBody = builder.build()
        val url = upload.fileUpload.uploadUrl

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        Log.d(TAG, "Upload url is ${request.url}")

        return  httpClient.newCall(request).execute()
    }

    /**
     * Sent as the notification payload. Equality and hash depend only on fileUpload, so operations
     * with different data for the same FileUpload compare equal.
     */
    class UploadOperation(
        var fileUpload: FileUpload,
        var data: ByteArray)
    : Serializable {
        var progress: Float = 0f

        fun description(): String {
            // For example, progress 25.0, file "a.png" and name "avatar" give "%25.0 a.png
            // avatar".
            return "%" + progress + " " + fileUpload.fileName + " " + fileUpload.name
        }

        override fun equals(other: Any?): Boolean {
            if (other !is UploadOperation)
                return false
            return fileUpload.equals(other.fileUpload)
        }

        override fun hashCode(): Int {
            return fileUpload.hashCode()
        }
    }

    companion object {
        const val TAG = "AssetUploader"

    }
}
