/*
 * Exposes a one-shot event fired when the org logo download broadcast arrives, plus a text
 * LiveData and read-through access to the study configuration and study information. The receiver
 * is registered in init and removed in onCleared. When the notification center is absent, no
 * receiver is registered and the app is restarted instead.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.cortex.localnotifications.NotificationCenter

class WelcomeViewModel(context: Application, private val notificationCenter: NotificationCenter?, private val studyRepository: StudyRepository) : AndroidViewModel(context) {

    val message = MutableLiveData<String>()
    val loadOrgLogo = SingleLiveEvent<Unit>()

    private val orgLogoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadOrgLogo.postValue(Unit)
        }
    }

    /**
     * The elvis branch runs whenever the chain evaluates to null, which includes a null
     * notificationCenter. The observer is registered against the Application context rather than
     * the view model.
     */
    init {
        // Without a notification center the app cannot continue, so restart it
        notificationCenter?.registerObserver(context, "org_logo_download_complete", orgLogoReceiver)
                ?: AppUtils.restartFromEntrypoint(context)
    }

    fun getStudyConfiguration(): StudyConfiguration = studyRepository.getStudyConfiguration()
            ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * Passes the repository's result through unchanged, null included, unlike
     * getStudyConfiguration.
     */
    fun getStudyInformation(): ArrayList<Resource>? = studyRepository.getStudyInformation()

    override fun onCleared() {
        super.onCleared()
        notificationCenter?.removeObserver(orgLogoReceiver)
    }
}
