/*
 * Holds one-shot events that NavActivity observes to show or hide progress and to navigate, plus
 * the opening tab read from launch intents. Every method uses postValue, so callers may post from
 * any thread.
 */
package com.lorvirix.axon.flask.ui.nav

import androidx.lifecycle.ViewModel

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent

class NavViewModel : ViewModel() {
    val showProgress = SingleLiveEvent<String>()
    val hideProgress = SingleLiveEvent<Unit>()
    val navigateToLogin = SingleLiveEvent<Unit>()
    val relaunchInitialConfiguration = SingleLiveEvent<Unit>()
    var mainFragmentOpeningTab: Int? = null

    fun showProgress(message: String) {
        showProgress.postValue(message)
    }

    fun hideProgress() {
        hideProgress.postValue(Unit)
    }

    fun navigateToLogin() {
        navigateToLogin.postValue(Unit)
    }

    fun relaunchInitialConfiguration() {
        relaunchInitialConfiguration.postValue(Unit)
    }
}
