/*
 * Turns two notification-center broadcasts, signalling that the study logo and the consent file
 * have finished downloading, into one-shot LiveData events that a screen can observe. Both
 * receivers are registered when the view model is built and removed in onCleared, so they live
 * exactly as long as the view model. The study configuration is read straight from the repository
 * and must already exist.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.lifecycle.AndroidViewModel

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.cortex.localnotifications.NotificationCenter

class WelcomeIntroViewModel(context: Application, private val studyRepository: StudyRepository, private val notificationCenter: NotificationCenter) : AndroidViewModel(context) {

    val studyLogoDownloaded = SingleLiveEvent<Unit>()
    val consentFileDownloaded = SingleLiveEvent<Unit>()

    /**
     * Only the broadcast's arrival matters: the intent is ignored and the event carries no
     * payload.
     */
    private val logoDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            studyLogoDownloaded.postValue(Unit)
        }
    }

    private val consentFileReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            consentFileDownloaded.postValue(Unit)
        }
    }

    init {
        notificationCenter.registerObserver(this, "study_logo_download_complete", logoDownloadReceiver)
        notificationCenter.registerObserver(this, "consent_file_download_complete", consentFileReceiver)
    }

    /**
     * Throws instead of returning null, so callers need no null check but must only call this once
     * a configuration has been stored.
     */
    fun getStudyConfiguration(): StudyConfiguration = studyRepository.getStudyConfiguration()
            ?: throw IllegalStateException("studyConfiguration cannot be null.")

    override fun onCleared() {
        super.onCleared()
        notificationCenter.removeObserver(logoDownloadReceiver)
        notificationCenter.removeObserver(consentFileReceiver)
    }
}
