/*
 * Looks up error messages in a map keyed first by error key and then by locale, trying the current
 * locale before the fallback locale. Nothing is found until a locale and data are set, usually
 * through initializeWith, because with no locales or empty data every lookup returns null.
 */
package com.lorvirix.axon.managers.localization

import com.lorvirix.axon.model.study.Study

class ErrorMessageRepositoryImpl : ErrorMessageRepository {

    @JvmField
    var data: Map<String, Map<String, String>> = HashMap()
    @JvmField
    var locale: String? = null
    @JvmField
    var fallbackLocale: String? = null
    @JvmField
    var study: Study? = null

    override fun getMessage(errorKey: String): String? {
        val noConfig = locale == null && fallbackLocale == null
        if (noConfig || data.isEmpty()) {
            return null
        }

        val errorMap = data[errorKey]
        var value: String? = null
        if(errorMap != null) {
            value = errorMap[locale]
            if (null != value) return value
        }

        // Reached when the current locale has no entry. For example, with locale "fr" and fallback
        // "en", a key that maps only "en" returns the "en" text, and an unknown key returns null.
        return errorMap?.let { it[fallbackLocale] }
    }

    override fun initializeWith(study: Study, locale: String?, fallbackLocale: String?, data: Map<String, Map<String, String>>) {
        this.study = study
        this.locale = locale
        // A null fallback is replaced by the locale, so a lookup still has one locale to try.
        this.fallbackLocale = if (null != fallbackLocale) fallbackLocale else locale
        this.data = data
    }


    override fun setFallbackLocale(fallbackLocale: String?) {
        // This copies the locale as it is now, so a later setLocale call does not change the
        // fallback.
        this.fallbackLocale = fallbackLocale ?: this.locale
    }

    override fun setLocale(locale: String) {
        this.locale = locale
    }


    override fun updateLocalizedMap(study: Study, data: Map<String, Map<String, String>>) {
        this.study = study
        this.data = data
    }


}
