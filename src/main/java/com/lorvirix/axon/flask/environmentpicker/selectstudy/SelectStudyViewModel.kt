/*
 * Holds the fetched study list and a filtered copy exposed as LiveData. getStudies replaces both
 * with the service result, and filter derives studiesFiltered from the last fetched studies.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.model.Study
import com.lorvirix.axon.flask.environmentpicker.network.CortexService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SelectStudyViewModel(val resourceProvider: ResourceProvider, val cortexService: CortexService) :
    BaseViewModel() {

    var studies: List<Study> = emptyList()
    val studiesFiltered = MutableLiveData<List<Study>>()

    /**
     * Matches substrings without regard to case: "car" keeps "Cardio", and an empty filter keeps
     * every study. Each study needs a non-null cName, or the !! throws.
     */
    fun filter(studyFilter: String) {
        studiesFiltered.value = studies.filter {
            it.cName!!.toLowerCase().contains(studyFilter.toLowerCase())
        }
    }

    fun getStudies(organization: String): Job = scope.launch {

        loading.value = true

        try {
            val cortexScriptResponseWrapper = cortexService.studies(organization)
            studies = cortexScriptResponseWrapper.studies
            // A finished fetch shows the full list, replacing any earlier filtered result.
            studiesFiltered.value = studies
        } catch (exception: Exception) {
            exception.printStackTrace()
            message.value = resourceProvider.getString(R.string.error)
        }

        // Reached after success or after a caught failure, so the loading flag is cleared in both
        // cases.
        loading.value = false
    }
}
