package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * An object instance representing an org.
 */
class Org(attributes: JsonObject, cortexParser: CortexParser) : ObjectInstance(attributes, cortexParser) {

    var name: String? = null
        private set
    var bundleVersion: String? = null
        private set
    var schemasETag: String? = null
        private set
    var locale: String? = null
        private set
    var code: String? = null
        private set
    var logo: FilePropertyValue? = null
        private set
    var favicon: Facet? = null
        private set
    /**
     * Assigned only by updateWithAttributes and updateWithObjectInstance; reading it before either
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var roles: MutableList<AccountRole>
    var apps: JsonArray? = null
        private set
    var configuration: JsonObject? = null
        private set
    var registration: JsonObject? = null
        private set
    var security: JsonObject? = null
        private set
    var state: String? = null
        private set
    var website: String? = null
        private set

    /**
     * Gets the AccountRole with a given id.
     *
     * @param roleId The ObjectId of the role.
     * @return the AccountRole with the given id, or null if none.
     */
    fun getAccountRole(roleId: ObjectId?): AccountRole? {
        if (null == roleId) {
            return null
        }

        // If several roles share an id, the first one in the list is returned.
        return roles.firstOrNull { role -> role.id == roleId }
    }

    /**
     * Gets the first AccountRole with a given name, ignoring case.
     *
     * @param name The name of the role you are looking for.
     * @return The AccountRole with the given name, or null if none.
     */
    fun getAccountRole(name: String?): AccountRole? {
        // First match wins, so with two roles whose names differ only in case, the earlier one in
        // the list is returned.
        return roles.firstOrNull { role -> role.name.equals(name, true) }
    }

    override fun updateWithObjectInstance(objectInstance: ObjectInstance) {
        super.updateWithObjectInstance(objectInstance)
        if (objectInstance is Org) {
            // Every field except roles keeps its current value when the incoming Org has null, so
            // a partial instance cannot erase known data.
            objectDefinition = objectInstance.objectDefinition ?: objectDefinition
            access = objectInstance.access ?: access
            name = objectInstance.name ?: name
            bundleVersion = objectInstance.bundleVersion ?: bundleVersion
            schemasETag = objectInstance.schemasETag ?: schemasETag
            locale = objectInstance.locale ?: locale
            code = objectInstance.code ?: code
            logo = objectInstance.logo ?: logo
            favicon = objectInstance.favicon ?: favicon
            // Roles are replaced rather than merged, so an incoming empty list clears them.
            // Copying into a new list keeps the two Orgs from sharing one mutable list.
            roles = ArrayList()
            roles.addAll(objectInstance.roles)
            apps = objectInstance.apps ?: apps
            configuration = objectInstance.configuration ?: configuration
            registration = objectInstance.registration ?: registration
            security = objectInstance.security ?: security
            state = objectInstance.state ?: state
            website = objectInstance.website ?: website
        }
    }

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        super.updateWithAttributes(attributes, cortexParser)
        name = cortexParser.parse(attributes, "name", String::class.java)
        bundleVersion = cortexParser.parse(attributes, "bundleVersion", String::class.java)
        schemasETag = cortexParser.parse(attributes, "schemasETag", String::class.java)
        locale = cortexParser.parse(attributes, "locale", String::class.java)
        code = cortexParser.parse(attributes, "code", String::class.java)
        logo = cortexParser.parse(attributes, "logo", FilePropertyValue::class.java)
        favicon = cortexParser.parse(attributes, "favicon", Facet::class.java)
        // Reset before parsing so that a response without "roles" leaves an empty list instead of
        // the previous roles.
        roles = ArrayList()
        val rolesJson = cortexParser.parse(attributes, "roles", JsonArray::class.java)
        if (rolesJson != null) {
            // Each element must be a JSON object; Gson's asJsonObject throws IllegalStateException
            // otherwise.
            val rolesList = rolesJson.map { jsonElement -> AccountRole(jsonElement.asJsonObject, cortexParser) }
            roles.addAll(rolesList)
        }
        apps = cortexParser.parse(attributes, "apps", JsonArray::class.java)
        configuration = cortexParser.parse(attributes, "configuration", JsonObject::class.java)
        registration = cortexParser.parse(attributes, "registration", JsonObject::class.java)
        security = cortexParser.parse(attributes, "security", JsonObject::class.java)
        state = cortexParser.parse(attributes, "state", String::class.java)
        website = cortexParser.parse(attributes, "website", String::class.java)
    }

    /**
     * Compares this object to another object.
     * Two instances of Org are the same if they have the same id.
     *
     * @param other the thing to compare to
     * @return true if the objects are the same
     */
    override fun equals(other: Any?): Boolean {

        // Only id is compared, matching hashCode, so two Orgs with the same id are equal even when
        // their other fields differ.
        if (null == other) {
            return false
        }

        if (other !is Org) {
            return false
        }

        return this.id == other.id
    }

    /**
     * Generates a hash code
     *
     * @return the hash code of the id.
     */
    override fun hashCode() = this.id.hashCode()
}
