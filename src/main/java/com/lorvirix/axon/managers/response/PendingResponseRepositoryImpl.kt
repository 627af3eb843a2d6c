/*
 * Places pending-response files under the current user's output directory, or under an anonymous
 * directory when there is none. Each operation goes to the persistence delegate with a path built
 * from that directory and the response's fileName.
 */
package com.lorvirix.axon.managers.response

import android.util.Log
import com.lorvirix.axon.AxonSessionInfo
import java.io.File

class PendingResponseRepositoryImpl(
    private val persistenceDelegate: PendingResponsePersistenceDelegate,
    private val sessionInfo: AxonSessionInfo
) : PendingResponseRepository {

    companion object {
        const val TAG = "PendingResponse"
    }

    private fun ensurePathExistsOrThrow(path: String) {
        val file = getNewFileFrom(path)

        if (!file.exists()) {
            // mkdir creates only the last segment, so generalOutputDirectory must already exist or
            // this throws.
            val created = file.mkdir()
            if (!created) {
                throw RuntimeException("Unable to create directory at ${file.path}")
            }
        }
    }

    private fun getNewFileFrom(pendingResponsesPath: String) = File(pendingResponsesPath)

    private fun getFileName(response: PendingResponse): String {
        return response.fileName
    }

    fun getFullPathFrom(response: PendingResponse): String {
        // For a directory /out and a file name r1 this yields /out/r1.
        return persistenceDelegate.makePathFrom(
            pendingResponsesPath,
            getFileName(response)
        )
    }

    private fun getPendingResponsePathForNonUser(): String {
        val path = "${sessionInfo.generalOutputDirectory}/anonymous_pending_responses"
        ensurePathExistsOrThrow(path)
        return path
    }

    /**
     * Recomputed on every access, so a change of user between calls moves later loads and saves to
     * the other directory.
     */
    val pendingResponsesPath: String
        get() {
            return sessionInfo.outputDirectoryForCurrentUser ?: getPendingResponsePathForNonUser()
        }

    override fun loadPersistedPendingResponses(): List<PendingResponse> {
        return persistenceDelegate.loadPersisted(pendingResponsesPath)
    }

     override suspend fun persist(response: PendingResponse): Boolean {
        val fullPath = getFullPathFrom(response)
        val result = persistenceDelegate.persist(response = response, path = fullPath)
        // Failure is logged and returned, not thrown.
        if (!result) {
            Log.d(TAG, "Warning: unable to persist PendingResponse.")
        }
         return result
    }

    override fun delete(response: PendingResponse): Boolean {
        return persistenceDelegate.delete(response, getFullPathFrom(response))
    }

}
