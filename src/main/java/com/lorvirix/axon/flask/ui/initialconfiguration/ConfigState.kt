/*
 * Enumerates the steps of the initial configuration flow that ConfigEvent moves between, ending in
 * ERROR, CLOSING_APP or one of the CONFIGURATION_DONE states.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

enum class ConfigState {
    INITIAL_LOAD,
    LOAD_CONFIG_FROM_MANIFEST,
    ENV_PICKER,
    AXON_INITIALIZATION,
    STUDY_DOWNLOAD,
    STUDY_DOWNLOAD_LANGUAGE,
    CHOOSE_PREFERRED_LOCALE,
    MANUALLY_PREFERRED_LOCALE,
    STUDY_CONFIGURATION,
    ACCOUNT_VERIFICATION,
    PUBLIC_IMAGES_DOWNLOAD,
    INTRO_SCREEN,
    WELCOME_SCREEN,
    CONFIGURATION_DONE_JOIN_STUDY,
    CONFIGURATION_DONE_LOGIN,
    ERROR,
    CLOSING_APP
}
