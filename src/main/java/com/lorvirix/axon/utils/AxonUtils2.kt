package com.lorvirix.axon.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorvirix.axon.flask.BuildConfig
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.base.AxonFault
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject

@Suppress("unused", "BlockingMethodInNonBlockingContext")
class AxonUtils2 : KoinComponent {

    private val helper: LocalizationHelper by inject()

    private val resources: Resources by inject()

    private val cortexParser: CortexParser by inject()

    fun assertDebugMode(errorMessage: String) {
        // Only debug builds throw. Elsewhere this is a no-op.
        if (BuildConfig.BUILD_TYPE.contentEquals("debug")) {
            throw AssertionError(errorMessage)
        }
    }

    fun <T> assertDebugModeOrNull(errorMessage: String?): T? {
        // Outside debug builds this returns null, so callers can fall back instead of crashing.
        if (BuildConfig.BUILD_TYPE.contentEquals("debug")) {
            throw AssertionError(errorMessage)
        }
        return null
    }

    @Throws(IOException::class)
    fun byteArrayFromFile(file: File): ByteArray? {
        val bytes = ByteArray(file.length().toInt())
        val buf = BufferedInputStream(FileInputStream(file))
        buf.use { it.read(bytes, 0, bytes.size) }
        return bytes
    }

    /**
     * @param errorKey = a local error key which would need to hit up the string dictionary for the message.
     * @param path     = The dot (.) path to the property that generated this attribute, if applicable.
     * @return a converted AxonFault if possible or NULL if the conversion fails
     */
    fun createLegacyAxonFault(errorKey: String, path: String? = null): Fault? {
        // Null when the key has no mapped string resource, so each fault built from this may
        // itself be null.
        val key = helper.getLegacyErrorStringResourceFor(errorKey)
        return if (key != null) {
            AxonFault("Local fault", "kError", resources.getString(key), path, null, null)
        } else null
    }

    /**
     * Converts a String object into a Java Date based on a DateParseFormat object
     *
     * @param date     string representation of a date
     * @param dateOnly if True, this is a date with no time component
     * @return A new Date object
     */
    @Throws(ParseException::class)
    fun dateFromString(date: String?, dateOnly: Boolean): Date? {
        return if (dateOnly) {
            // A date-only string is parsed as YYYY_MM_DD, anything else as Long2. A null date
            // throws NullPointerException here rather than producing null.
            cortexParser.dateFromString(date!!, DateParseFormat.YYYY_MM_DD)
        } else {
            cortexParser.dateFromString(date!!, DateParseFormat.Long2)
        }
    }

    /**
     * checks if the file exists on the filesystem
     *
     * @param path     directory of the file
     * @param fileName name of the file
     * @return true if the file exists
     */
    fun fileExists(path: String, fileName: String): Boolean {
        val file = File(path, fileName)
        return file.exists()
    }

    /**
     * attempt to retrieve an activity from a given context
     */
    fun getActivity(context: Context?): Activity? {
        if (null == context) {
            return null
        }
        // Unwraps nested ContextWrappers through baseContext until an Activity is found. A context
        // that is not a wrapper ends the search with null.
        if (context is ContextWrapper) {
            return if (context is Activity) {
                context
            } else {
                getActivity(context.baseContext)
            } //recursive block
        }
        return null
    }

    /**
     * Takes the response body object and returns the data wrapped in a JsonObject.
     *
     * @param response = retrofit response body in the form of a JsonObject.
     * @return a JsonObject to transform further.
     * @throws JsonParseException error
     */
    @Throws(JsonParseException::class)
    fun getJSonObjectFromResponseBody(response: Response?): JsonObject? {
        if (response == null) {
            val fault = createLegacyAxonFault("FAULT_EMPTY_RESPONSE")
            throw JsonParseException(fault)
        }
        val rawJsonString: String?
        try {
            // string() consumes the body, so it cannot be read again afterwards. A response with
            // no body leaves rawJsonString null, which Gson maps to null and which the check below
            // reports as FAULT_EMPTY_OBJECT.
            rawJsonString = response.body?.string()
        } catch (e: IOException) {
            val fault = createLegacyAxonFault("FAULT_EMPTY_OBJECT")
            throw JsonParseException(fault)
        }
        val jsonObject: JsonObject?
        try {
            jsonObject = Gson().fromJson(rawJsonString, JsonObject::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            val fault = createLegacyAxonFault("FAULT_PARSE_ERROR")
            throw JsonParseException(fault)
        }
        // Gson returns null instead of throwing for null or empty input, so an empty body ends up
        // here.
        if (null == jsonObject) {
            val fault = createLegacyAxonFault("FAULT_EMPTY_OBJECT")
            throw JsonParseException(fault)
        }
        val objectType = jsonObject["object"]
        // A body whose "object" field is "fault" is turned into a thrown LocalFault carrying the
        // server's code and message, so this method only returns non-fault objects.
        if (objectType != null && !objectType.isJsonNull && objectType.asString.equals("fault", ignoreCase = true)) {
            val code = jsonObject["code"].asString
            val msg = jsonObject["message"]
            val fault = LocalFault.createLocalFault(code, msg.asString, null)
            throw JsonParseException(fault)
        }
        return jsonObject
    }

    /**
     * Takes the response body object and returns the data wrapped in an ObjectInstance.
     *
     * @param response = retrofit json object representation of an ObjectInstance.
     * @return an ObjectInstance object derived from the response body.
     * @throws JsonParseException error
     */
    @Throws(JsonParseException::class)
    fun getObjectInstanceFromResponseBody(response: Response): ObjectInstance {
        // Never null here, because getJSonObjectFromResponseBody throws rather than returning
        // null.
        val jsonObject = getJSonObjectFromResponseBody(response)

        var instance: ObjectInstance? = null

        if (null != jsonObject) {
            try {
                instance = cortexParser.createObjectInstance(jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
                val fault = createLegacyAxonFault("FAULT_PARSE_ERROR")
                throw JsonParseException(fault)
            }
        }

        // Also reached when createObjectInstance returns null without throwing.
        if (null == instance) {
            val fault = createLegacyAxonFault("FAULT_EMPTY_OBJECT")
            throw JsonParseException(fault)
        }
        return instance
    }

    /**
     * Takes the response body object and returns the data wrapped in an ObjectInstance list if present.
     *
     * @param response = retrofit json object representation of a list of ObjectInstances.
     * @return a List<ObjectInstance> object derived from the response body.
     * @throws JsonParseException error
     */
    @Throws(JsonParseException::class)
    fun getObjectInstanceListFromResponseBody(response: Response): List<ObjectInstance> {
        val json = getJSonObjectFromResponseBody(response)
        val data = json?.getAsJsonArray("data")

        val instanceList: MutableList<ObjectInstance> = ArrayList()

        // Items that fail to parse or are not objects are logged and skipped. A body without a
        // "data" array yields an empty list, not an error.
        data?.forEach { item ->
            try {
                val jsonObject = item.asJsonObject
                val instance = cortexParser.createObjectInstance(jsonObject)
                if (null != instance) {
                    instanceList.add(instance)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return instanceList
    }


    /**
     * Saves a Bitmap Instance to the specified file path
     *
     * @param bitmap Bitmap to be saved
     * @param path   destination address
     */
    @Throws(IOException::class)
    suspend fun saveBitmapFile(path: String, fileName: String, bitmap: Bitmap) {
        // Runs on Dispatchers.IO so the blocking file write does not block the calling dispatcher.
        // An existing file with the same name is overwritten.
        withContext(Dispatchers.IO) {
            val file = File(path, fileName)
            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value of 90 does not change the output.
            out.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, it)
                it.flush()
            }
        }
    }

    /**
     * Saves the contents of an inputStream into a file on disk.
     *
     * @param inputStream the input stream.
     * @param filePath    the destination directory on disk.
     */
    @Throws(IOException::class)
    suspend fun saveInputStreamAsFile(fileName: String, inputStream: InputStream, filePath: String) {
        // An existing file with the same name is overwritten.
        withContext(Dispatchers.IO) {
            val file = File(filePath, fileName)
            val out = FileOutputStream(file)
            // readBytes loads the whole stream into memory before writing. The stream is closed
            // below, so callers cannot reuse it after this call.
            inputStream.use { input ->
                out.use {
                    it.write(input.readBytes())
                    it.flush()
                }
            }
        }
    }
}
