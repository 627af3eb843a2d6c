/*
 * Holds a study's resources for a screen and reports failed refreshes as localized text.
 * Construction posts the cached resources, or an empty list, straight away. A refresh first
 * fetches the study, then the resources, and routes both results through one MediatorLiveData,
 * which only observes its sources while the success stream has active observers.
 */
package com.lorvirix.axon.flask.ui.resources

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString

class ResourcesViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences
) : AndroidViewModel(context) {

    /**
     * Carries the message text to show, in the user's preferred locale, not an error object.
     */
    val resourcesDownloadFailure = MutableLiveData<String>()
    private val mediator = MediatorLiveData<List<Resource>>()
    /**
     * Exposes the mediator itself, so posted values and values from added sources reach the same
     * observers.
     */
    val resourcesDownloadSuccess: MutableLiveData<List<Resource>>
        get() = mediator
    /**
     * The repository's logout stream is read on first access.
     */
    val userLoggedOut: LiveData<Unit> by lazy { userRepository.accountLogoutEvents }

    init {
        studyRepository.getStudyResources()?.let {
            resourcesDownloadSuccess.postValue(it)
        } ?: resourcesDownloadSuccess.postValue(emptyList())
    }

    fun refreshStudyResources() {
        // This study source is not removed after it emits, so later emissions from it start
        // further resource fetches.
        mediator.addSource(studyRepository.fetchStudy()) {
            // Resources are fetched only once the refreshed study comes back non-null; a fault
            // ends the refresh as a failed one.
            if (it != null && it.study != null) fetchStudyResources()
            else if (it?.fault != null) resourcesDownloadFailure.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_resources_refresh_error_text))
        }
    }

    fun fetchStudyResources() {
        val liveData = studyRepository.fetchStudyResources()
        mediator.addSource(liveData) { result ->
            result?.apply {
                if (success) {
                    resourcesDownloadSuccess.postValue(this.resources)
                } else {
                    resourcesDownloadFailure.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_resources_refresh_error_text))
                }
            }
            // Removing the source after its first emission, null or not, means each call delivers
            // exactly one result.
            mediator.removeSource(liveData)
        }
    }

    /**
     * Throws IllegalStateException when the repository holds no configuration.
     */
    fun getStudyConfiguration(): StudyConfiguration = studyRepository.getStudyConfiguration()
        ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * Refreshes the study and then its resources when the child activity started with
     * request code 26 finishes successfully.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            26 -> {
                // Any other result code, such as a cancelled activity, leaves the current list
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    refreshStudyResources()
                }
            }
        }
    }
}
