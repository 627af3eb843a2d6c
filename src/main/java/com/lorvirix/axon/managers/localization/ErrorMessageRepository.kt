package com.lorvirix.axon.managers.localization

import com.lorvirix.axon.model.study.Study

/**
 * Localized error messages of a study, looked up by error key for the current locale
 */
interface ErrorMessageRepository {

    fun getMessage(errorKey: String): String?

    fun initializeWith(study: Study, locale: String?, fallbackLocale: String?, data: Map<String, Map<String, String>>)

    fun setFallbackLocale(fallbackLocale: String?)

    fun setLocale(locale: String)

    fun updateLocalizedMap(study: Study, data: Map<String, Map<String, String>>)
}
