/*
 * Keeps settings, session flags, profile fields and theme colors in a private SharedPreferences
 * file behind the PatientAppPreferences properties. Each property maps to one fixed key. Getters
 * pass a default to the typed get overloads, and setters go through the typed set overloads, each
 * of which applies a single edit. Nullable string setters write "" for null, and get with a null
 * default turns "" back into null, so these properties read null whether they were never set or
 * were cleared. delete, clearStudyDetails, clearPublicUserId and clearAll remove keys, so later
 * reads fall back to the defaults.
 */
package com.lorvirix.axon.flask.utils.appprefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.lorvirix.axon.flask.R

class AppStoredPreferences(private val context: Context, sharedPreferencesName: String) :
    PatientAppPreferences {

    /**
     * Every accessor reads and writes this one private file, which the constructor argument names.
     */
    val prefs: SharedPreferences =
        context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)

    override var isUsingFingerprint: Boolean
        get() = get("is_using_fingerprint", false)
        set(value) = set("is_using_fingerprint", value)

    override var wasLoggedIn: Boolean
        get() = get("was_logged_in", false)
        set(value) = set("was_logged_in", value)

    override var emailVerified: Boolean
        get() = get("email_verified", false)
        set(value) = set("email_verified", value)

    /**
     * A null is stored as an empty string, which the null-default get turns back into null, so
     * setting null and never setting both read as null.
     */
    override var userId: String?
        get() = get("user_id", null)
        set(value) = set("user_id", value ?: "")

    /**
     * This key uses "" as its default, so reads give "" rather than null when the key is unset or
     * was set to null.
     */
    override var publicUserId: String?
        get() = get("public_user_id", "")
        set(value) = set("public_user_id", value ?: "")

    override var userPassword: String?
        get() = get("user_password", null)
        set(value) = set("user_password", value ?: "")

    override var preferredLocale: String?
        get() = get("preferred_locale", null)
        set(value) = set("preferred_locale", value ?: "")

    override var phoneNumber: String?
        get() = get("profilePhoneNumber", null)
        set(value) = set("profilePhoneNumber", value ?: "")

    override var email: String?
        get() = get("profileEmail", null)
        set(value) = set("profileEmail", value ?: "")

    override var dob: String?
        get() = get("profileDOB", null)
        set(value) = set("profileDOB", value ?: "")

    override var gender: String?
        get() = get("profileGender", null)
        set(value) = set("profileGender", value ?: "")

    override var currentStudyName: String?
        get() = get("profileCurrentStudy", "")
        set(value) = set("profileCurrentStudy", value ?: "")

    /**
     * The default comes from a string resource, so an unset or deleted study id reads as that
     * resource, and the non-null default lets get return a non-null value.
     */
    override var studyId: String
        get() = get("study_id", context.getString(R.string.axon_study_id))!!
        set(value) = set("study_id", value)

    override var hasJoinedStudy: Boolean
        get() = get("hasJoinedStudy", false)
        set(value) = set("hasJoinedStudy", value)

    override var isAuthorized: Boolean
        get() = get("isAuthorized", false)
        set(value) = set("isAuthorized", value)

    override var hasBeenIntroduced: Boolean
        get() = get("hasBeenIntroduced", false)
        set(value) = set("hasBeenIntroduced", value)

    override var hasBeenLoggedIn: Boolean
        get() = get("hasBeenLoggedIn", false)
        set(value) = set("hasBeenLoggedIn", value)

    override var imagePath: String?
        get() = get("image_path", "")
        set(value) = set("image_path", value ?: "")

    /**
     * Theme color defaults are resolved from color resources on every read, so they follow the
     * current resources until a value is stored.
     */
    override var themeColorPrimary: Int
        get() = get("theme_color_primary", ContextCompat.getColor(context, R.color.colorPrimary))
        set(value) = set("theme_color_primary", value)

    override var themeColorSecondary: Int
        get() = get(
            "theme_color_secondary",
            ContextCompat.getColor(context, R.color.colorPrimaryDark)
        )
        set(value) = set("theme_color_secondary", value)

    override var themeColorGradientPrimary: Int
        get() = get(
            "theme_color_gradient_primary",
            ContextCompat.getColor(context, R.color.gradient_principal_color)
        )
        set(value) = set("theme_color_gradient_primary", value)

    override var themeColorGradientSecondary: Int
        get() = get(
            "theme_color_gradient_secondary",
            ContextCompat.getColor(context, R.color.gradient_secondary_color)
        )
        set(value) = set("theme_color_gradient_secondary", value)

    override var themeColorTextPrincipal: Int
        get() = get(
            "theme_color_principal",
            ContextCompat.getColor(context, R.color.item_text_grey)
        )
        set(value) = set("theme_color_principal", value)

    override var themeColorTextSecondary: Int
        get() = get(
            "theme_color_text_secondary",
            ContextCompat.getColor(context, R.color.cell_header_grey)
        )
        set(value) = set("theme_color_text_secondary", value)

    override var themeColorActionFailed: Int
        get() = get(
            "theme_color_action_failed",
            ContextCompat.getColor(context, R.color.emphasis_red)
        )
        set(value) = set("theme_color_action_failed", value)

    override var notificationWarningIsChecked: Boolean
        get() = get("alert_notification_check_box", false)
        set(value) = set("alert_notification_check_box", value)

    override var isBackgroundFaderAnimationEnabled: Boolean
        get() = get("disable_background_fader_animation", true)
        set(value) = set("disable_background_fader_animation", value)

    override var studyRequiresInvite: Boolean
        get() = get("studyRequiresInvite", false)
        set(value) = set("studyRequiresInvite", value)

    /**
     * Reads -1 until a state is first stored.
     */
    override var lastInitialConfigurationState: Int
        get() = get("last_initial_configuration_state", -1)
        set(value) = set("last_initial_configuration_state", value)

    override var isOnboardingDone: Boolean
        get() = get("is_onboard_done", false)
        set(value) = set("is_onboard_done", value)

    /**
     * Defaults to the tab_tasks view id when no tab has been saved.
     */
    override var currentMainTabId: Int
        get() = get("main_current_tab", R.id.tab_tasks)
        set(value) = set(key = "main_current_tab", value = value)

    override var isTelevisitEnabled: Boolean
        get() = get(key = "is_televisit_enabled", false)
        set(value) = set(key = "is_televisit_enabled", value = value)

    override var displayLanguageSelector: Boolean
        get() = get(key = "display_language_selector", true)
        set(value) = set(key = "display_language_selector", value = value)

    /**
     * Each setter makes one edit with apply, which updates the in-memory values at once and writes
     * them to disk in the background.
     */
    override fun set(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    override fun set(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun set(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * With a null default, the key is read with "" and an empty result becomes null, so a missing
     * key and a key stored as "" both give null. By contrast, get("image_path", "") gives "" in
     * both cases.
     */
    override fun get(key: String, defaultVal: String?): String? {
        val value = when (defaultVal) {
            null -> {
                prefs.getString(key, "")
            }
            else -> {
                prefs.getString(key, defaultVal)
            }
        }

        return when {
            defaultVal == null && value == "" -> null
            else -> value
        }
    }

    override fun get(key: String, defaultVal: Int): Int {
        return prefs.getInt(key, defaultVal)
    }

    override fun get(key: String, defaultVal: Boolean): Boolean {
        return prefs.getBoolean(key, defaultVal)
    }

    override fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * Removes the stored study id, so studyId falls back to its resource default, together with
     * the current study name and the "public" key, each in a separate edit.
     */
    fun clearStudyDetails() {
        delete("study_id")
        prefs.edit().remove("profileCurrentStudy").apply()
        prefs.edit().remove("public").apply()
    }

    override fun clearPublicUserId() {
        delete("public_user_id")
    }

    /**
     * Empties the whole file, so every property returns its default afterwards.
     */
    override fun clearAll() {
        prefs.edit().clear().apply()
    }
}
