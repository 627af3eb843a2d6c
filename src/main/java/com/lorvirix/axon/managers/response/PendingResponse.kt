/*
 * Holds one task response waiting to be uploaded: its task identity, its JSON content, its
 * attached files keyed by name, and its UploadPhase. setFiles adds the files' sizes to
 * totalBytesToUpload and starts each file's uploaded count at zero. setUploadProgressForFile then
 * records a byte count per file, and uploadCompletion divides the sum of those counts by the
 * total. Equality and hashing use fileName, which is built from taskId and taskUUID.
 */
package com.lorvirix.axon.managers.response

import com.google.gson.JsonObject
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.primitives.ObjectId

import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Represents a response sent locally ready to be uploaded to CORTEX.
 *
 * @param uploadPhase the current phase this upload is in
 * @param taskUUID the UUID of the [com.lorvirix.axon.model.task.TaskNode] this instance is representing
 * @param taskId the ObjectId of the [com.lorvirix.cortex.model.contextobjects.study.Task] this instance is representing
 * @param content the [JsonObject] holding the user responses for the [TaskNode] this instance is representing
 */
class PendingResponse(var uploadPhase: UploadPhase,
                      val taskUUID: UUID,
                      val taskId: ObjectId,
                      var taskResponseId: ObjectId?,
                      var content: JsonObject?,
                      filePathByFileName: Map<String, String>?,
                      fileUploads: MutableList<FileUpload>?,
                      var taskCompletionSucceeded: Boolean) {

    /**
     * Nothing here enforces the order of these phases; setPhase and the public setter accept any
     * value.
     */
    enum class UploadPhase {
        ResponseCreation,
        FileUploads,
        MarkComplete,
        Completed
    }

    /**
     * Maps each file name to the path of that file on disk.
     */
    var files: MutableMap<String, String>? = null
        private set

    /**
     * Sizes add to the running total instead of replacing it. A file that does not exist adds 0.
     * For example, files of 1000 and 3000 bytes give a total of 4000.
     */
    fun setFiles(files: Map<String, String>) {
        this.files = files.toMutableMap()

        for ((key, value) in this.files!!) {
            val file = File(value)
            totalBytesToUpload += file.length().toFloat()
            uploadedBytesByFile[key] = 0f
        }
    }

    var fileUploads: MutableList<FileUpload>? = fileUploads
        private set

    fun setFileUploads(uploads: MutableList<FileUpload>) {
        fileUploads = uploads
    }

    fun setPhase(phase: UploadPhase) {
        uploadPhase = phase
    }

    var totalBytesToUpload = 0f
    private val uploadedBytesByFile: MutableMap<String, Float> = LinkedHashMap()

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        return if (other !is PendingResponse) {
            false
        } else fileName.equals(other.fileName, ignoreCase = true)
    }

    /**
     * Returns null when there are no files, when the name is not known, or when reading fails.
     */
    fun getFile(axonUtils: AxonUtils2, fileName: String?): ByteArray? {
        var fileBytes: ByteArray? = null
        try {
            if (null != files) {
                val filePath: String? = files!![fileName]
                if (null != filePath) {
                    fileBytes = axonUtils.byteArrayFromFile(File(filePath))
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return fileBytes
    }

    /**
     * For example, task id "abc" gives "abc_" followed by the UUID.
     */
    val fileName: String
        get() = taskId.stringRepresentation() + FILE_NAME_SEPARATOR + taskUUID.toString()

    fun hasFileUploadWithFileName(fileName: String): Boolean {
        return if (null != files) {
            // Matches against the file names used as keys, not the stored file paths.
            files!!.containsKey(fileName)
        } else {
            false
        }
    }

    fun hasPendingFileUploads(): Boolean {
        return if (null != fileUploads) {
            fileUploads!!.size > 0
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return fileName.hashCode()
    }

    /**
     * The file's progress entry is kept, and totalBytesToUpload is not reduced, so the file still
     * counts fully in uploadCompletion.
     */
    @Synchronized
    fun removeUploadedFile(fileName: String) {
        if (null != files) {
            val uploadedFilePath = files!![fileName]
            if (null != uploadedFilePath) {
                File(uploadedFilePath).delete()
            }
        }
        files?.remove(fileName)
        if (null != fileUploads) {
            // This match ignores case, while the removal from files above is case-sensitive.
            fileUploads!!.removeAll { `object`: FileUpload -> `object`.fileName.equals(fileName, ignoreCase = true) }
        }
    }

    @Synchronized
    fun setUploadProgressForFile(fileName: String, progress: Float) {
        // Despite its name, progress is summed as bytes: 1000 of a 4000 total gives a completion
        // of 0.25.
        uploadedBytesByFile[fileName] = progress
    }

    override fun toString(): String {
        return "\n fileName:" + fileName +
                "\n taskResponse: " + (if (null != taskResponseId) taskResponseId!!.stringRepresentation() else "none yet") +
                "\n taskUUID: " + taskUUID.toString() +
                "\n taskId: " + taskId.stringRepresentation() +
                "\n hasContent: " + (if (null != content) "true" else "false") +
                "\n Files:" + (if (null != files) files!!.size else "null") +
                "\n uploads: " + (if (null != fileUploads) fileUploads!!.size else "null") +
                "\n upload completion: " + uploadCompletion() +
                "\n"
    }

    private val uploadedBytes: Float
        get() {
            var uploadedBytes = 0f
            // Uses the same lock as the synchronized methods, so the sum does not run while an
            // entry is being changed.
            synchronized(this) {
                for (uploadedBytesForFile in uploadedBytesByFile.values) {
                    uploadedBytes += uploadedBytesForFile
                }
            }
            return uploadedBytes
        }

    fun uploadCompletion(): Float {
        // Returns 0 instead of dividing when the total is zero. The result is not capped at 1.
        return if (totalBytesToUpload <= 0f || uploadedBytes <= 0) 0f else uploadedBytes / totalBytesToUpload
    }

    companion object {
        @Deprecated("")
        const val FILE_NAME_SEPARATOR = "_"
    }

    /**
     * This must stay after the property initializers above. If it ran earlier, setFiles would use
     * the map before it exists, and the total would later be reset to 0.
     */
    init {
        if (null != filePathByFileName) {
            setFiles(filePathByFileName)
        }
    }

}
