/*
 * Loads the user's signed consent documents from the study repository, renames each file to a
 * localized PDF name and publishes them as Consent items with a locale-formatted signing date.
 * Construction starts the load: the repository LiveData is attached to a mediator for one
 * emission, documents go through onDocumentsLoaded and a fault goes to loadDocumentsFailure. The
 * loading event is posted true at the start and false once documents or a fault arrive.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.model.study.SignedConsentInfo
import org.researchstack.backbone.utils.LocaleUtils
import java.io.File
import java.text.DateFormat

class SignedConsentViewModel constructor(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences
) : AndroidViewModel(context) {

    /**
     * Observes the repository source during a load and receives the finished Consent list from
     * onDocumentsLoaded; loadDocumentsSuccess returns this same object.
     */
    private val mediator: MediatorLiveData<List<Consent>> = MediatorLiveData()
    val loading: SingleLiveEvent<Boolean> = SingleLiveEvent()
    val loadDocumentsFailure: SingleLiveEvent<String> = SingleLiveEvent()
    val loadDocumentsSuccess: MutableLiveData<List<Consent>>
        get() = mediator
    /**
     * Taken from the repository only on first access, not when the view model is built.
     */
    val userLoggedOut: LiveData<Unit> by lazy { userRepository.accountLogoutEvents }

    init {
        loadSignedConsentDocuments()
    }

    fun loadSignedConsentDocuments() {
        loading.postValue(true)
        val signedConsentLiveData = studyRepository.fetchConsentDocuments()
        mediator.addSource(signedConsentLiveData) {
            it?.let {
                it.documents?.let { documents ->
                    onDocumentsLoaded(documents)
                }
            }
            it?.fault?.let { fault ->
                loading.postValue(false)
                loadDocumentsFailure.postValue(fault.message)
            }
            // Detaching after the first emission means each call reacts to one result only; a
            // later call fetches a fresh source and attaches it anew.
            mediator.removeSource(signedConsentLiveData)
        }
    }

    /**
     * Throws IllegalStateException instead of returning null when the repository has no
     * configuration.
     */
    fun getStudyConfiguration(): StudyConfiguration =
        studyRepository.getStudyConfiguration() ?: throw IllegalStateException("studyConfiguration cannot be null.")

    internal fun onDocumentsLoaded(documents: List<SignedConsentInfo>) {
        val consentFiles = mutableListOf<Consent>()
        var filePath: String
        var date: String
        var pathElements: Array<String>
        var newFileName: String
        var name: String
        var counter = 1

        documents.forEach {
            filePath = it.uri.toString()
            pathElements = filePath.split("/".toRegex()).dropLastWhile { p -> p.isEmpty() }.toTypedArray()
            val format = this.context.getString(R.string.date_format_mmm_d_yyyy)
            // Dates use the MEDIUM style in the app's preferred locale; a missing signedDate is
            // shown as "--".
            val dateFormat = DateFormat.getDateInstance(
                DateFormat.MEDIUM,
                LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(this.context))
            )
            date = if (it.signedDate != null) dateFormat.format(it.signedDate) else "--"

            val fileName = File(filePath)
            // number the files only when there is more than one document
            val secondaryText: String = if (documents.size > 1) " ($counter)" else ""
            // With three documents the counter gives the suffixes " (1)", " (2)" and " (3)"; a
            // single document gets an empty suffix, so its name is the plain localized string.
            name = this.context.getLocalizedString(
                preferences.preferredLocale, R.string.signed_consent_file_name,
                secondaryText
            )
            newFileName = "$name.pdf"
            // Cuts off the last path segment, the old file name, and appends the new name, so the
            // renamed file stays in the same directory.
            val newFilePath = filePath.substring(0, filePath.length - pathElements[pathElements.size - 1].length) +
                "/" + newFileName
            // If renameTo returns false, the Consent keeps the unchanged original path, so every
            // document still yields one entry.
            if (fileName.renameTo(File(newFilePath))) {
                consentFiles.add(Consent(name, Uri.parse(newFilePath), date))
            } else {
                consentFiles.add(Consent(name, Uri.parse(filePath), date))
            }
            counter++
        }
        loading.postValue(false)
        mediator.postValue(consentFiles)
    }
}
