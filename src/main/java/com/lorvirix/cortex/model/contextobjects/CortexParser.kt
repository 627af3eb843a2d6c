/*
 * Converts Gson JSON trees into the package's model objects, with date handling delegated to
 * CortexUtils. parse reads one keyed field and converts it to the requested class.
 * createObjectInstance picks a class from the "object" and "type" fields through
 * ClassContextMapper and builds it reflectively. instantiatePropertyInstance picks a property
 * wrapper from a definition's type. Many built objects receive this parser back, so nested values
 * go through the same conversion path. The three collaborators are injected lazily through Koin,
 * with Gson taken from the "gson" qualifier.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ACLObject
import com.lorvirix.cortex.model.ConnectionTarget
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.FileState
import com.lorvirix.cortex.model.PropertyType
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference
import java.io.IOException
import java.lang.reflect.Constructor
import java.text.ParseException
import java.util.Date
import java.util.LinkedList
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class CortexParser : KoinComponent {
    private val cortexUtils: CortexUtils by inject()
    private val classContextMapper: ClassContextMapper by inject()
    private val gson : Gson by inject(named("gson"))

    /**
     * Returns null when the container is null or the key is absent. Otherwise it branches on the
     * Kotlin class of returnType, so Java primitive and boxed classes such as int and Integer
     * reach the same branch. A class with no branch throws RuntimeException.
     */
    private fun parseValueOrNull(container: JsonObject?, key: String, returnType: Class<*>): Any? {
        if (container == null) { return null }
        val value = container.get(key) ?: return null
        return when(returnType.kotlin) {
            String::class -> value.asString
            Boolean::class -> value.asBoolean
            Int::class, Int::class -> value.asInt
            Long::class -> value.asLong
            JsonArray::class -> value.asJsonArray
            JsonObject::class -> value.asJsonObject
            JsonElement::class -> value
            ObjectId::class -> ObjectId(value.asString)
            // Only the Date branch catches conversion failures: the trace is printed and null is
            // returned. Failures in the other branches reach the caller.
            Date::class -> {
                try {
                    dateFromString(value.asString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            // Wrapper types get the nested JSON object, and some also get this parser so they can
            // parse their own fields.
            Reference::class -> value.asJsonObject?.let { Reference(it) }
            ACLLevel::class -> ACLObject.aclLevelFromNumber(value.asInt)
            ConnectionTarget::class -> value.asJsonObject?.let { ConnectionTarget(it, this) }
            FilePropertyValue::class -> value.asJsonObject?.let { FilePropertyValue(it, this) }
            FileState::class -> FileState.fileState(value.asInt)
            Facet::class -> value.asJsonObject?.let { Facet(it, this) }
            else -> throw RuntimeException("type not supported: " + returnType)
        }
    }

    /**
     * Each array element is deserialized on its own with the injected Gson, and element order is
     * kept.
     */
    fun <T> asList(jsonArray: JsonArray, type: Class<T>): List<T> {
        return jsonArray.map { gson.fromJson(it, type) }
    }

    fun createObjectInstance(attributes: JsonObject): ObjectInstance? {
        // The "object" field must be present. "type" is optional, and both a missing value and
        // JSON null give a null instanceType.
        val objectName = attributes["object"].asString
        val typeElement = attributes["type"]
        val instanceType = if (typeElement != null && !typeElement.isJsonNull) typeElement.asString else null
        var foundInstance: ObjectInstance? = null

        val extensionClass = classContextMapper.getClassForContext(objectName, instanceType)
        var constructor: Constructor<*>? = null
        var lookforClass = extensionClass
        // When the mapper has no class for this context, nothing is built and null is returned.
        if(extensionClass!=null) {
            // walk up the class hierarchy until a (JsonObject, CortexParser) constructor is found
            while (constructor==null) {
                try {
                    constructor = lookforClass!!.getDeclaredConstructor(
                        JsonObject::class.java,
                        CortexParser::class.java
                    )
                    foundInstance = constructor.newInstance(attributes, this)
                }
                catch (e: Exception) {
                    // Any failure to find or call the constructor moves the search to the
                    // superclass and prints the trace. If the constructor was found but
                    // newInstance threw, constructor is already set, so the loop ends and null is
                    // returned.
                    lookforClass = lookforClass!!.superclass as Class<out ObjectInstance>
                    e.printStackTrace()
                }
            }
        }
        return foundInstance
    }

    /**
     * An empty array gives null, not an empty list. Elements that build no instance are skipped,
     * and the rest keep their array order.
     */
    fun createObjectInstances(attributes: JsonArray): MutableList<ObjectInstance>? {
        return if (attributes.size() > 0) {
            val instances = LinkedList<ObjectInstance>()
            for (el in attributes) {
                val jsonObj = el.asJsonObject
                val instance = createObjectInstance(jsonObj)
                if (instance != null) {
                    instances.add(instance)
                }
            }
            instances
        }
        else { null }
    }

    /**
     * Parses with an explicit format, unlike the single-argument overload at the end of the class.
     */
    @Throws(ParseException::class)
    fun dateFromString(dateString: String, format: DateParseFormat): Date? {
        return cortexUtils.dateFromString(dateString, format)
    }

    fun getAgeFromDateOfBirth(dob: Date?): Int? {
        return cortexUtils.getAgeFromDateOfBirth(dob)
    }

    /**
     * Array values always become ArrayPropertyInstance, whatever the definition type. Other values
     * are chosen by type, and types with no branch are wrapped as strings. Any exception, such as
     * a failed cast or a null dateOnly, is printed, and whatever was built so far is returned,
     * possibly null.
     */
    fun instantiatePropertyInstance(propertyDefinition: PropertyDefinition, value: Any): PropertyInstance? {
        var propertyInstance: PropertyInstance? = null
        try {
            if (value is JsonArray) {
                propertyInstance = ArrayPropertyInstance(definition = propertyDefinition, jsonArrayValue = value, parser = this)
            }
            else {
                when (propertyDefinition.type) {
                    PropertyType.Boolean -> propertyInstance = BooleanPropertyInstance(value as JsonElement)
                    PropertyType.Date -> {
                        // For example, a Date property with dateOnly true parses with YYYY_MM_DD,
                        // and with false it parses with Long.
                        val dateParseFormat = if(propertyDefinition.dateOnly!!) DateParseFormat.YYYY_MM_DD else DateParseFormat.Long
                        propertyInstance = DatePropertyInstance(dateParseFormat, value as JsonElement, this)
                    }
                    PropertyType.String -> propertyInstance = StringPropertyInstance(value as JsonElement)
                    PropertyType.Number -> propertyInstance = NumberPropertyInstance(value as JsonElement)
                    PropertyType.Document -> propertyInstance = DocumentPropertyInstance(propertyDefinition, value as JsonElement, this)
                    PropertyType.File -> propertyInstance = FilePropertyInstance(value as JsonElement, this)
                    // Any is the only branch that passes the value on uncast.
                    PropertyType.Any -> propertyInstance = AnyPropertyInstance(value)
                    PropertyType.Reference -> propertyInstance = ReferencePropertyInstance(value as JsonElement)
                    else -> propertyInstance = StringPropertyInstance(value as JsonElement)
                }
            }
            // Object values also carry an id, read from their "_id" field.
            if (value is JsonObject) {
                propertyInstance!!.Id = parse(value as JsonObject?, "_id", ObjectId::class.java)
            }
            propertyInstance!!.definition = propertyDefinition
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return propertyInstance
    }

    fun objectInstanceWithAttributes(attributes: JsonObject): ObjectInstance {
        return ObjectInstance(attributes, this)
    }

    /**
     * The cast is unchecked, so a null result passes through as null.
     */
    fun <T> parse(container: JsonObject?, key: String, classType: Class<T>): T? {
        return parseValueOrNull(container,key, classType) as T
    }

    /**
     * A null response, a body that fails to read and a malformed body all yield null.
     */
    fun parseOkHttpResponse(response: Response?): JsonObject? {
        return if(response==null) null
        else {
            try {
                // The body is streamed as characters straight into Gson, not read into a string
                // first.
                gson.fromJson(response.body?.charStream(),JsonObject::class.java)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }
    }

    @Throws(ParseException::class)
    fun stringFromDate(date: Date, format: DateParseFormat): String? {
        return cortexUtils.stringFromDate(date = date, format = format)
    }

    /**
     * Parses with whatever default format CortexUtils applies when none is given.
     */
    @Throws(ParseException::class)
    fun dateFromString(dateString: String): Date? {
        return cortexUtils.dateFromString(dateString)
    }
}
