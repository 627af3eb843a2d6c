package com.lorvirix.cortex.di

import android.app.Application
import com.lorvirix.cortex.api.HeaderInterceptor
import com.lorvirix.cortex.api.persistentcookiejar.PersistentCookieJar
import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import com.lorvirix.cortex.api.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.definition.Definition

/**
 * This definition will provide an [OkHttpClient] with a [HeaderInterceptor] added to it
 * and a cookie jar persisted in shared preferences.
 */
val OkHttpClientDefinition: Definition<OkHttpClient> = {
    OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor(get()))
        .cookieJar(
            PersistentCookieJar(
                SetCookieCache(),
                SharedPrefsCookiePersistor(get<Application>())
            )
        )
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
