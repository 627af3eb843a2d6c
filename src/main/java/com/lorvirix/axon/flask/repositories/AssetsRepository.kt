/*
 * Runs an asset download on the IO dispatcher and reports its outcome through LiveData.
 * fetchAssets returns a fresh LiveData per call and posts DOWNLOADING. It then launches a
 * coroutine that posts DONE or FAILED based on the downloader's response, and cancel stops those
 * coroutines.
 */
package com.lorvirix.axon.flask.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MDAxon
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class AssetsRepository(private val axon: MDAxon) : CoroutineScope {

    private val job: CompletableJob = Job()
    /**
     * Every launch becomes a child of job, which is how cancel reaches it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Only the children are cancelled, so job stays active and later fetchAssets calls can still
     * launch.
     */
    fun cancel() = coroutineContext.cancelChildren()

    enum class AssetDownloadStatus {
        DOWNLOADING,
        DONE,
        FAILED
    }

    fun fetchAssets(): LiveData<AssetDownloadStatus> {
        val data = MutableLiveData<AssetDownloadStatus>()
        data.postValue(AssetDownloadStatus.DOWNLOADING)
        launch {

            val assetDownloader = axon.getAssetDownloader()
            val response = assetDownloader.download()
            // Failed when the response has a fault or any entry carries a non-null second value
            val fault = response.fault
                    ?: response.data?.firstOrNull { it.second != null }

            when (fault) {
                null -> data.postValue(AssetDownloadStatus.DONE)
                else -> data.postValue(AssetDownloadStatus.FAILED)
            }
        }
        return data
    }

}
