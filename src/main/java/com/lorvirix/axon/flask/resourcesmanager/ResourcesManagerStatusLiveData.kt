/*
 * Helpers post either an Error wrapping the given items or the single Success object through
 * postValue, which may be called off the main thread.
 */
package com.lorvirix.axon.flask.resourcesmanager

import androidx.lifecycle.MutableLiveData

class ResourcesManagerStatusLiveData : MutableLiveData<ResourcesManagerStatus>() {
	fun postError(list: List<DownloadItem>) {
		postValue(ResourcesManagerStatus.Error(list))
	}

	fun postSuccess() {
		postValue(ResourcesManagerStatus.Success)
	}
}
