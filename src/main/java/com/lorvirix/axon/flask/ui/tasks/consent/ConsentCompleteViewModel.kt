/*
 * Loads the signed consent for a task, renames its file on disk to a fixed name and publishes it
 * to observers as a Consent. loadTaskConsentDocument attaches the repository's LiveData to a
 * mediator, handles the first response, then detaches it. onConsentDocumentLoaded formats the sign
 * date in the user's preferred locale, stores the result in completedConsent, then posts it. A
 * fault in the response posts only its message to loadConsentFailure.
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.File
import java.text.DateFormat
import org.researchstack.backbone.utils.LocaleUtils

class ConsentCompleteViewModel(private val context: Application,
                               private val studyRepository: StudyRepository,
                               private val tasksRepository: TasksRepository) : AndroidViewModel(context), LifecycleObserver {

    private companion object {
        const val TAG = "ConsentCompleteViewModel"
    }

    var completedConsent: Consent? = null

    /**
     * loadConsentSuccess returns this mediator, so sources added here feed the same LiveData that
     * observers of loadConsentSuccess watch.
     */
    private val mediator = MediatorLiveData<Consent>()
    val loadConsentSuccess: MutableLiveData<Consent>
        get() = mediator
    val loadConsentFailure = MutableLiveData<String>()

    fun loadTaskConsentDocument(taskId: ObjectId) {
        val liveData: LiveData<TasksRepository.GetConsentDocumentResponse> = tasksRepository.fetchConsentDocument(taskId)
        mediator.addSource(liveData, object: Observer<TasksRepository.GetConsentDocumentResponse> {
            override fun onChanged(response: TasksRepository.GetConsentDocumentResponse?) {
                response?.let {
                    it.signedConsent?.let { signedConsent ->
                        onConsentDocumentLoaded(signedConsent)
                    }
                }

                response?.fault?.let {
                    loadConsentFailure.postValue(it.message)
                }

                // The source is removed after the first response, so later emissions for the same
                // task are ignored; a response carrying both a consent and a fault posts to both
                // LiveData fields.
                mediator.removeSource(liveData)
            }
        })
    }

    private fun onConsentDocumentLoaded(signedConsent: SignedConsentInfo): Unit {
        val originalFilePath: String = signedConsent.uri.toString()
        // Trailing empty segments are dropped, as with Java's String.split
        val fileSegments: Array<String> = originalFilePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val signedDateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
                LocaleUtils.getLocaleFromString(LocaleUtils.getPreferredLocale(context)))

        // A missing sign date is shown as "--" instead of a formatted date.
        val formattedSignDate = if(signedConsent.signedDate != null) {
            signedDateFormat.format(signedConsent.signedDate)
        }
        else {
            "--"
        }

        val originalFile = File(originalFilePath)
        // For "/a/b/x.pdf" the last segment "x.pdf" is cut off, leaving "/a/b/", and the fixed
        // name "Signed Consent.pdf" is appended after another slash.
        val newFilePath: String = originalFilePath.substring(0, (originalFilePath.length - fileSegments[fileSegments.size - 1].length)) + "/" + "Signed Consent.pdf"
        val newFile = File(newFilePath)
        // File.renameTo reports failure by returning false rather than throwing, so the result
        // must be checked.
        val success: Boolean = originalFile.renameTo(newFile)

        if (!success) {
            MDLog.e(TAG, "Error trying to rename consent file to: " + newFile)
        }

        // Uses the new path only when the rename succeeded; otherwise keeps the original path.
        this.completedConsent = Consent("Signed Consent",
                Uri.parse(if (success) newFilePath else originalFilePath), formattedSignDate)

        this.loadConsentSuccess.postValue(completedConsent)
    }

    fun getStudyConfiguration(): StudyConfiguration {
        // Throws IllegalStateException when the repository has no study configuration.
        return studyRepository.getStudyConfiguration() ?: throw IllegalStateException("studyConfiguration cannot be null.")
    }

}
