/*
 * Resolves strings in a chosen locale and turns codes such as "en_US" or "pt-BR" into Locale
 * objects. Both getLocalizedString overloads fall back to the context's own resources when no
 * locale code is given. wrap returns a context whose configuration, and the JVM default locale,
 * use the given locale.
 */
package com.lorvirix.axon.flask.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import java.util.Locale

@Throws(Resources.NotFoundException::class)
fun Context.getLocalizedString(preferredLocale: String?, @StringRes id: Int): String {
    preferredLocale?.let {

        // With a locale code, the configuration gets that locale and a configuration context is
        // built from it, so the string is read from that locale's resources and formatted with it.
        this.resources.configuration.apply {
            setLocale(it.toLocale())
        }

        val newConfig = createConfigurationContext(this.resources.configuration)
        return newConfig.resources.getString(id)
    }

    return getString(id)
}

@Throws(Resources.NotFoundException::class)
fun Context.getLocalizedString(preferredLocale: String?, @StringRes id: Int, vararg args: Any?): String {
    preferredLocale?.let {

        this.resources.configuration.apply {
            setLocale(it.toLocale())
        }

        val newConfig = createConfigurationContext(this.resources.configuration)
        return String.format(locale = it.toLocale(), format = newConfig.resources.getString(id), args = *args)
    }

    return getString(id, *args)
}

fun ContextWrapper.wrap(locale: Locale): ContextWrapper {
    var configuration: Configuration = baseContext.resources.configuration

    Locale.setDefault(locale)
    configuration.setLocale(locale)

    val context = baseContext.createConfigurationContext(configuration)

    return ContextWrapper(context)
}

/**
 * Only the first two parts are used. "en_US" gives Locale("en", "US"), "en_US_POSIX" also gives
 * en-US, and "en" has no separator, so it gives the current default locale.
 */
fun String.toLocale(): Locale {
    return when {
        contains("_") -> {
            val (language, country) = split("_")
            Locale(language, country)
        }
        contains("-") -> {
            val (language, country) = split("-")
            Locale(language, country)
        }
        else -> {
            Locale.getDefault()
        }
    }
}
