/*
 * Backs the profile screen by exposing the current account, the app version and formatted phone
 * numbers, and by running leave-study, logout and thumbnail-upload requests. Each request gets a
 * LiveData from a repository and attaches it to a private MediatorLiveData. That source is
 * detached after its first emission. A non-null response becomes a one-shot success event or a
 * localized fault event. A successful result from the language-selection screen triggers a string
 * refresh and applies the stored locale through MDAxon.
 */
package com.lorvirix.axon.flask.ui.profile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import java.io.File

class ProfileViewModel(
        private val context: Application,
        private val studyRepository: StudyRepository,
        private val userRepository: UserRepository,
        private val phoneNumberUtil: PhoneNumberUtil,
        private val preferences: PatientAppPreferences,
        private val localizationHelper: LocalizationHelper,
        private val axon: MDAxon) : AndroidViewModel(context) {

    private companion object {
        const val TAG = "ProfileViewModel"
    }

    val leaveStudySuccess = SingleLiveEvent<Unit>()
    val leaveStudyFailure = SingleLiveEvent<Fault>()

    val logoutSuccess = SingleLiveEvent<Unit>()
    val logoutFailure = SingleLiveEvent<Fault>()

    val thumbnailUploadSuccess = SingleLiveEvent<Unit>()
    val thumbnailUploadFailure = SingleLiveEvent<Fault>()

    val refreshStrings = SingleLiveEvent<Boolean>()

    val userLoggedOut: LiveData<Unit> by lazy { userRepository.accountLogoutEvents }

    private val mediator = MediatorLiveData<Account>()

    /**
     * Typed as MutableLiveData but backed by the mediator, so observing profile is what keeps the
     * request sources below delivering.
     */
    val profile: MutableLiveData<Account>
        get() = mediator

    val studyConfiguration: StudyConfiguration
        get() = studyRepository.getStudyConfiguration() ?: error("studyConfiguration cannot be null.")

    init {
        // postValue lets the account reach observers on the main thread even if construction
        // happens elsewhere.
        profile.postValue(userRepository.currentUser)
    }

    private fun postFaultTo(liveEvent: SingleLiveEvent<Fault>, fault: Fault?) {
        // Translates the fault into the stored preferred locale before posting it.
        liveEvent.postValue(
                localizationHelper
                        .localizeFault(fault, preferences.preferredLocale)
        )
    }

    fun formatPhoneNumber(phoneNumber: String): String {
        var formattedPhoneNumber = phoneNumber
        try {
            // The device's default country is used as the region for numbers without an
            // international prefix; if parsing fails, the input is returned unchanged.
            formattedPhoneNumber = phoneNumberUtil.format(phoneNumberUtil.parse(formattedPhoneNumber, java.util.Locale.getDefault().country), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (ignored: NumberParseException) {
        }
        return formattedPhoneNumber
    }

    fun getAppVersion(): String {
        var appVersion = ""
        try {
            // An empty string is returned if the package lookup fails.
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            MDLog.e(TAG, "NNF: $e")
        }
        return appVersion
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 26 is the request code of the language selection screen
        if (requestCode == 26 && Activity.RESULT_OK == resultCode) {
            // The string refresh is posted before the new locale is applied; any other request
            // code or result is ignored.
            refreshStrings.postValue(true)
            processPreferredLanguage()
        }
    }

    fun leaveStudy() {
        val result = studyRepository.leaveStudy()
        // MediatorLiveData only observes its sources while it has an active observer, so without
        // one on profile this response is never handled.
        mediator.addSource(result) { response ->
            response?.let { result ->
                if (result.success) {
                    leaveStudySuccess.postValue(Unit)
                } else {
                    postFaultTo(leaveStudyFailure, result.fault)
                }
            }
            // Removed after the first callback, even a null one, so later emissions are ignored
            // and each call adds a fresh source.
            mediator.removeSource(result)
        }
    }

    fun logout() {
        val result = userRepository.logout()
        mediator.addSource(result) { response ->
            response?.let { r ->
                if (r.success) {
                    logoutSuccess.postValue(Unit)
                } else {
                    postFaultTo(logoutFailure, r.fault)
                }
            }
            // Same one-shot removal as in leaveStudy.
            mediator.removeSource(result)
        }
    }

    fun processPreferredLanguage() {
        // Does nothing when no preferred locale is stored.
        preferences.preferredLocale?.let {
            axon?.setPreferredLocale(context, it)
        }
    }

    fun uploadNewThumbnail(image: File) {
        val result = userRepository.uploadNewThumbnail(image)
        mediator.addSource(result) { response ->
            response?.let { resp ->
                if (resp.success) {
                    thumbnailUploadSuccess.postValue(Unit)
                } else {
                    postFaultTo(thumbnailUploadFailure, resp.fault)
                }
            }
            // Same one-shot removal as in leaveStudy.
            mediator.removeSource(result)
        }
    }
}
