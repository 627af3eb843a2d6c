package com.lorvirix.axon.managers.localization

import androidx.annotation.StringRes

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.R
import com.lorvirix.cortex.model.Fault

/**
 * Helper class that localizes Cortex faults and maps legacy SDK error keys to Android string resources.
 */
class LocalizationHelper(private val axon: MDAxon) {

    /**
     * Keys are matched exactly, case included; a key missing here makes
     * getLegacyErrorStringResourceFor return null rather than a default message.
     */
    @Suppress("MemberVisibilityCanPrivate")
    val legacyErrorMap = mapOf(
            "FAULT_INCOMPLETE_PARAMS" to R.string.md_legacy_fault_params_are_incomplete,
            "FAULT_OBJECT_INSTANCE" to R.string.md_legacy_fault_cannot_create_instance,
            "FAULT_NOT_LOGGED_IN" to R.string.md_legacy_fault_requires_valid_session,
            "FAULT_NO_PUBLIC_INFO" to R.string.md_legacy_fault_requires_logged_in_or_pub_user,
            "FAULT_EMPTY_RESPONSE" to R.string.md_legacy_fault_response_is_empty,
            "FAULT_EMPTY_OBJECT" to R.string.md_legacy_fault_parsed_object_is_empty,
            "FAULT_PARSE_ERROR" to R.string.md_legacy_fault_cannot_parse_object,
            "FAULT_OBJECT_CREATION_ERROR" to R.string.md_legacy_fault_cannot_create_object,
            "FAULT_NO_STUDY" to R.string.md_legacy_fault_study_not_available,
            "FAULT_INVALID_STATE" to R.string.md_legacy_fault_invalid_user_state,
            "FAULT_UPLOAD_FAILED" to R.string.md_legacy_fault_some_file_uploads_failed,
            "FAULT_DOWNLOAD_FAILED" to R.string.md_legacy_fault_some_file_downloads_failed,
            "FAULT_PUBLIC_USER_REQUIRED" to R.string.md_legacy_fault_public_user_required,
            "FAULT_CONSENT_PDF_GENERATION" to R.string.md_legacy_fault_cannot_create_consent_pdf,
            "FAULT_CONSENT_WITHOUT_REVIEW_ID" to R.string.md_legacy_fault_consent_does_not_have_review_id,
            "FAULT_SEND_RESPONSE_FAIL" to R.string.md_legacy_fault_cannot_process_response_now,
            "FAULT_FILE_SAVE_ERROR" to R.string.md_legacy_fault_file_was_not_saved,
            "kResearchAuthenticationError" to R.string.md_legacy_fault_user_has_not_logged_in_or_selected_study,
            "ILLEGAL_PARAMETERS" to R.string.md_legacy_fault_incorrect_parameters_to_leave_study
        )

    /**
     * Returns the Android String Resource id for a given legacy error key.
     *
     * @return the Android String Resource id, or null if none was found.
     */
    @StringRes
    fun getLegacyErrorStringResourceFor(legacyKey: String): Int? {
        return legacyErrorMap[legacyKey]
    }

    /**
     * Returns a copy of [fault] whose message is replaced with the error localized for [locale],
     * keeping the other values of [fault], or null if [fault] is null.
     */
    fun localizeFault(fault: Fault?, locale: String?): Fault? {
        // A null fault returns before axon is asked for a localization.
        fault ?: return null

        val localizedValue = axon.getLocalizedError(fault, locale)

        // A new Fault is built, so the caller's fault keeps its original message; subfaults are
        // passed through as they are, so their messages are not localized here.
        return Fault(fault.name, fault.code, localizedValue, fault.path, fault.reason, fault.subfaults)
    }

}
