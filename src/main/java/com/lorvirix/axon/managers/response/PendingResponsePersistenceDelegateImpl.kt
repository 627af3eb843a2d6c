/*
 * Stores each PendingResponse as its own encrypted JSON file and reads a directory of them back.
 * persist builds a Gson object with constructJsonFrom, encrypts its text with the crypto helper
 * and writes the file. loadPersisted lists a directory and runs each file through decryption,
 * parsing and constructPendingResponseFrom, dropping any that fail. delete removes the file and
 * then asks the response to remove each of its uploaded files. The JSON keys in the companion
 * object are the on-disk format, so renaming one makes older files lose that field.
 */
package com.lorvirix.axon.managers.response

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

class PendingResponsePersistenceDelegateImpl(
    private val crypto: PendingResponseCryptoHelper
) : PendingResponsePersistenceDelegate {

    companion object {
        const val TAG = "PendingRespPersistDlg"

        const val keyTaskResponseId = "taskResponseId"
        const val keyTaskUUID = "taskUUID"
        const val keyTaskId = "taskId"
        const val keyUploadPhase = "uploadPhase"
        const val keyTaskContent = "taskContent"
        const val keyTaskFiles = "taskFiles"
        const val keyTaskFilesUploads = "taskUploads"
        const val keyTaskCompletion = "taskCompletion"
    }

    /**
     * Omits taskResponseId when null and taskContent when null or empty, but always writes
     * taskFiles and taskUploads, possibly as an empty object and an empty array.
     */
    private fun constructJsonFrom(response: PendingResponse): JsonObject {
        val json = JsonObject()

        val taskFiles = JsonObject()
        val taskUploads = JsonArray()

        response.taskResponseId?.let {
            json.addProperty(keyTaskResponseId, it.stringRepresentation())
        }
        json.addProperty(keyTaskUUID, response.taskUUID.toString())
        json.addProperty(keyUploadPhase, response.uploadPhase.toString())
        json.addProperty(keyTaskId, response.taskId.stringRepresentation())

        val taskContent = response.content?.entrySet()
        taskContent?.let {
            if (taskContent.isNotEmpty()) {
                json.add(keyTaskContent, response.content)
            }
        }

        val taskFilesHash = response.files
        taskFilesHash?.forEach {
            taskFiles.addProperty(it.key, it.value)
        }
        json.add(keyTaskFiles, taskFiles)

        val taskFilesUploads = response.fileUploads
        taskFilesUploads?.forEach {
            taskUploads.add(it.serialize())
        }
        json.add(keyTaskFilesUploads, taskUploads)

        json.addProperty(keyTaskCompletion, response.taskCompletionSucceeded)

        return json
    }

    /**
     * Missing fields fall back: uploadPhase to ResponseCreation, taskCompletion to false, and
     * taskFiles and taskUploads to empty. A missing taskUUID makes the !! below throw, and an
     * unknown uploadPhase name makes valueOf throw; both reach the catch in
     * loadPendingResponseFrom, so that file is skipped.
     */
    private fun constructPendingResponseFrom(jsonResponse: JsonObject): PendingResponse {
        val taskUUID = jsonResponse.get(keyTaskUUID)?.asString?.let { UUID.fromString(it) }
        val taskId = jsonResponse.get(keyTaskId)?.asString

        val uploadPhase = jsonResponse.get(keyUploadPhase)?.asString?.let {
            PendingResponse.UploadPhase.valueOf(
                it
            )
        } ?: PendingResponse.UploadPhase.ResponseCreation

        val responseId = jsonResponse.get(keyTaskResponseId)?.asString

        val content = jsonResponse.get(keyTaskContent)?.asJsonObject

        val completion = jsonResponse.get(keyTaskCompletion)?.asBoolean == true

        val files = jsonResponse.get(keyTaskFiles)?.asJsonObject ?: JsonObject()
        val filesHashMap = HashMap<String, String>()
        files?.let {
            it.entrySet().forEach { entry ->
                filesHashMap[entry.key] = entry.value.asString
            }
        }

        val uploads = jsonResponse.get(keyTaskFilesUploads)?.asJsonArray ?: JsonArray()
        val fileUploads = ArrayList<FileUpload>()
        uploads.forEach {
            val upload = FileUpload.deserializedFileUpload(it.asJsonObject)
            fileUploads.add(upload)
        }

        val response = PendingResponse(
            uploadPhase,
            taskUUID!!,
            ObjectId(taskId),
            responseId?.let { ObjectId(it) },
            content,
            null,
            fileUploads,
            completion
        )

        response.setFiles(filesHashMap)

        return response
    }

    /**
     * A file that cannot be read, decrypted or parsed (such as one another upload is still
     * writing) becomes null, so loadPersisted skips it.
     */
    private fun loadPendingResponseFrom(fullPath: String): PendingResponse? {
        val parser = JsonParser()
        return try {
            val file = File(fullPath)
            val encrypted = file.readBytes()
            val decrypted = crypto.decrypt(encrypted)
            val element = parser.parse(
                String(
                    decrypted
                )
            )
            val jsonResponse = element.asJsonObject

            constructPendingResponseFrom(jsonResponse)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception while loading pending response", e)
            null
        }
    }

    override fun makePathFrom(path: String, fileName: String): String {
        return super.makePathFrom(path, fileName)
    }

    override fun loadPersisted(path: String): List<PendingResponse> {
        val result = ArrayList<PendingResponse>()
        // listFiles gives null when the path is not a readable directory, which leaves the result
        // empty; files come in whatever order the file system returns.
        val files = File(path).listFiles()
        files?.forEach {
            // Subdirectories are not searched.
            if (!it.isDirectory) {
                val fileName = it.name
                val fullPath = makePathFrom(path, fileName!!)
                val pendingResponse = loadPendingResponseFrom(fullPath)
                pendingResponse?.let { r ->
                    result.add(r)
                }
            }
        }
        return result
    }

    override fun persist(response: PendingResponse, path: String): Boolean {
        return try {
            val outputFile = File(path)
            // Creates missing parent directories so that a first save into a fresh directory
            // works.
            if (null != outputFile.parentFile && !outputFile.parentFile!!.exists()) {
                outputFile.parentFile?.mkdirs()
            }
            // createNewFile just returns false for an existing file, and writeBytes then replaces
            // its whole contents, so persisting a response again overwrites its earlier state.
            outputFile.createNewFile()
            val encrypted = crypto.encrypt(constructJsonFrom(response).toString())
            outputFile.writeBytes(encrypted)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception while trying to save pending response", e)
            false
        }
    }

    override fun delete(response: PendingResponse, path: String): Boolean {
        val fileToDelete = File(path)
        // A file that is already gone counts as deleted, so repeated deletes return true.
        val deletionResult = if (fileToDelete.exists()) {
            fileToDelete.delete()
        } else {
            true
        }

        // Iterates over an array copy of the list; a failure on one upload is logged and the rest
        // are still tried, and the return value reflects only the JSON file.
        val uploads = response.fileUploads?.toTypedArray()
        uploads?.forEach {
            try {
                Log.d(TAG, "Deleting uploaded file: ${it.fileName}")
                response.removeUploadedFile(it.fileName)
                Log.d(TAG, "Uploaded file was successfully deleted: ${it.fileName}")
            } catch (e: IOException) {
                Log.e(TAG, "Couldn't remove uploaded file:", e)
            }
        }

        return deletionResult
    }

}
