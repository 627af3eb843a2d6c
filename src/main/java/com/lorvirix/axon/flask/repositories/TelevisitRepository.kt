/*
 * Asks the televisit API on an IO coroutine whether scheduled calls exist and returns the answer
 * through LiveData; cancel() stops pending requests while the job stays usable.
 */
package com.lorvirix.axon.flask.repositories

import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class TelevisitRepository(private val teleVisitApi: TeleVisitApi) : CoroutineScope {

    private val job = Job()
    fun cancel() = coroutineContext.cancelChildren()
    /**
     * Each launch from this scope becomes a child of the shared job, which is what cancel()
     * reaches.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.IO + job

    fun checkForScheduledCallList(): MutableLiveData<Boolean> {
        val responseLiveData = MutableLiveData<Boolean>()
        launch {
            val response = teleVisitApi.getScheduledCallList() as com.lorvirix.cortex.model.FetchResponse<Boolean, *>

            val isScheduledVisit = response.data
            // A fault posts false, and any data is posted afterwards; with neither, observers
            // receive nothing.
            response.fault?.let {
                responseLiveData.postValue(false)
            }
            isScheduledVisit?.let {
                responseLiveData.postValue(it)
            }
        }
        return responseLiveData
    }
}
