/*
 * Stores, lists and removes pending responses; only persist is a suspending call.
 */
package com.lorvirix.axon.managers.response

interface PendingResponseRepository {
    fun loadPersistedPendingResponses(): List<PendingResponse>
    suspend fun persist(response: PendingResponse): Boolean
    fun delete(response: PendingResponse): Boolean
}
