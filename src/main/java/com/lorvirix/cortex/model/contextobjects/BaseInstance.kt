/*
 * Builds a client-side view of a server object from a JSON attribute object and answers typed
 * lookups on it. The constructor runs updateWithAttributes. That method reads the fixed fields
 * through the CortexParser and resolves the object's definition through the injected
 * SchemaManager. It then calls configureProperties, which turns each attribute the definition
 * knows about into a PropertyInstance. Those go into the custom map when the key starts with "c_",
 * and into the base map otherwise. Each typed accessor asks typeForPropertyWithName for the
 * declared type first and only then reads and casts the stored value, so a missing definition
 * makes every typed read return null or false.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ACLObject
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.PropertyType
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.text.ParseException
import java.util.Date
import java.util.UUID

/**
 * The consumer of a BaseInstance object is responsible for managing the
 * differences between status of the instance and the server's representation
 * of the instance. Modifying this object does not automatically update the
 * server.
 */
abstract class BaseInstance(attributes: JsonObject, val cortexParser: CortexParser) : KoinComponent {

    lateinit var id: ObjectId

    open var objectDefinition: BaseDefinition? = null

    var subclassType: String? = null

    var creator: Reference? = null

    var updated: Date? = null

    var created: Date? = null

    var eTag: String? = null

    var access: ACLLevel? = null

    var accessRoles: List<ObjectId>? = null

    var shared: Boolean? = null

    var baseProperties: MutableMap<String, PropertyInstance>? = null

    var customProperties: MutableMap<String, PropertyInstance>? = null

    var connections: List<Connection>? = null

    /**
     * Declared above the init block so the Koin delegate already exists when the constructor calls
     * updateWithAttributes; moving it below init would leave it unset during that first call.
     */
    private val schemaManager by inject<SchemaManager>()

    init {
        updateWithAttributes(attributes, this.cortexParser)
    }

    /**
     * Uses only id, which is consistent with equals because equal instances always share an id.
     */
    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    /**
     * Equal only to an ObjectInstance with the same id and equal custom property maps; base
     * properties and the other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is ObjectInstance) {
            return false
        }

        return this.id == other.id && this.customProperties == other.customProperties
    }

    open fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser){

        // The "_id" attribute is required: a null parse result throws here, before any other field
        // is set.
        this.id = cortexParser.parse(attributes, "_id", ObjectId::class.java)!!

        val definition = cortexParser.parse(attributes, "object", String::class.java)
        // A definition is searched first among context objects and then among non-context ones; if
        // both miss, objectDefinition stays null and configureProperties later adds no properties.
        this.objectDefinition = this.schemaManager.getDefinition(definition) ?: this.schemaManager.getNonContextObjectDefinition(definition)
        this.subclassType = cortexParser.parse(attributes, "type", String::class.java)
        this.creator = cortexParser.parse(attributes, "creator", Reference::class.java)
        this.created = cortexParser.parse(attributes, "created", Date::class.java)
        this.updated = cortexParser.parse(attributes, "updated", Date::class.java)
        this.eTag = cortexParser.parse(attributes, "ETag", String::class.java)
        // The server sends access as a number, which is mapped to an ACLLevel here.
        this.access = ACLObject.aclLevelFromNumber(cortexParser.parse(attributes, "access", Int::class.java))
        // accessRoles keeps its previous value when the attribute is absent; each element must be
        // a JSON string holding an ObjectId.
        val roles = attributes.getAsJsonArray("accessRoles")
        if (roles != null) {
            val objectIds: MutableList<ObjectId> = ArrayList()
            for (element in roles) {
                val roleId = element.asString
                objectIds.add(ObjectId(roleId))
            }
            accessRoles = objectIds
        }
        this.shared = cortexParser.parse(attributes, "shared", Boolean::class.java)

        // Runs last because property parsing depends on objectDefinition and subclassType set
        // above.
        this.configureProperties(attributes, cortexParser)
    }

    /**
     * Merges a fresher copy into this one: id is always taken, while each other listed field keeps
     * its current value when the source's is null.
     */
    fun updateWithObjectInstance(objectInstance: BaseInstance) {
        this.id = objectInstance.id
        this.objectDefinition = objectInstance.objectDefinition ?: this.objectDefinition
        this.creator = objectInstance.creator ?: this.creator
        this.updated = objectInstance.updated ?: this.updated
        this.access = objectInstance.access ?: this.access
        this.shared = objectInstance.shared ?: this.shared
        this.created = objectInstance.created ?: this.created
        this.baseProperties = objectInstance.baseProperties ?: this.baseProperties
        this.customProperties = objectInstance.customProperties ?: this.customProperties
        this.connections = objectInstance.connections ?: this.connections
    }

    /**
     * Base properties win over custom ones with the same name; returns null when neither map has
     * the name.
     */
    fun getProperty(name: String): PropertyInstance? {
        return when {
            baseProperties?.get(name) != null -> baseProperties!![name]!!
            customProperties?.get(name) != null -> customProperties!![name]!!
            else -> null
        }
    }

    /** Path components are separated by dots, e.g. "c_document.c_field". */
    fun valueForPropertyAtPath(path: String): Any? {
        // Splits on dots and drops trailing empty pieces, so "c_doc.c_field." becomes ["c_doc",
        // "c_field"].
        return valueForPropertyAtPathComponents(path.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().toList())
    }

    /**
     * Walks one path component per call through nested document maps, whose values are
     * PropertyInstances.
     */
    private fun getValueFromDocumentAtSubPath(documentPropertyValue: Map<String, PropertyInstance>, pathComponents: List<String>?): Any? {
        if (documentPropertyValue.isEmpty()) {
            return null
        }

        if (pathComponents.isNullOrEmpty()) {
            return null
        }

        val subProperty = documentPropertyValue[pathComponents[0]]
        if (subProperty != null) {
            // On the last component the value is returned as is; otherwise descent continues only
            // when the value is itself a map.
            if (pathComponents.size == 1) {
                return subProperty.value
            } else if (subProperty.value is Map<*, *>) {
                return getValueFromDocumentAtSubPath(subProperty.value as Map<String, PropertyInstance>, pathComponents.subList(1, pathComponents.size))
            }
        }
        return null
    }

    /**
     * A single component is a direct lookup; longer paths require the first component to be a
     * non-empty Document property, and the rest are resolved inside it.
     */
    fun valueForPropertyAtPathComponents(pathComponents: List<String>): Any? {
        if (pathComponents.isEmpty()) {
            return null
        }

        if (pathComponents.size == 1) {
            return valueForPropertyWithName(pathComponents[0])
        }

        val sValueDocument = documentValueWithPropertyName(pathComponents[0])
        if (!sValueDocument.isNullOrEmpty()) {
            return getValueFromDocumentAtSubPath(sValueDocument, pathComponents.subList(1, pathComponents.size))
        }

        return null
    }

    /**
     * Each typed getter below returns null when the declared type differs, including BaseUnknown
     * for names the definition lacks; a stored value of another class makes the cast throw.
     */
    fun stringValueWithPropertyName(name: String): String? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.String -> valueForPropertyWithName(name) as String?
            else -> null
        }
    }

    @Deprecated("")
    fun dateValueWithPropertyName(name: String): Date? {
        // Returns the value directly when it is already a Date; a string is parsed as a date only
        // when the property is marked dateOnly, else in the long format. A ParseException is
        // printed and yields null.
        if (typeForPropertyWithName(name) != PropertyType.Date) {
            return null
        }
        var dateValue: Date? = null
        val propertyValue = valueForPropertyWithName(name)
        if (propertyValue != null) {
            if (propertyValue is Date) {
                dateValue = propertyValue
            } else {
                val ctxObject = objectDefinition
                val propDefinition: PropertyDefinition? = ctxObject?.propertyWithName(name, subclassType)
                val format: DateParseFormat = when {
                    propDefinition?.dateOnly == true -> DateParseFormat.YYYY_MM_DD
                    else -> DateParseFormat.Long
                }

                try {
                    // Uses the parser held since construction; the overload below takes one from
                    // the caller.
                    dateValue = cortexParser.dateFromString(propertyValue as String, format)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        return dateValue
    }

    /**
     * Same logic as the deprecated variant, but parses with the given CortexParser.
     */
    fun dateValueWithPropertyName(name: String, cortexParser: CortexParser): Date? {
        if (typeForPropertyWithName(name) != PropertyType.Date) {
            return null
        }
        var dateValue: Date? = null
        val propertyValue = valueForPropertyWithName(name)
        if (propertyValue != null) {
            if (propertyValue is Date) {
                dateValue = propertyValue
            } else {
                val ctxObject = objectDefinition
                val propDefinition: PropertyDefinition? = ctxObject?.propertyWithName(name, subclassType)
                val format: DateParseFormat = when {
                    propDefinition?.dateOnly == true -> DateParseFormat.YYYY_MM_DD
                    else -> DateParseFormat.Long
                }

                try {
                    dateValue = cortexParser.dateFromString(propertyValue as String, format)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        return dateValue
    }

    /**
     * Never returns null: false covers a type mismatch and a missing value alike.
     */
    fun booleanValueWithPropertyName(name: String): Boolean {
        return when (typeForPropertyWithName(name)) {
            PropertyType.Boolean -> (valueForPropertyWithName(name) ?: false) as Boolean
            else -> false
        }
    }

    fun numberValueWithPropertyName(name: String): Number? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.Number -> valueForPropertyWithName(name) as Number?
            else -> null
        }
    }

    fun objectIdValueWithPropertyName(name: String): ObjectId? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.ObjectId -> valueForPropertyWithName(name) as ObjectId?
            else -> null
        }
    }

    fun referenceValueWithPropertyName(name: String): Reference? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.Reference -> valueForPropertyWithName(name) as Reference?
            else -> null
        }
    }

    fun fileValueWithPropertyName(name: String): FilePropertyValue? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.File -> valueForPropertyWithName(name) as FilePropertyValue?
            else -> null
        }
    }

    fun UUIDValueWithPropertyName(name: String): UUID? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.UUID -> valueForPropertyWithName(name) as UUID?
            else -> null
        }
    }

    fun documentValueWithPropertyName(name: String): MutableMap<String, PropertyInstance>? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.Document -> valueForPropertyWithName(name) as MutableMap<String, PropertyInstance>?
            else -> null
        }
    }

    /**
     * Expects the value at the path to be a JsonObject of JsonObjects whose members convert to
     * strings. For example, {"en":{"title":"Hi"}} gives a map from "en" to a map from "title" to
     * "Hi". An empty result is returned as null.
     */
    fun mapOfMapValueForPropertyWithName(name: String): Map<String, Map<String, String>>? {
        val propertyValue = valueForPropertyAtPath(name)

        if (propertyValue is JsonObject) {
            val result: MutableMap<String, Map<String, String>> = HashMap()
            for (key in propertyValue.keySet()) {
                val mapValue: MutableMap<String, String> = HashMap()
                val subValue = propertyValue.get(key).asJsonObject
                for (subKey in subValue.keySet()) {
                    mapValue[subKey] = subValue[subKey].asString
                }
                result[key] = mapValue
            }
            return if (result.isNotEmpty()) {
                result
            } else null
        }
        return null
    }

    /** Needs special attention
     * because it can be of any property type
     */
    fun anyValueWithPropertyName(name: String): Any? {
        return when (typeForPropertyWithName(name)) {
            PropertyType.Any -> valueForPropertyWithName(name)
            else -> null
        }
    }

    /**
     * Reads through the dotted-path lookup and unwraps each PropertyInstance in the list. Null
     * values are skipped, so the result may be shorter than the stored array. The cast to T is
     * unchecked, so a wrong T fails only when elements are used.
     */
    fun <T> arrayValueForPropertyWithName(name: String): List<T>? {
        val arrayPropValue = valueForPropertyAtPath(name)
        if (arrayPropValue is List<*>) {
            val result: MutableList<T> = ArrayList()

            for (property in arrayPropValue as List<PropertyInstance>) {
                val propertyValue = property.value
                if (propertyValue != null) {
                    result.add(propertyValue as T)
                }
            }
            return result
        }
        return null
    }

    /**
     * Resolves the name against the definition for the current subclassType; BaseUnknown means no
     * definition or no such property.
     */
    fun typeForPropertyWithName(name: String): PropertyType {
        val propDefinition = objectDefinition?.propertyWithName(name, subclassType)
        return propDefinition?.type ?: PropertyType.BaseUnknown
    }

    /**
     * Same base-before-custom order as getProperty, but returns the raw value rather than the
     * PropertyInstance.
     */
    fun valueForPropertyWithName(name: String): Any? {
        val propInstance = baseProperties?.get(name) ?: customProperties?.get(name)

        return propInstance?.value
    }

    @Deprecated("")
    fun configureProperties(attributes: JsonObject) {
        configureProperties(attributes, this.cortexParser)
    }

    /**
     * With no definition both maps are left as they were. Otherwise they are replaced by fresh
     * maps, so properties from an earlier call do not survive.
     */
    fun configureProperties(attributes: JsonObject, cortexParser: CortexParser) {
        if (objectDefinition == null) {
            return
        }

        baseProperties = HashMap()
        customProperties = HashMap()

        for ((key, value) in attributes.entrySet()) {

            val propDefinition = objectDefinition?.propertyWithName(key, subclassType)
                    ?: continue
            val isArray = propDefinition.isArray
            var attrValue = value
            if (isArray == true) {
                // Array properties may arrive wrapped in an object; then the list is taken from
                // its "data" member, and a wrapper without "data" makes the non-null assertion
                // below throw.
                attrValue = when (attrValue) {
                    is JsonObject -> {
                        ((attrValue.get("data")))
                    }
                    is JsonArray -> {
                        attrValue
                    }
                    else -> {
                        attrValue
                    }
                }
            }
            // The parser decides the PropertyInstance from the definition and may return null, in
            // which case the key is dropped.
            val propObject = cortexParser.instantiatePropertyInstance(propDefinition, attrValue!!)
            if (propObject != null) {
                // The "c_" prefix alone decides whether a property counts as custom or base.
                if (key.startsWith("c_")) {
                    this.customProperties?.put(key, propObject)
                } else {
                    this.baseProperties?.put(key, propObject)
                }
            }
        }
    }

    /**
     * Each property value is rendered with toString into a JSON object. This requires id to be
     * set, as it is after construction.
     */
    override fun toString(): String {
        val basePropsJson = JsonObject()
        this.baseProperties?.let {
            for ((key, value) in it) {
                basePropsJson.addProperty(key, value.value.toString())
            }
        }

        val customPropsJson = JsonObject()
        this.customProperties?.let {
            for ((key, value) in it) {
                customPropsJson.addProperty(key, value.value.toString())
            }
        }

        return this.javaClass.simpleName + ". Object: " + this.objectDefinition?.label +
                ", Name: " + this.objectDefinition?.name + ", Id: " + this.id.stringRepresentation() +
                ",\nbase props: " + basePropsJson.toString() + "\n,\n" +
                "custom props: " + customPropsJson.toString() + "\n"
    }
}
