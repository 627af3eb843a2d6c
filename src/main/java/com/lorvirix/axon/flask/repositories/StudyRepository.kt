/*
 * Turns callback-based calls on MDAxon and ResourcesManager into LiveData results for the study
 * flow. Each fetch method creates its own LiveData, starts the call, and posts the wrapped result
 * or fault from the callback. fetchStudy must run first: it stores the study, copies its name,
 * invite and televisit flags into preferences, and starts resource processing. fetchStudyResources
 * and getStudyPreferredLocale throw until that has happened. reset clears the stored study, the
 * resources manager and all preferences.
 */
package com.lorvirix.axon.flask.repositories

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.resourcesmanager.DownloadItem
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault

class StudyRepository(
    private val resourcesManager: ResourcesManager,
    private val axon: MDAxon,
    private val preferences: PatientAppPreferences) {

    companion object {
        const val TAG = "StudyRepository"
    }

    /**
     * Set by fetchStudy and cleared by reset. fetchStudyResources and getStudyPreferredLocale
     * throw until it is set.
     */
    private var study: Study? = null

    fun fetchStudy(): LiveData<GetStudyResponse> {
        Log.d(TAG, "Fetching study info")

        val studyResponse = MutableLiveData<GetStudyResponse>()
        axon.downloadStudyInformation(object : ObjectOrFaultCallback<Study> {
            override fun onObject(studyInfo: Study?) {
                MDLog.d(TAG, "Study info downloaded ... processing")
                // When the callback delivers null, nothing is posted, so observers of this
                // LiveData receive no value at all.
                if (studyInfo != null) {
                    this@StudyRepository.study = studyInfo
                    preferences.currentStudyName = studyInfo.name
                    preferences.studyRequiresInvite = studyInfo.requiresInvite()
                    preferences.isTelevisitEnabled = studyInfo.televisitSupport()
                    // This listener only logs, so the GetStudyResponse posted below carries no
                    // information about resource downloads.
                    resourcesManager.processResources(studyInfo, object : ResourcesManager.ResourcesDownloadListener {
                        override fun onResourceDownloadFault(failedDownloads: MutableList<DownloadItem>?) {
                            MDLog.i(TAG, "AxonService DownloadItem notify fail!")
                        }
                        override fun onResourceDownloadSuccess() {
                            MDLog.i(TAG, "AxonService DownloadItem notify success!")
                        }
                    })
                    studyResponse.postValue(GetStudyResponse(studyInfo))
                } else {
                    MDLog.i(TAG, "studyInfo is empty!")
                }
            }

            // Faults are posted as they come; unlike a null study, a fault always produces a
            // value.
            override fun onFault(fault: Fault) {
                studyResponse.postValue(GetStudyResponse(fault))
            }
        }

        )
        return studyResponse
    }

    fun fetchStudyResources(): LiveData<GetResourcesResponse> {
        val response = MutableLiveData<GetResourcesResponse>()
        // A local copy is needed because the mutable property cannot be smart-cast; the captured
        // non-null study is used even if reset clears the field afterwards.
        val study = study
                ?: throw IllegalStateException("Study object was not set, please fetch study info first")
        resourcesManager.processResources(study, object : ResourcesManager.ResourcesDownloadListener {
            override fun onResourceDownloadFault(failedDownloads: MutableList<DownloadItem>?) {
                // The failed download list is discarded; the response reports only false with no
                // resources.
                response.postValue(GetResourcesResponse(false, null))
            }

            override fun onResourceDownloadSuccess() {
                // studyResources is read when success is signalled, after processing has run.
                response.postValue(GetResourcesResponse(true, resourcesManager.studyResources))
            }
        })

        return response
    }

    fun fetchConsentDocuments(): LiveData<GetConsentDocumentsResponse> {
        val data = MutableLiveData<GetConsentDocumentsResponse>()

        axon.getConsentDocumentsForCurrentStudy(object : ObjectsListOrFaultCallback<SignedConsentInfo> {
            // hasMore is not read; each delivered list is posted as it arrives.
            override fun onResult(list: List<SignedConsentInfo>, hasMore: Boolean) {
                data.postValue(GetConsentDocumentsResponse(list))
            }

            override fun onFault(fault: Fault, hasMore: Boolean) {
                data.postValue(GetConsentDocumentsResponse(fault))
            }
        })

        return data
    }

    /**
     * One LiveData per call: success posts true, and a fault posts false together with the fault.
     */
    fun leaveStudy(): LiveData<LeaveStudyResponse> {
        val data = MutableLiveData<LeaveStudyResponse>()
        axon.leaveStudy(object : SuccessOrFaultCallback {
            override fun onSuccess() {
                data.postValue(LeaveStudyResponse(true))
            }

            override fun onFault(fault: Fault) {
                data.postValue(LeaveStudyResponse(false, fault))
            }
        })
        return data
    }

    /**
     * Returns what resourcesManager currently holds without starting any download;
     * fetchStudyResources is the path that triggers processing.
     */
    fun getStudyResources(): List<Resource>? {
        return resourcesManager.studyResources
    }

    fun getStudyConfiguration(): StudyConfiguration? {
        return resourcesManager.studyConfiguration
    }

    fun getStudyInformation(): ArrayList<Resource>? {
        return resourcesManager.studyInformation
    }

    /**
     * After reset, fetchStudy must be called again before fetchStudyResources or
     * getStudyPreferredLocale, since both throw on a null study.
     */
    fun reset() {
        study = null
        resourcesManager.reset()
        preferences.clearAll()
    }

    fun verifyInvitationPin(email: String, accessCode: String): LiveData<StudyResponse<Boolean>> {
        Log.d(TAG, "Fetching study info")
        val data = MutableLiveData<StudyResponse<Boolean>>()
        // Success always posts true; no path posts false, because a failure posts only the fault.
        axon.verifyInvitationPin(email, accessCode, object : SuccessOrFaultCallback {
            override fun onSuccess() {
                data.postValue(StudyResponse(true))
            }

            override fun onFault(fault: Fault) {
                data.postValue(StudyResponse(fault))
            }
        })
        return data
    }

    /**
     * A set study with null supportedLocales yields an empty list, a null study throws, and
     * otherwise the study's own list is returned.
     */
    fun getStudyPreferredLocale(): List<String> = study?.supportedLocales
            ?: if (study != null) {
                emptyList()
            } else {
                throw IllegalStateException("Study object was not set, please fetch study info first")
            }

    fun requiresInvite(): LiveData<GetRequireInviteResponse> {
        val data = MutableLiveData<GetRequireInviteResponse>()
        axon.requiresInvite(object : ObjectOrFaultCallback<Boolean> {
            // A null flag from the callback passes through as a null requireInvite with no fault.
            override fun onObject(requireInvite: Boolean?) {
                data.postValue(GetRequireInviteResponse(requireInvite))
            }

            override fun onFault(fault: Fault) {
                data.postValue(GetRequireInviteResponse(fault))
            }
        })
        return data
    }

}
