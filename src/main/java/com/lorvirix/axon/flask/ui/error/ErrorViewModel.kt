/*
 * Exposes network connectivity as LiveData and passes through the study configuration for the
 * error screens. Initializers run in declaration order: the first init block posts the current
 * connection state, then the second registers a listener that posts true or false on each change
 * until onCleared removes it.
 */
package com.lorvirix.axon.flask.ui.error

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.managers.network.NetworkConnectivityManager

class ErrorViewModel(
    private val studyRepository: StudyRepository,
    private val networkConnectivityManager: NetworkConnectivityManager
) : ViewModel() {
    private val networkAvailable = MutableLiveData<Boolean>()

    init {
        networkAvailable.postValue(networkConnectivityManager.isConnected())
    }

    private val networkConnectivityListener = object : NetworkConnectivityManager.NetworkConnectivityListener {
        override fun onConnected() {
            networkAvailable.postValue(true)
        }

        override fun onDisconnected() {
            networkAvailable.postValue(false)
        }
    }

    /**
     * Must stay below the listener property, because an init block placed before that initializer
     * would register a listener that is still null.
     */
    init {
        networkConnectivityManager.addNetworkConnectivityListener(networkConnectivityListener)
    }

    fun getNetworkAvailable(): MutableLiveData<Boolean> = networkAvailable
    fun getStudyConfiguration(): StudyConfiguration? = studyRepository.getStudyConfiguration()

    override fun onCleared() {
        super.onCleared()
        // Unregisters the listener so the manager stops posting into this ViewModel once it is
        // cleared.
        networkConnectivityManager.removeNetworkConnectivityListener(networkConnectivityListener)
    }
}
