/*
 * Runs a step-by-step environment selection flow. Each step posts a NavigationTransaction event
 * that tells an observing UI which fragment to show and whether to add, push or replace it. The
 * flow goes from base URL choice to organization, then to client key, then to study selection, and
 * the chosen study is published through study. Chosen values are kept in lateinit fields.
 * getFragment must be called before any step method, because it creates the event holder the step
 * methods write to.
 */
package com.lorvirix.axon.flask.environmentpicker

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.environmentpicker.model.Study
import com.lorvirix.axon.flask.environmentpicker.provideorganization.ProvideOrganizationFragment
import com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey.ProvideClientKeyFragment
import com.lorvirix.axon.flask.environmentpicker.selectbaseurl.SelectBaseUrlFragment
import com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl.ProvideCustomBaseUrlFragment
import com.lorvirix.axon.flask.environmentpicker.selectstudy.SelectStudyFragment

class EnvironmentSelectionViewModel : ViewModel() {
    private lateinit var navigationTransaction: SingleLiveEvent<NavigationTransaction>
    lateinit var organization: String
    lateinit var baseUrl: BaseUrl
    lateinit var clientKey: String
    var study = MutableLiveData<Study>()
    fun baseUrlSelected(selectedBaseUrl: BaseUrl) {
        // Picking the OTHER entry stores no base URL yet; baseUrl is set later in
        // customBaseUrlProvided.
        if (selectedBaseUrl.name == OTHER)
            navigationTransaction.value = NavigationTransaction(ProvideCustomBaseUrlFragment.newInstance(), "PUSH")
        else {
            baseUrl = selectedBaseUrl
            navigationTransaction.value = NavigationTransaction(ProvideOrganizationFragment.newInstance(selectedBaseUrl.url), "PUSH")
        }
    }

    fun clientKeyRetrieved(key: String?, organization: String) {
        // The organization is saved before the branch, so it is kept whether or not a key came
        // back.
        this.organization = organization
        // A null or empty key leads to the screen for entering a client key by hand.
        if (key == null || key.isEmpty())
            navigationTransaction.value = NavigationTransaction(ProvideClientKeyFragment.newInstance(organization), "PUSH")
        else {
            clientKey = key
            // This reads baseUrl, which throws UninitializedPropertyAccessException if neither
            // baseUrlSelected nor customBaseUrlProvided has set it.
            navigationTransaction.value = NavigationTransaction(SelectStudyFragment.newInstance(baseUrl.url, clientKey, organization), "PUSH")
        }
    }

    fun customBaseUrlProvided(selectedBaseUrl: String) {
        // A custom URL is wrapped in a BaseUrl with a fixed display name, so later steps read it
        // the same way as a listed one.
        baseUrl = BaseUrl("Custom Base Url", selectedBaseUrl)
        // This uses REPLACE where the other steps use PUSH.
        navigationTransaction.value = NavigationTransaction(ProvideOrganizationFragment.newInstance(selectedBaseUrl), "REPLACE")
    }


    // Expose the LiveData so the UI can observe it.
    fun getFragment(): LiveData<NavigationTransaction> {
        // Only the first call creates the holder and queues the ADD of the base URL picker. Later
        // calls return the same holder without adding that screen again.
        if (!::navigationTransaction.isInitialized) {
            navigationTransaction = SingleLiveEvent()
            navigationTransaction.value = NavigationTransaction(SelectBaseUrlFragment.newInstance(), "ADD")
        }

        return navigationTransaction
    }

    companion object {
        val OTHER: String = "Other"
    }

    fun studySelected(studySelected: Study) {
        study.value = studySelected
    }
}
