/*
 * Drives a locale picker: it loads the study's locales, sorted by display name, together with the
 * saved preference. It records each pick and reports whether that pick differs from the locale
 * read at fetch time. The pick is written to preferences only when confirmed.
 * fetchSupportedLocales should run before localeSelected, since currentLocale stays null until
 * then.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.toLocale

class LanguageSelectionViewModel(
    val context: Application,
    val studyRepository: StudyRepository,
    val preferences: PatientAppPreferences
) : AndroidViewModel(context) {

    /**
     * Snapshot of the saved preference taken by fetchSupportedLocales; confirmPreferredLocale does
     * not update it, so later comparisons use the value from the last fetch.
     */
    var currentLocale: String? = null
    var selectedLocale: String? = null

    val studyLocales = MutableLiveData<List<String>>()
    val preferredLocale = SingleLiveEvent<String>()
    val localeSelected = SingleLiveEvent<Boolean>()


    fun fetchSupportedLocales() {
        preferredLocale.postValue(preferences.preferredLocale)
        // Sorting by display name orders the list as a user reads it, not by the raw locale
        // strings.
        studyLocales.postValue(studyRepository.getStudyPreferredLocale().sortedBy { it.toLocale().displayName } )
        currentLocale = preferences.preferredLocale
    }

    fun localeSelected(selectedLocale: String, reportChangeOnActualChange: Boolean) {
        this.selectedLocale = selectedLocale
        MDLog.d("***", "reportChangeOnActualChange: $reportChangeOnActualChange")
        MDLog.d("***", "selectedLocale: $selectedLocale currentLocale: $currentLocale")
        // With reportChangeOnActualChange, picking the locale already in use posts false and any
        // other pick posts true. Without a prior fetch, currentLocale is null and every pick
        // counts as a change.
        if (reportChangeOnActualChange) {
            if (selectedLocale == currentLocale) {
                localeSelected.postValue(false)
            } else {
                localeSelected.postValue(true)
            }
        } else {
            localeSelected.postValue(true)
        }
    }

    fun confirmPreferredLocale() {
        MDLog.d("***", "confirmPreferredLocale() selectedLocale: $selectedLocale")
        // Does nothing until localeSelected has stored a pick; posting the value read back from
        // preferences lets observers see what was stored.
        selectedLocale?.let {
            preferences.preferredLocale = it
            preferredLocale.postValue(preferences.preferredLocale)
        }
    }

    /**
     * Throws instead of returning null, so callers can use the result directly.
     */
    fun getStudyConfiguration(): StudyConfiguration {
        return studyRepository.getStudyConfiguration()
            ?: throw IllegalStateException("studyConfiguration cannot be null.")
    }
}
