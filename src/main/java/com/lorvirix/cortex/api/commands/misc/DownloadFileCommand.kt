/*
 * Downloads a file through the API and hands its body to the caller as an unread InputStream. The
 * path is converted by cortexUtils before the request is enqueued. The response handler then
 * checks, in order, for a server fault parsed from an unsuccessful response's error body, then for
 * a body whose Content-Type is not JSON. Anything else becomes a generic parse exception passed to
 * handleException, and network failures go through handleException too.
 */
package com.lorvirix.cortex.api.commands.misc

import android.util.Log
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.InputStream

/**
 * A command for downloading a file
 */
class DownloadFileCommand(private val commandHelper: CommandHelper) {

    fun execute(filePath: String, callback: ObjectFaultCallback<InputStream>) {
        commandHelper.api.downloadFileAtPath(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(filePath)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())


                // An unsuccessful response without a parsable fault does not stop here and falls
                // through to the body checks below.
                if (!response.isSuccessful) {
                    response.errorBody()?.let { errorBody ->
                        commandHelper.faultHelper.consumeJsonFromResponseBody(errorBody)?.let { json ->
                            commandHelper.faultHelper.tryExtractFault(json)?.let { fault ->
                                callback.call(null, fault)
                                return
                            }
                        }
                    }
                }

                // The Content-Type comparison is exact, so a header with extra parameters such as
                // a charset counts as non-JSON and its body is handed over as a stream.
                response.body()?.let { body ->
                    if ("application/json" != response.raw().headers.get("Content-Type")) {
                        // The body is left open so the caller can read the stream; closing it is
                        // then up to the caller.
                        callback.call(body.byteStream(), null)
                        return
                    }
                    // A JSON body is closed and treated as a failure, reaching the exception
                    // below.
                    body.close()
                }

                commandHelper.handleException(RuntimeException("Unable to parse input stream from " + call.request().url), callback)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + this.javaClass.toString() + " url: " + call.request().url, t)
                commandHelper.handleException(t, callback)
            }
        })
    }

}
