/*
 * Holds the main screen's state and signals it to observers through one-shot SingleLiveEvent
 * channels. The init block flags server settings that are still unset, and the methods post
 * warnings for disabled notifications or a missing study configuration, request a tab refresh, or
 * relaunch the ongoing call screen. Logout events come straight from the user repository.
 */
package com.lorvirix.axon.flask.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.televisit.TelevisitNotificationManager
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallActivity

class MainViewModel(private val context: Application,
                    private val studyRepository: StudyRepository,
                    private val userRepository: UserRepository,
                    private val televisitNotificationManager: TelevisitNotificationManager)
    : AndroidViewModel(context) {

    /**
     * Each event carries Unit, so only its arrival matters, and postValue lets it be raised from
     * any thread.
     */
    val configError = SingleLiveEvent<Unit>()
    val studyConfigurationError = SingleLiveEvent<Unit>()
    val notificationWarning = SingleLiveEvent<Unit>()
    val refreshTabs = SingleLiveEvent<Unit>()
    /**
     * Lazy, so the repository's logout stream is fetched only when first read.
     */
    val userLoggedOut: LiveData<Unit> by lazy { userRepository.accountLogoutEvents }

    init {
        // Report a configuration error while the server settings still hold placeholder values
        if (context.getString(R.string.lorvirix_base_url).contains("REPLACE") || context.getString(R.string.lorvirix_client_key).contains("REPLACE")) {
            configError.postValue(Unit)
        }
    }

    fun checkIfNotificationIsDisabled() {
        // Posts the warning when the manager's check returns false.
        if (!televisitNotificationManager.checkIfNotificationIsDisabled()) {
            notificationWarning.postValue(Unit)
        }
    }

    fun getStudyConfiguration(): StudyConfiguration {
        // The error event is posted before the throw, so observers still hear of it while the
        // caller gets the exception.
        if (studyRepository.getStudyConfiguration() == null) {
            studyConfigurationError.postValue(Unit)
            throw IllegalAccessException("studyConfiguration cannot be null.")
        } else {
            return studyRepository.getStudyConfiguration()!!
        }
    }

    fun isUserLoggedIn() = userRepository.isUserLoggedIn()

    fun refreshTabs() {
        refreshTabs.postValue(Unit)
    }

    fun restartOngoingCallActivity() {
        context.startActivity(OngoingCallActivity.createIntent(context))
    }
}
