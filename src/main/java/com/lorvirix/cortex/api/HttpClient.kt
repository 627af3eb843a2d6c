/*
 * Sends REST calls to the Cortex API with OkHttp, turns error bodies into Fault objects and
 * decides whether the user's session still holds. buildRequest puts each URL together from
 * getEditableEndpoint, the path and the query parameters. The async execute then runs
 * getFaultFromResponse and stillValidSession on every response before handing it to the caller.
 * The headers map is the same instance that sessionInfo holds, so header changes made here are
 * seen through sessionInfo too. Session config with a non-blank baseUrl must be set before any
 * request is built, or building throws.
 */
package com.lorvirix.cortex.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.IOException
import java.nio.charset.Charset

class HttpClient(val sessionInfo: SessionInfo,
                 val gson: Gson,
                 val cortexParser: CortexParser,
                 val cortexUtils: CortexUtils,
                 val gsonParser: JsonParser,
                 val faultHelper: FaultHelper) : KoinComponent {

    companion object {
        /**
         * Nullable because toMediaTypeOrNull returns null for a string it cannot parse.
         */
        val CONTENT_TYPE_JSON: MediaType?
        const val HEADER_ACCEPT_LANGUAGE: String = "Accept-Language"

        init {
            CONTENT_TYPE_JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        }
    }


    private val notificationCenter: NotificationCenter by inject()
    /**
     * Taken from the Koin root scope under the "okHttpClient3" qualifier; it is a var, so the
     * client can be swapped after construction.
     */
    var client: OkHttpClient = getKoin().rootScope.get<OkHttpClient>(named("okHttpClient3"))

    val apiVersion: String = "v2"

    val headers: MutableMap<String, String> = mutableMapOf()

    init {
        // Hands the same map instance to sessionInfo rather than a copy, so both sides always see
        // the same entries.
        sessionInfo.headers = headers
    }

    private fun buildRequest(httpMethod: String,
                             path: String,
                             queryParameters: APIParameters?,
                             jsonBody: JsonElement?): Request {

        // The check is case-sensitive, so "get" is rejected even though the later body branches
        // compare ignoring case.
        if (httpMethod != "GET" && httpMethod != "POST" && httpMethod != "PUT" && httpMethod != "PATCH" && httpMethod != "DELETE" && httpMethod != "HEAD") {
            throw IllegalArgumentException("Unknown http method $httpMethod")
        }

        val url: HttpUrl.Builder = getEditableEndpoint()
        // Splits the relative path into segments and drops trailing empty pieces, so
        // "accounts/status/" adds "accounts" then "status". Each segment is percent-encoded on its
        // own.
        for (pathPart in path.split("/".toRegex()).dropLastWhile { it.isEmpty() }) {
            url.addPathSegment(pathPart)
        }

        queryParameters?.let { parameters ->

            parameters.getParametersAsMultiMap().forEach { (key, values) ->

                values.forEach {
                    // A key with several values is repeated, e.g. ids=[1,2] gives ?ids=1&ids=2.
                    url.addQueryParameter(key, it)
                }
            }
        }

        val builder: Request.Builder = Request.Builder()
                .url(url.build())


        // A body is attached only for POST, PUT, PATCH and DELETE; for GET the else branch leaves
        // the builder unchanged, so the body is not sent.
        jsonBody?.let {

            val body: RequestBody = gson.toJson(it).toRequestBody(CONTENT_TYPE_JSON)
            when {
                httpMethod.equals("POST", true) -> builder.post(body)
                httpMethod.equals("PUT", true) -> builder.put(body)
                httpMethod.equals("PATCH", true) -> builder.patch(body)
                httpMethod.equals("DELETE", true) -> builder.delete(body)
                else -> builder
            }
        }
        // Without a body the method is still set; okhttp requires a body for POST, PUT and PATCH, so they get an empty one.
        if (jsonBody == null) builder.method(httpMethod, if (httpMethod in listOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null)

        return builder.build()

    }

    private fun getFaultFromResponse(response: Response): Fault? {

        // networkResponse is null when the response came only from cache, and then this check is
        // skipped.
        if (response.networkResponse?.code == 504) {

            return LocalFault.createLocalFault("kTimeout", "Server timeout.", null)

        } else {

            try {

                // request(Long.MAX_VALUE) buffers the whole body, and reading from a clone of the
                // buffer leaves it unread, so the caller can still consume the response body
                // afterwards.
                val body: String? = response.body?.source()?.let { source ->
                    source.request(Long.MAX_VALUE)
                    source.buffer.clone().readString(Charset.forName("UTF-8"))
                }


                // is this a Fault?
                val mdfault: JsonElement
                try {

                    // Any exception here, including a body that is not JSON or is JSON but not an
                    // object, falls through to the plain-text branch below. A JSON object that is
                    // not a fault returns null, meaning no error.
                    mdfault = gsonParser.parse(body)

                    val object1: JsonObject = mdfault.asJsonObject

                    return getFaultFromResponse(object1)

                } catch (err: Exception) {


                    try {

                        // Trims leading and trailing characters up to space and strips double
                        // quotes, so a body of  "Bad gateway"\n becomes the message Bad gateway.
                        // Any non-JSON body, whatever its status, produces a fault this way.
                        val fault: String? = body?.trim { it <= ' ' }?.replace("\"", "")
                        return LocalFault.cantParseErrorOrFaultWithMessage(fault, null)


                    } catch (err: IOException) {
                        // well, we can't parse the response
                        return LocalFault.createLocalFault("kInvalidJSON", "Can't parse data into NSError nor MDFault objects.", null)

                    }
                }


            } catch (e: IOException) {
                // well, we can't parse the response
                return LocalFault.createLocalFault("kInvalidJSON", "Can't parse data into NSError nor MDFault objects.", null)
            }
        }
    }

    fun addHeader(name: String, value: String) {

        // Writes lock on the map itself; the readers below do not take the lock.
        synchronized(headers) {
            headers[name] = value
        }
    }

    fun containsHeader(name: String): Boolean {
        return headers.containsKey(name)
    }

    /**
     * Blocking call with no fault parsing or session check; the caller owns the returned Response
     * and must close it.
     */
    @Throws(IOException::class)
    fun execute(httpMethod: String,
                path: String,
                parameters: APIParameters?,
                body: JsonElement? = null): Response {

        return client.newCall(buildRequest(httpMethod, path, parameters, body)).execute()
    }

    /**
     * Returns a fresh builder on each call, so callers can append segments freely.
     */
    fun getEditableEndpoint(): HttpUrl.Builder {
        val config: CortexConfig? = sessionInfo.config
        val baseUrl: String? = config?.baseUrl
        if (config == null || baseUrl == null || baseUrl.isBlank()) {
            throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")
        } else {
            // Throws a NullPointerException if baseUrl is not a valid http or https URL.
            val parsedURL: HttpUrl = baseUrl.toHttpUrlOrNull()!!

            val url: HttpUrl.Builder =
                    HttpUrl.Builder()
                            .scheme(parsedURL.scheme)
                            .host(parsedURL.host)
                            .username(parsedURL.username)
                            .password(parsedURL.password)
                            .port(parsedURL.port)

            val orgName: String? = config.orgName
            if (!orgName.isNullOrBlank()) {
                url.addPathSegment(orgName)
            }

            url.addPathSegment(apiVersion)

            return url
        }
    }

    fun getHeader(key: String): String? {
        return headers[key]
    }

    fun removeHeader(name: String): Boolean {

        synchronized(headers) {

            // True only when the header existed and was removed.
            return headers.remove(name) != null

        }
    }

    /**
     * Works out whether the session holds from the status and fault code, then reports through a
     * wrapper that posts notifications before calling the caller's callback.
     */
    fun stillValidSession(statusCode: Int,
                          fault: Fault?,
                          callback: ObjectFaultCallback<Boolean>) {

        /**
         * this is an internal callback to handle a generic callback to broadcast
         */
        val stillValidSessionCallbackReplacement: ObjectFaultCallback<Boolean> = object : ObjectFaultCallback<Boolean> {

            // A server-error notification goes out whenever a fault exists, even when the session
            // is still valid; the not-logged-in notification goes out only when the result is
            // false.
            override fun call(aBoolean: Boolean, fault: Fault?) {

                if (fault != null) {
                    notificationCenter.postNotification("kMDNotificationAPIServerErrorDidOccur", fault)
                }

                if (!aBoolean) {
                    notificationCenter.postNotification("kMDNotificationAPIIsNotLoggedIn", null)
                }

                callback.call(aBoolean, fault)

            }
        }

        val code: String? = fault?.code

        var result: Boolean = true

        when (statusCode) {

            403 -> {

                // String?.equals tolerates a null code, which then matches nothing and lands in
                // the final else, so a 403 without a code gives false.
                if (code.equals("kAccessDenied", true)) {

                    // Without a current user, kAccessDenied leaves result true and reports at
                    // once.
                    if (sessionInfo.currentUser != null) {

                        validateActiveSessionInServer(object : BooleanCallback {
                            override fun call(isValid: Boolean) {
                                stillValidSessionCallbackReplacement.call(isValid, fault)
                            }
                        })
                        // Returns early so the wrapper is not also called synchronously; the
                        // server check calls it later.
                        return

                    }

                } else if (code.equals("kInvalidCredentials", true)) {

                    // the session stays valid

                } else {

                    // kNotLoggedIn, kSessionExpired, kLoggedInElsewhere, kTokenExpired and any other code
                    result = false

                }
            }

            else -> {

                // The match is case-sensitive, unlike the 403 codes. Status 0, used when there was
                // no network response, also lands here.
                if (fault != null && fault.code == "kInvalidFingerprint") {

                    result = false

                }
            }
        }

        stillValidSessionCallbackReplacement.call(result, fault)

    }

    private fun validateActiveSessionInServer(callback: BooleanCallback) {

        // Uses the async execute, so this status response goes through stillValidSession again
        // before the callback below runs.
        execute("GET", cortexUtils.routeFromComponents("accounts", "status"), null, null, object : ObjectFaultCallback<Response> {

            override fun call(response: Response?, fault: Fault?) {
                run {

                    // stays true unless the server responds with loggedin: false
                    var result: Boolean = true

                    // A failed request or a missing loggedin field keeps true;
                    // {"data":{"loggedin":false}} gives false.
                    response?.let {
                        val res = cortexParser.parseOkHttpResponse(it)
                        res?.get("data")?.asJsonObject?.get("loggedin")?.asBoolean?.let {
                            result = it
                        }
                    }

                    callback.call(result)
                }
            }

        })
    }

    /**
     * Runs on OkHttp's dispatcher threads, so the callback is not on the caller's thread.
     */
    fun execute(httpMethod: String,
                path: String,
                parameters: APIParameters?,
                body: JsonElement?,
                callback: ObjectFaultCallback<Response>) {

        val request: Request = this.buildRequest(httpMethod, path, parameters, body)

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures skip the session check and no notification is posted.
                callback.call(null, faultHelper.createFault(e))
            }

            override fun onResponse(call: Call, response: Response) {

                val fault: Fault? = getFaultFromResponse(response)

                val validateSessionCallback = object : ObjectFaultCallback<Boolean> {
                    override fun call(stillValid: Boolean, fault: Fault?) {
                        // The stillValid flag is not passed on; the caller gets the response and
                        // fault only after the session notifications are posted.
                        callback.call(response, fault)
                    }
                }

                stillValidSession(response.networkResponse?.code ?: 0, fault, validateSessionCallback)
            }
        })

    }

    /**
     * Only a top-level "object" field equal to "fault" yields a Fault, built from the whole JSON
     * object by Gson; any other value or a missing field gives null.
     */
    private fun getFaultFromResponse(response: JsonObject?): Fault? {

        response?.let {

            it.get("object")?.let {

                if (it.asString == "fault") {

                    return gson.getAdapter(Fault::class.java).fromJsonTree(response)
                }

                return null
            }
        }

        return null
    }


}
