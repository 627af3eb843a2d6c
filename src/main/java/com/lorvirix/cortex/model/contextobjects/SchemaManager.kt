package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgSchemasCommand
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Collections
import java.util.LinkedList

/**
 * Keeps parsed schemas in memory and stores the downloaded schema array plus its eTag as two files
 * in appFilesDir, so a download happens only when the session eTag differs from the stored one.
 */
class SchemaManager constructor(private val appFilesDir: File): KoinComponent {

    companion object {
        /**
         * Both values are used as file names inside appFilesDir; the eTag file is named by
         * kLatestSchemaETagPrefsKey.
         */
        const val kLatestSchemaETagPrefsKey = "kLatestSchemaETagPrefsKey"
        const val kLatestSchemaFilename     = "kLatestSchemaFilename"
    }

    private val getOrgPublicInfoCommand: GetOrgPublicInfoCommand by lazy {
        getKoin().rootScope.get(GetOrgPublicInfoCommand::class, null, null)
    }

    private val getOrgSchemasCommand: GetOrgSchemasCommand by lazy {
        getKoin().rootScope.get(GetOrgSchemasCommand::class, null, null)
    }

    private val sessionInfo: SessionInfo by lazy {
        getKoin().rootScope.get(SessionInfo::class, null, null)
    }

    private val cortexParser: CortexParser by lazy {
        getKoin().get(CortexParser::class, null, null)
    }

    val schemaManagerScope = CoroutineScope(Dispatchers.IO)

    private var classes: List<ObjectDefinition>? = LinkedList()
    private var otherSchemas: List<BaseDefinition> = LinkedList()
    val schemasPath = File(appFilesDir, kLatestSchemaFilename)

    private fun deleteAnyStoredSchemasAndETag() {

        if (this.schemasPath.exists()) {
            this.schemasPath.delete()
        }

        File(appFilesDir, kLatestSchemaETagPrefsKey).apply {
            if (this.exists()) {
                this.delete()
            }
        }
    }

    private fun downloadSchemas(eTag: String, callback: ObjectFaultCallback<List<ObjectDefinition>>) {
        val schemaCallback = ObjectFaultCallback<JsonArray> { schemas, fault ->
            if (fault == null) {
                // we got schemas, store them.
                storeLatestSchemas(eTag, schemas)
                // now return an array of the new parsed schemas back to the client asyncronously (because we need to move off this thread onto the coroutine thread to parse the schemas.
                schemaManagerScope.launch {
                    // Storing runs in its own coroutine alongside this parse; the callback is
                    // called from an IO dispatcher thread, not the caller's thread.
                    classes = parseObjectDefinitions(schemas)
                    callback.call(classes, null)
                }
            } else {
                callback.call(null, fault)
            }
        }
        getOrgSchemasCommand.execute(schemaCallback)
    }

    private fun shouldDownloadLatestSchemas(eTag: String?): Boolean {

        // A null or empty eTag never triggers a download, so the caller falls back to the stored
        // schemas.
        if (eTag == null || eTag.isEmpty()) return false

        // does file exist?
        val file = File(appFilesDir, kLatestSchemaETagPrefsKey)
        if (!file.exists()) {
            return true // definately download the context objects now since there are none stored on the file system!
        }

        // read the stored eTag from file.
        var line: String? = null
        // If reading fails, line stays null and compares unequal to the non-empty eTag, so a
        // download follows.
        try {
            line = file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // compare the retrieved etag with the parameter thetag, if different, we should download.
        return line != eTag
    }

    /**
     * The eTag is written only after the schemas file, so a failure while writing schemas leaves
     * the new eTag unstored and the next check downloads again.
     */
    fun storeLatestSchemas(eTag: String, schemas: JsonArray) : Job {
        return schemaManagerScope.launch {
            try {
                var exists = schemasPath.exists()
                if (!exists) {
                    exists = schemasPath.createNewFile()
                }
                if (exists) {
                    val gson = Gson()
                    val writer = JsonWriter(FileWriter(schemasPath))
                    gson.toJson(schemas, writer)
                    writer.close()

                    // write the eTag.
                    val file = File(appFilesDir, kLatestSchemaETagPrefsKey)
                    val stream = FileOutputStream(file)
                    stream.write(eTag.toByteArray(Charsets.UTF_8))
                    stream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun getDefinition(name: String?): ObjectDefinition? {
        // Names match ignoring case; returns null until definitions have been loaded.
        return classes?.firstOrNull { x -> x.name.equals(name, ignoreCase = true) }
    }

    fun getNonContextObjectDefinition(name: String?): BaseDefinition? {
        return otherSchemas.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    fun getObjectDefinitions(callback: ObjectFaultCallback<List<ObjectDefinition>>) {

        // An empty list is treated like an unloaded one and triggers a fresh load.
        if (classes.isNullOrEmpty()) {

            // TODO: when we know whether or not the eTag is being currently downloaded or not, must wait inside callback for that process to end if it is still running, and then continue with the get of the local schemas.

            getOrgPublicInfoCommand.execute(object : ObjectFaultCallback<JsonObject> {
                // Public info supplies a missing eTag and refreshes a known one. The result and
                // fault are not inspected; the eTag is read again from sessionInfo after the
                // public info request completes.
                override fun call(`object`: JsonObject?, fault: Fault?) {
                    getObjectDefinitions(sessionInfo.schemasETag, callback)
                }
            })

        } else {
            // Callers get a read-only view, so they cannot change the cached list.
            callback.call(Collections.unmodifiableList(this.classes), null)
        }

    }

    /**
     * Returns null when the file is missing, empty or unreadable. On those errors both stored
     * files are deleted, so the missing eTag file forces a download on the next check.
     */
    suspend fun loadLocalSchemas() : List<ObjectDefinition>? {
        if (this.schemasPath.exists()) {
            val gson = Gson()
            var reader: JsonReader? = null
            try {
                reader = JsonReader(FileReader(this.schemasPath))
                val element = gson.fromJson<JsonElement>(reader, JsonElement::class.java)
                // an empty file yields no element at all
                if (element == null || element is JsonNull) {
                    deleteAnyStoredSchemasAndETag()
                } else {
                    val schemas = element.asJsonArray
                    return parseObjectDefinitions(schemas)
                }
            } catch (ex: FileNotFoundException) {
                ex.printStackTrace()
                deleteAnyStoredSchemasAndETag()
            } catch (ex: JsonIOException) {
                ex.printStackTrace()
                deleteAnyStoredSchemasAndETag()
            } catch (ex: JsonSyntaxException) {
                ex.printStackTrace()
                deleteAnyStoredSchemasAndETag()
            } finally {
                try {
                    // Runs on the early return too, so the reader is closed once parsing finishes.
                    reader?.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * Side effect: replaces otherSchemas with the non-extensible schemas; only the extensible ones
     * are returned as ObjectDefinition. Every array element must be a JSON object.
     */
    suspend fun parseObjectDefinitions(schemas: JsonArray) = withContext(Dispatchers.IO) {
        val extensibleSchemas = LinkedList<JsonObject>()
        val baseSchemas = LinkedList<JsonObject>()

        schemas.forEach { schema ->
            val jsonObject = schema.asJsonObject

            // The "extensible" flag decides which list a schema joins; the parsed value is cast
            // straight to Boolean.
            val isExtensible = cortexParser.parse(jsonObject, "extensible", Boolean::class.java) as Boolean
            if (isExtensible) {
                extensibleSchemas.add(jsonObject)
            } else {
                baseSchemas.add(jsonObject)
            }
        }

        otherSchemas = baseSchemas.map { jsonObject -> BaseDefinition(jsonObject, cortexParser) }

        return@withContext extensibleSchemas.map { jsonObject -> ObjectDefinition(jsonObject, cortexParser) }
    }

    private fun getObjectDefinitions(eTag: String?, callback: ObjectFaultCallback<List<ObjectDefinition>>) {

        if (eTag != null) {

            val doDownload = this.shouldDownloadLatestSchemas(eTag)

            if (doDownload) {
                this.downloadSchemas(eTag, callback)
            } else {
                // load local schemas.
                // run in a coroutine, so that we can return the list of schemas from a function off the main thread!
                schemaManagerScope.launch {
                    // A null result means the local copy was unusable, so stored files are cleared
                    // and the schemas downloaded again.
                    this@SchemaManager.classes = loadLocalSchemas()
                    if (classes != null) {
                        // we could have been cleaned completely, and we need to re-download them. eg. db change.
                        callback.call(Collections.unmodifiableList(classes), null)
                    } else {
                        // that calls back with null, we should download them now instead.
                        this@SchemaManager.deleteAnyStoredSchemasAndETag()
                        this@SchemaManager.downloadSchemas(eTag,callback)
                    }
                }

            }

        } else {
            callback.call(null, null)
        }
    }

}
