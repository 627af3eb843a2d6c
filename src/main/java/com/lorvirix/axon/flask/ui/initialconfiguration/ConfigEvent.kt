/*
 * Acts as the transition table for the initial configuration state machine, mapping each finished
 * step to the next ConfigState. Most methods just return a fixed state or choose one from boolean
 * flags. localeAvailable, invitationTokenReceived and error also write to UserRepository or post a
 * message to the given SingleLiveEvent.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.GetRequireInviteResponse
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState.*
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.Fault

class ConfigEvent(
    val userRepository: UserRepository,
    val axon: MDAxon,
    val preferences: PatientAppPreferences
) {
    fun init() = INITIAL_LOAD
    fun storedConfigurationFound() = AXON_INITIALIZATION
    fun storedConfigurationMissing(
        useEnvironmentPicker: Boolean
    ) = if (useEnvironmentPicker) ENV_PICKER else LOAD_CONFIG_FROM_MANIFEST
    fun storedConfigurationReadFromEnvPicker() = AXON_INITIALIZATION

    fun axonInitialized() = STUDY_DOWNLOAD_LANGUAGE
    fun accountNotVerified(
        useEnvironmentPicker: Boolean
    ) = if (useEnvironmentPicker) ENV_PICKER else CLOSING_APP
    fun accountVerified() = STUDY_DOWNLOAD
    /**
     * The state that started the download picks the follow-up step, and any other or null state
     * restarts the flow at INITIAL_LOAD.
     */
    fun studyLoaded(configState: ConfigState?) = when (configState) {
        STUDY_DOWNLOAD_LANGUAGE -> CHOOSE_PREFERRED_LOCALE
        STUDY_DOWNLOAD -> STUDY_CONFIGURATION
        else -> INITIAL_LOAD
    }

    fun localeAvailable(
        requireInviteResponse: GetRequireInviteResponse,
        invitationToken: String?,
        error: SingleLiveEvent<String>
    ): ConfigState {
        // The token is stored before any check, so it is kept even when this method returns ERROR.
        invitationToken?.let {
            userRepository.setInvitationToken(it)
        }

        // A user who has logged in before or already has a public user ID skips the invite check.
        if (userRepository.hasBeenLoggedIn()
            || !userRepository.publicUserId.isNullOrEmpty()
        ) {
            return STUDY_DOWNLOAD
        }

        // Example: requireInvite true with a null token gives ACCOUNT_VERIFICATION, while true
        // with a token or false gives STUDY_DOWNLOAD. With requireInvite null, a fault posts a
        // localized error, and either way the result is ERROR.
        requireInviteResponse.requireInvite?.let {
            return if (it && invitationToken == null) {
                ACCOUNT_VERIFICATION
            } else {
                STUDY_DOWNLOAD
            }
        } ?: requireInviteResponse.fault?.let { fault ->
            error.postValue(axon.getLocalizedError(fault, preferences.preferredLocale))
            return ERROR
        }

        return ERROR
    }

    fun invitationTokenReceived(
        lastStableState: ConfigState?,
        retryState: ConfigState,
        token: String?
    ): ConfigState {
        // An already verified email takes precedence. A token is verified only when the flow was
        // waiting in ACCOUNT_VERIFICATION, and otherwise the caller's retryState is returned.
        return when {
            userRepository.wasUserEmailVerified() -> CLOSING_APP
            lastStableState == ACCOUNT_VERIFICATION -> {
                userRepository.verifyToken(token)
                STUDY_DOWNLOAD
            }

            else -> retryState
        }
    }

    fun localeUndefined() = MANUALLY_PREFERRED_LOCALE

    fun studyConfigured() = PUBLIC_IMAGES_DOWNLOAD
    fun publicImagesDownloaded(hasBeenIntroduced: Boolean, hasBeenLoggedIn: Boolean, hasJoinedStudy: Boolean) =
        if (hasBeenIntroduced) introDisplayed(hasBeenLoggedIn, hasJoinedStudy) else INTRO_SCREEN
    /**
     * Login takes precedence over joining a study.
     */
    fun introDisplayed(hasBeenLoggedIn: Boolean, hasJoinedStudy: Boolean) = when {
        hasBeenLoggedIn -> login()
        hasJoinedStudy -> joinStudy()
        else -> WELCOME_SCREEN
    }

    fun error(error: SingleLiveEvent<String>, message: String?): ConfigState {
        error.postValue(message)
        return ERROR
    }

    fun login() = CONFIGURATION_DONE_LOGIN
    fun loginCanceled() = WELCOME_SCREEN
    fun joinStudy() = CONFIGURATION_DONE_JOIN_STUDY
}
