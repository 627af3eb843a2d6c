package com.lorvirix.axon.flask.environmentpicker.network

import com.lorvirix.axon.flask.environmentpicker.model.DemoRequest
import com.lorvirix.axon.flask.environmentpicker.model.StudiesWrapper
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The picker's calls to an environment, made before the SDK is configured. A non-2xx answer
 * throws retrofit2.HttpException; its body is a fault (object, code, reason).
 */
interface CortexService {

    /** Client key of an organization: {"object":"result","data":"<key>"}. */
    @GET("{organization}/v2/routes/client_key")
    suspend fun clientKey(@Path("organization") organization: String): DemoRequest

    /** The studies of an organization, listed with its client key. */
    @GET("{organization}/v2/routes/public_studies")
    suspend fun studies(@Path("organization") organization: String): StudiesWrapper
}
