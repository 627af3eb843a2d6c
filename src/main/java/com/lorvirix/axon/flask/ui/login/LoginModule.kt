/*
 * Registers with Koin how LoginViewModel is built, resolving each of its six dependencies from the
 * container by class.
 */
package com.lorvirix.axon.flask.ui.login

import android.app.Application

import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.cortex.model.SessionInfo

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val loginModule = module {
    // viewModel hands creation to Android's ViewModel handling, so a screen gets one instance that
    // is kept across configuration changes.
    viewModel {
        // Each get fails when the view model is created if no definition for that class is found
        // in the loaded modules.
        LoginViewModel(
            context = get(Application::class.java),
            userRepository = get(UserRepository::class.java),
            studyRepository = get(StudyRepository::class.java),
            preferences = get(PatientAppPreferences::class.java),
            localizationHelper = get(LocalizationHelper::class.java),
            sessionInfo = get(SessionInfo::class.java)
        )
    }
}
