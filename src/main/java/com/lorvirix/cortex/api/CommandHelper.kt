/*
 * Adapts Retrofit callbacks for Cortex API calls into the app's own callback types, and holds
 * related response helpers. Each wrapCallback variant first asks faultHelper for a fault. When
 * there is none, it turns the JSON body into a typed object, into a list with a has-more flag, or
 * into a plain success. Transport errors and unusable bodies become faults through
 * handleException. The class also copies the CSRF token from response headers into sessionInfo for
 * HeaderInterceptor to send, posts a notification when a response carries a key, and uploads
 * attachment data for an instance's file properties.
 */
package com.lorvirix.cortex.api

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.api.helpers.FileBodyProperty
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.BaseInstance
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import java.io.InvalidObjectException
import java.util.HashMap
import okhttp3.Headers
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.java.KoinJavaComponent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommandHelper (val httpClient: HttpClient,
                     val sessionInfo: SessionInfo,
                     val gson: Gson,
                     val cortexParser: CortexParser,
                     val notificationCenter: NotificationCenter,
                     private val assetUploader: AssetUploader,
                     val cortexUtils: CortexUtils,
                     val faultHelper: FaultHelper): KoinComponent {

    /**
     * Resolved lazily from Koin on first access, so a LorvirixApi must be registered by the time
     * it is first used.
     */
    val api: LorvirixApi by inject()

    /**
     * Overwrites the stored token only when the response carries the header. A response without it
     * keeps the previous token, which HeaderInterceptor adds to later requests.
     */
    fun addCSRFTokenToHeadersIfExistsIn(headers: Headers){
        //check if there is a header for csrf token
        headers[HeaderInterceptor.HEADER_CSRF_KEY]?.let { sessionInfo.csrfToken = it }
    }

    /**
     * Looks for a nested "key" object. When one is present, its secret and fingerprint strings are
     * posted through notificationCenter under the map keys "key" and "fingerprint". A null json,
     * or one without "key", does nothing.
     */
    fun checkForFingerprintAndKey(json: JsonObject?){
        json?.let {
            val key = it.getAsJsonObject("key")
            key?.let {
                val secret = it.getAsJsonPrimitive("secret").asString
                val fingerprint = it.getAsJsonPrimitive("fingerprint").asString
                val params = HashMap<String, Any?>()
                params["key"] = secret
                params["fingerprint"] = fingerprint
                notificationCenter.postNotification("kMDNotificationAPIFingerprintAndSecretDidChange",
                        params)
            }
        }
    }

    /**
     * Returns null when the response has no body. Otherwise the body is converted into a
     * LorvirixResponse through Gson's type adapter.
     */
    fun transformToLorvirixResponse(response: Response<JsonObject>): LorvirixResponse? {
        response.body()?.let {
            return gson.getAdapter(LorvirixResponse::class.java).let { adapter ->
                adapter.fromJsonTree(it)
            }
        }
        return null
    }

    /**
     * Unpacks the body's attachments and their info map for the private overload below, which
     * matches them to the instance's file properties.
     */
    fun uploadAttachments(objectInstance: BaseInstance, body: Body){
        uploadAttachments(objectInstance, body.attachments, body.getAttachmentsInfo())
    }

    /**
     * Reports the throwable as a fault, with no result object.
     */
    fun handleException(throwable: Throwable, objectCallback: ObjectFaultCallback<*>){
        objectCallback.call(null, faultHelper.createFault(throwable))
    }

    /**
     * List callbacks also receive false for the has-more flag.
     */
    fun handleException(throwable: Throwable, objectCallback: ObjectsListCallback<*>){
        objectCallback.call(null, false, faultHelper.createFault(throwable))
    }
    fun handleException(throwable: Throwable, objectCallback: FaultCallback){
        objectCallback.call(faultHelper.createFault(throwable))
    }

    /**
     * Inline with a reified T, so the is-T check below can test the parsed instance's real type at
     * run time.
     */
    inline fun <reified T : ObjectInstance> wrapCallback(callback: ObjectFaultCallback<T>, noinline convertFunc: ((responseBody: JsonObject) -> T)? = null): Callback<JsonObject> = object : Callback<JsonObject>{
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            handleException(t, callback)
        }

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            //check if there is a fault
            faultHelper.tryExtractFault(response)?.let {
                //return fault
                callback.call(null, it)
            }?: run {
                //no error
                //extract the data from the response
                val body = response.body()
                // Only a fault-free response reaches here, because a fault found by faultHelper is
                // reported first. A missing body is reported as an InvalidObjectException fault.
                if(body != null){
                    // When a convertFunc is supplied, its result is passed on without the type
                    // check that the parser path gets.
                    if(convertFunc != null){
                        callback.call(convertFunc(body), null)
                    } else {
                        //create instance object of type T from the response
                        val instance = cortexParser.createObjectInstance(body)
                        // For example, if T is a specific subclass and the parser builds a
                        // different ObjectInstance type, the caller gets a fault instead of an
                        // object of the wrong type.
                        if (instance is T) {
                            callback.call(instance, null)
                        } else {
                            //fault of invalid object returned should have been object {0}
                            handleException(InvalidObjectException("InstanceObject created does not match Type ${T::class.java} in ${call.request().url}"), callback)
                        }
                    }
                } else {
                    handleException(InvalidObjectException("Missing body for JSON object for ${call.request().url}"), callback)
                }
            }
        }

    }

    /**
     * For calls with no result object. The callback receives the fault, or null on success after
     * onSuccess has seen the body.
     */
    fun wrapCallback(callback: FaultCallback, onSuccess: ((body: JsonObject) -> Unit)? = null): Callback<JsonObject> = object : Callback<JsonObject>{

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            handleException(t, callback)
        }

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            //check if there is a fault
            faultHelper.tryExtractFault(response)?.let {
                //return fault
                callback.call(it)
            } ?: run {
                // onSuccess runs before the callback, so its work on the body is done by the time
                // the caller is told of success.
                onSuccess?.invoke(response.body()!!)
                callback.call(null)
            }
        }

    }

    /**
     * List variant. The has-more flag always comes from the parsed LorvirixResponse, while the
     * items come from convertFunc or from parsedData.
     */
    fun <T : ObjectInstance> wrapCallback(callback: ObjectsListCallback<T>, convertFunc: ((responseBody: JsonObject) -> List<T>)? = null): Callback<JsonObject> = object : Callback<JsonObject>{
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            handleException(t, callback)
        }

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            //check if there is a error
            faultHelper.tryExtractFault(response)?.let {
                //return error
                callback.call(null, false, it)
            } ?: run {
                //no error
                //extract the data from the response
                val body = response.body()
                if(body != null){
                    val lorvirixResponse = transformToLorvirixResponse(response)!!
                    //cast the data to List<T>
                    if(convertFunc != null){
                        val data = convertFunc(body)
                        // Paging still comes from the parsed LorvirixResponse, even when
                        // convertFunc builds the list.
                        callback.call(data, lorvirixResponse.hasMore(), null)
                    } else {
                        try {
                            // The cast checks only that parsedData is a List. When it is not, the
                            // ClassCastException below is turned into a fault.
                            val instanceList = lorvirixResponse.parsedData as List<T>
                            callback.call(instanceList, lorvirixResponse.hasMore(), null)
                        } catch (e: ClassCastException){
                            //fault of invalid object returned should have been object {0}
                            handleException(InvalidObjectException("InstanceObject created does not match Type ${List::class.java} in ${call.request().url}"), callback)
                        }
                    }
                } else {
                    handleException(InvalidObjectException("Missing body for JSON object for ${call.request().url}"), callback)
                }

            }
        }
    }


    /**
     * Does nothing unless the body has attachments. Otherwise it walks every file property of the
     * instance, nested ones included. For each upload entry, it looks up the entry's data in
     * attachmentsInfo by fileName and skips entries that have no data.
     */
    private fun uploadAttachments(baseInstance: BaseInstance, bodyAttachments: List<FileBodyProperty>?, attachmentsInfo: Map<String, Any?>){
        if(bodyAttachments.isNullOrEmpty())
            return
        val list: List<FilePropertyInstance> = cortexUtils.getFilePropertiesRecursive(baseInstance, true) ?: emptyList()
        list.forEach { property ->
            //check for the upload info for this property
            val uploadInfo = property.value
            uploadInfo?.let {
                it.uploads!!.forEach { file ->
                    attachmentsInfo[file.fileName]?.let { data ->
                        //get the facet
                        val facet = it.getFacet(file.name)
                        //bitmaps are uploaded through the image upload command
                        if (data is Bitmap){
                            // Bitmap data goes through the UploadImageCommand fetched from Koin,
                            // together with the file and its facet.
                            KoinJavaComponent.get(UploadImageCommand::class.java).execute(
                                    data, file, facet, null
                            )
                        } else {
                            // Any other data is serialized and sent by assetUploader. It is then
                            // cached on the facet, when one exists for the upload's name.
                            assetUploader.uploadFile(cortexUtils.serializeObject(data), file)
                            facet?.cacheData(data, null)
                        }
                    }
                }
            }
        }
    }
}
