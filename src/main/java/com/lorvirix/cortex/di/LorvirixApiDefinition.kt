/*
 * Provides a Retrofit-generated LorvirixApi built from the current SessionInfo config, the
 * "okHttpClient3" client and a "gson" converter.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Resolving this throws IllegalStateException while SessionInfo.config is null, so it only works
 * after initialization.
 */
val LorvirixApiDefinition: Definition<LorvirixApi> = {
    get<SessionInfo>().config?.let { config ->

        val baseUrl = config.baseUrl + "/${config.orgName}/v2/"

        val retrofit = Retrofit.Builder()
            .client(get(named("okHttpClient3")))
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(get(named("gson"))))
            .build()

        retrofit.create(LorvirixApi::class.java)
    } ?: throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")
}
