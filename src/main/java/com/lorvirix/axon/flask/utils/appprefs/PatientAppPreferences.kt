/*
 * Declares a contract for the patient app's settings: typed properties for account, study,
 * onboarding, theme, profile and feature flags, plus `set`, `get` and `delete` overloads keyed by
 * string for Boolean, String and Int values. The companion object holds those key names as
 * constants. A caller can reach a setting through a property or through a key with a default. The
 * interface fixes no storage or call order; implementations decide both.
 */
package com.lorvirix.axon.flask.utils.appprefs

interface PatientAppPreferences {
    var isUsingFingerprint: Boolean
    var userId: String?
    var publicUserId: String?
    var userPassword: String?
    var wasLoggedIn: Boolean
    var hasBeenLoggedIn: Boolean
    var isAuthorized: Boolean
    var isOnboardingDone: Boolean
    /**
     * Declared non-null, unlike most String properties here, so every implementation must return
     * some value even before a study is chosen.
     */
    var studyId: String
    var studyRequiresInvite: Boolean
    var hasJoinedStudy: Boolean
    var imagePath: String?
    var lastInitialConfigurationState: Int
    var hasBeenIntroduced: Boolean
    var currentMainTabId: Int
    var displayLanguageSelector: Boolean
    var preferredLocale: String?
    var emailVerified: Boolean

    /**
     * Colors are plain Int values; nothing here says whether they are resource ids or packed
     * colors.
     */
    var themeColorTextPrincipal: Int
    var themeColorTextSecondary: Int
    var themeColorPrimary: Int
    var themeColorSecondary: Int
    var themeColorGradientPrimary: Int
    var themeColorGradientSecondary: Int
    var themeColorActionFailed: Int

    var currentStudyName: String?
    var dob: String?
    var gender: String?
    var phoneNumber: String?
    var email: String?

    var notificationWarningIsChecked: Boolean
    var isBackgroundFaderAnimationEnabled: Boolean
    var isTelevisitEnabled: Boolean

    /**
     * Kotlin picks the overload from the value's static type, so `set(k, 1)` uses the Int form and
     * `set(k, true)` uses the Boolean form.
     */
    fun set(key: String, value: Boolean)
    fun set(key: String, value: String)
    fun set(key: String, value: Int)

    fun get(key: String, defaultVal: Boolean): Boolean
    /**
     * Only the String form accepts and may return null; the Boolean and Int forms are declared
     * non-null.
     */
    fun get(key: String, defaultVal: String?): String?
    fun get(key: String, defaultVal: Int): Int

    /**
     * Removes one key, while `clearAll` covers every stored value; `clearPublicUserId` is declared
     * separately from this key-based form.
     */
    fun delete(key: String)
    fun clearAll()
    fun clearPublicUserId()

    /**
     * Each key is a `const val`, so it is inlined at call sites; changing a value makes every
     * caller use a different key string.
     */
    companion object {
        const val USER_ID = "user_id"
        const val PUBLIC_USER_ID = "public_user_id"
        const val USER_PASSWORD = "user_password"
        const val WAS_LOGGED_IN = "was_logged_in"
        const val HAS_BEEN_LOGGED_IN = "hasBeenLoggedIn"
        const val IS_AUTHORIZED = "isAuthorized"
        const val IS_ONBOARDING_DONE = "is_onboard_done"
        const val STUDY_ID = "study_id"
        const val STUDY_REQUIRES_INVITE = "studyRequiresInvite"
        const val HAS_JOINED_STUDY = "hasJoinedStudy"
        const val IMAGE_PATH = "image_path"
        const val HAS_BEEN_INTRODUCED = "hasBeenIntroduced"
        const val MAIN_CURRENT_TAB = "main_current_tab"
        const val DISPLAY_LANGUAGE_SELECTOR = "display_language_selector"
        const val PREFERRED_LOCALE = "preferred_locale"
        const val IS_USING_FINGERPRINT = "is_using_fingerprint"
        const val EMAIL_VERIFIED = "email_verified"

        const val THEME_COLOR_TEXT_PRINCIPAL = "theme_color_principal"
        const val THEME_COLOR_TEXT_SECONDARY = "theme_color_text_secondary"
        const val THEME_COLOR_PRIMARY = "theme_color_primary"
        const val THEME_COLOR_SECONDARY = "theme_color_secondary"
        const val THEME_COLOR_GRADIENT_PRIMARY = "theme_color_gradient_primary"
        const val THEME_COLOR_GRADIENT_SECONDARY =
            "theme_color_gradient_secondary"
        const val THEME_COLOR_ACTION_FAILED = "theme_color_action_failed"

        const val LAST_INITIAL_CONFIGURATION_STATE = "last_initial_configuration_state"
        const val PROFILE_EMAIL = "profileEmail"
        const val PROFILE_GENDER = "profileGender"
        const val PROFILE_DOB = "profileDOB"
        const val PROFILE_PHONE_NUMBER = "profilePhoneNumber"
        const val PROFILE_CURRENT_STUDY_NAME = "profileCurrentStudy"

        const val ALERT_NOTIFICATION_CHECK_BOX = "alert_notification_check_box"
        const val DISABLE_BACKGROUND_FADER_ANIMATION = "disable_background_fader_animation"
        const val IS_TELEVISIT_ENABLED = "is_televisit_enabled"

        // No property above corresponds to these three keys; through this interface they are
        // reachable with the key-based `get`, `set` and `delete`.
        const val CLIENT_KEY = "client_key"
        const val CLIENT_ORG = "client_org"
        const val BASE_URL = "base_url"

        const val EMPTY_STRING = ""

        const val STUDY_IS_PUBLIC = "public"
    }
}
