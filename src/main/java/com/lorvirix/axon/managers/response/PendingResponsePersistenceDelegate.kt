/*
 * Contract for storing pending responses as files: load all from a directory, write one, and
 * delete one, each by path.
 */
package com.lorvirix.axon.managers.response

interface PendingResponsePersistenceDelegate {

    fun makePathFrom(path: String, fileName: String): String {
        return "$path/$fileName"
    }

    fun loadPersisted(path: String): List<PendingResponse>

    fun persist(response: PendingResponse, path: String): Boolean

    fun delete(response: PendingResponse, path: String): Boolean
}
