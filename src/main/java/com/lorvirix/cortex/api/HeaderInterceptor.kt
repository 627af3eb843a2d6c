/*
 * Adds session-based headers to each outgoing OkHttp request before passing it on: language,
 * client key, CSRF token and any custom session headers.
 */
package com.lorvirix.cortex.api

import com.lorvirix.cortex.model.SessionInfo
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

internal class HeaderInterceptor(private val sessionInfo: SessionInfo): Interceptor {

    companion object {
        const val HEADER_CSRF_KEY = "Lorvirix-Csrf-Token"
        const val HEADER_APP_KEY = "Lorvirix-Client-Key"
        const val HEADER_ACCEPT_LANGUAGE = "Accept-Language"

        val CONTENT_TYPE_JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val requestBuilder = chain.request().newBuilder()

        //add the locale header accept-language
        getLocaleHeader()?.let {
            requestBuilder.header(HEADER_ACCEPT_LANGUAGE, it)
        }

        //add the API key header
        sessionInfo.config?.clientKey?.let {
            requestBuilder.header(HEADER_APP_KEY, it)
        }

        //add the csrf token if it exists
        sessionInfo.csrfToken?.let {
            // The token is the one CommandHelper.addCSRFTokenToHeadersIfExistsIn stored from an
            // earlier response.
            requestBuilder.header(HEADER_CSRF_KEY, it)
        }

        //check if any custom headers have been added to the session
        sessionInfo.headers.forEach {
            // Custom headers are set last, and header() replaces same-named values, so a custom
            // entry overrides any header set above.
            requestBuilder.header(it.key, it.value)
        }

        return chain.proceed(requestBuilder.build())
    }

    /**
     * A non-blank session locale wins, with underscores changed to dashes, so "en_US" becomes
     * "en-US". Otherwise the device locale is used: language "en" with country "US" gives "en-US",
     * an empty country gives just "en", and an empty language with country "US" gives "US".
     */
    private fun getLocaleHeader() : String? {
        if (!sessionInfo.locale.isNullOrBlank()) {
            return sessionInfo.locale?.replace("_", "-");
        } else {
            val locale = Locale.getDefault();
            val language = locale.language;
            val country = locale.country;
            return if (country != null && country.isNotEmpty()) (if (language.isNotEmpty()) "$language-" else "") + country else language
        }
    }

}
