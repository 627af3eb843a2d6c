package com.lorvirix.axon.flask.environmentpicker.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the picker's service for an environment; baseUrl is the environment's name, turned into
 * its host the same way the picker returns it (EnvironmentSelectionActivity).
 */
object RetrofitFactory {

    private const val HEADER_APP_KEY = "Lorvirix-Client-Key"

    fun cortexService(baseUrl: String): CortexService = cortexService(baseUrl, null)

    fun cortexService(baseUrl: String, clientKey: String?): CortexService {
        val client = OkHttpClient.Builder()
        if (!clientKey.isNullOrEmpty()) {
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header(HEADER_APP_KEY, clientKey).build())
            }
        }
        return Retrofit.Builder()
            .baseUrl(String.format("https://%s.platform.example/", baseUrl))
            .client(client.build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CortexService::class.java)
    }
}
