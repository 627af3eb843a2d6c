package com.lorvirix.axon.managers.assets

import com.lorvirix.axon.model.AxonResponse
import com.lorvirix.cortex.model.Fault

interface AssetDownloader {
    /**
     * The result pairs each String with the Fault reported for it (null when it succeeded).
     */
    suspend fun download(): AxonResponse<List<Pair<String, Fault?>>>
}
