/*
 * Models a user account read from a JSON attribute object. The init block runs
 * updateWithAttributes, which reads names, gender, roles, date of birth, the provider profile,
 * contact details and flags through parseNullableField. updateWithObjectInstance later merges a
 * newer Account into this one and keeps the old value wherever the newer one has null.
 * hasAccountRole and isConnectedWith read the current session from Koin, so Koin must be running
 * with SessionInfo registered. Equality and hashing go by id alone.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountState
import com.lorvirix.cortex.model.ConnectionState
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.Gender
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import okhttp3.internal.toImmutableList
import java.text.ParseException
import java.util.LinkedList

class Account(attributes: JsonObject, cortexParser: CortexParser) : ObjectInstance(attributes, cortexParser) {

    public var firstName: String? = null
        private set
    public var lastName: String? = null
        private set
    public var gender: Gender? = null
        private set
    // Exposed as an immutable copy
    var roles: List<ObjectId>? = null
        get() = field?.toImmutableList()
        private set
    public var email: String? = null
        private set
    public var mobile: String? = null
        private set
    /**
     * Stays false when the attribute is missing, because parsing falls back to false.
     */
    public var activationRequired: Boolean = false
        private set
    public var connectionAccess: ACLLevel? = null
        private set

    public var image: FilePropertyValue? = null
        private set
    /**
     * Set from profile.provider.state. It is separate from accountState, which is parsed from the
     * top-level "state" attribute.
     */
    public var state: String? = null
        private set
    public var affiliation: String? = null
        private set
    public var specialty: String? = null
        private set
    public var npi: String? = null
        private set
    public var licenseState: String? = null
        private set
    public var licenseNumber: String? = null
        private set
    /**
     * Holds the date after it is parsed and formatted again with the same format, so its text
     * follows that format. It keeps its previous value when the field is missing or cannot be
     * parsed.
     */
    public var dob: String? = null
        private set
    // Exposed as a copy of the stored preferences
    public var preferences: JsonObject? = null
        get() {
            if (field == null) {
                return null
            }
            // The copy is made by serializing the stored object into a new tree, so a caller who
            // edits the result does not change this account.
            return gson.toJsonTree(field, JsonObject::class.java).asJsonObject
        }
        private set
    public var accountState: AccountState? = null
        private set
    public var locale: String? = null
        private set
    /**
     * The getter turns null into false. The setter also records the value in lockedRaw, so a merge
     * can tell "never given" from an explicit false.
     */
    public var locked: Boolean? = null
        get() = field ?: false
        private set(value) { field = value; lockedRaw = value }
    // The stored locked value, null when it was never given.
    private var lockedRaw: Boolean? = null

    /**
     * This block is declared after every property, so the properties' null initializers have
     * already run and do not overwrite what parsing sets.
     */
    init {
        updateWithAttributes(attributes, cortexParser)
    }

    companion object : KoinComponent {
        // Read from the running Koin at each use, not bound to the one running when Account was loaded.
        val gson: Gson get() = KoinJavaComponent.get(Gson::class.java, named("gson"))
    }

    /**
     * Only id is compared, to match hashCode. Two snapshots of the same account with different
     * fields are therefore equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other == null){
            return false
        }

        if(other !is Account){
            return false
        }

        return this.id == other.id
    }

    /**
     * Example: first "Ann" and last "Lee" give "Ann Lee". Only last "Lee" gives "Lee" with no
     * leading space. Neither name gives "".
     */
    fun fullName(): String {
        var name = ""
        firstName?.let {
            name = name.plus(firstName)
        }

        this.lastName?.let {
            if (name.isNotEmpty()) {
                name += " "
            }

            name += lastName
        }

        return name
    }
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Looks up roleName in the session's current org, then checks whether that role's id is in
     * roles. Returns false when there is no current org, the org has no such role, or roles is
     * null.
     */
    fun hasAccountRole(roleName: String): Boolean {
        val currentOrg = KoinJavaComponent.get(SessionInfo::class.java).currentOrg

        if (currentOrg != null) {
            currentOrg.getAccountRole(roleName)?.let { accountRole ->
                roles?.forEach { roleId ->
                    if (roleId == accountRole.getId()) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Returns true at once for the session user's own id, without looking at connections.
     */
    fun isConnectedWith(accountId: ObjectId): Boolean {
        val currentObjectInstance = KoinJavaComponent.get(SessionInfo::class.java).currentUser

        currentObjectInstance?.let {
            if (accountId == currentObjectInstance.id) {
                return true
            }
        }

        // Throws if connections is null or if any connection checked before a match has
        // no context.
        connections!!.forEach { connection ->
            if (connection.context!!.getId() == accountId) {
                return true
            }
        }

        return false
    }

    /**
     * Only Pending connections count. The result is true when one of them targets id, and false
     * when connections is null.
     */
    fun sentInviteTo(id: ObjectId): Boolean {
        connections?.let { connections ->
            connections.forEach { connection ->
                if (connection.state === ConnectionState.Pending) {
                    connection.target?.targetedId()
                        ?.let {
                            if (it == id) {
                                return true
                            }
                        }
                }
            }
        }

        return false
    }

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        // Runs first, so the inherited fields are filled before the account-specific ones.
        super.updateWithAttributes(attributes, cortexParser)

        // Requires a "name" object in attributes, because every field below is read inside this
        // block.
        attributes["name"].asJsonObject.let { name ->
            var genderString = parseNullableField<String>(
                attributes,
                "gender",
                cortexParser,
                String::class.java
            )

            var rolesArray = parseNullableField<JsonArray>(
                attributes,
                "roles",
                cortexParser,
                JsonArray::class.java
            )

            firstName = parseNullableField(name, "first", cortexParser, String::class.java)
            lastName = parseNullableField(name, "last", cortexParser, String::class.java)
            gender = Gender.genderFromString(genderString)
            preferences = parseNullableField(attributes, "preferences", cortexParser, JsonObject::class.java)

            // Roles are only replaced when the array has entries, so a missing or empty array
            // keeps the previous roles. Example: ["a","b"] becomes a list of two ObjectIds in that
            // order.
            if (rolesArray != null && rolesArray.size() > 0) {
                val objectIds = LinkedList<ObjectId>()
                rolesArray.forEach {
                    val objectId = ObjectId(it.asString)
                    objectIds.add(objectId)
                }

                roles = objectIds
            }

            parseNullableField<String>(attributes, "dob", cortexParser, String::class.java)
                ?.let { dobString ->
                    val format =
                        if (objectDefinition
                                ?.propertyWithName("dob", subclassType)?.dateOnly == true
                        ) DateParseFormat.YYYY_MM_DD else DateParseFormat.Long

                    try {
                        cortexParser.dateFromString(dobString, format)?.let { date ->
                            dob = cortexParser.stringFromDate(date, format)
                        }
                    }
                    catch (ee: ParseException) {
                        // A ParseException is printed and swallowed, and dob keeps its previous
                        // value.
                        ee.printStackTrace()
                    }
                }

            parseNullableField<JsonObject>(attributes, "profile", cortexParser, JsonObject::class.java)
                ?.let { profile ->
                    profile.getAsJsonObject("provider")?.let {
                        specialty = parseNullableField(it, "specialty", cortexParser, String::class.java)
                        npi = parseNullableField(it, "npi", cortexParser, String::class.java)
                        affiliation = parseNullableField(it, "affiliation", cortexParser, String::class.java)
                        state = parseNullableField(it, "state", cortexParser, String::class.java)

                        // The license is nested inside provider. Its "state" fills licenseState,
                        // not state.
                        parseNullableField<JsonObject?>(it, "license", cortexParser, JsonObject::class.java)
                            ?.let {
                                licenseState = parseNullableField(it, "state", cortexParser, String::class.java)
                                licenseNumber = parseNullableField(it, "number", cortexParser, String::class.java)
                            }
                    }
                }

            email = parseNullableField(attributes, "email", cortexParser, String::class.java)
            mobile = parseNullableField(attributes, "mobile", cortexParser, String::class.java)
            activationRequired = parseNullableField(attributes, "activationRequired", cortexParser, Boolean::class.java) ?: false
            parseNullableField<Int>(attributes, "connectionAccess", cortexParser, Int::class.java)
                ?.let {
                    // Only assigned when the field is present, so a missing value keeps the
                    // previous level.
                    connectionAccess = ACLLevel.getAclLevel(it)

                }

            parseNullableField<JsonObject?>(attributes, "image", cortexParser, JsonObject::class.java)
                ?.let { imageObject ->
                    image = gson.getAdapter(FilePropertyValue::class.java).fromJsonTree(imageObject)
                }

            parseNullableField<String>(attributes, "state", cortexParser, String::class.java)
                ?.let {
                    accountState = AccountState.accountStateFromString(it)
                }

            locale = parseNullableField(attributes, "locale", cortexParser, String::class.java)
            // Goes through the custom setter, so lockedRaw takes the same value, which may be
            // null.
            locked = parseNullableField(attributes, "locked", cortexParser, Boolean::class.java)
        }
    }

    override fun updateWithObjectInstance(objectInstance: ObjectInstance) {
        super.updateWithObjectInstance(objectInstance)

        // objectInstance must be an Account, because this cast throws otherwise.
        val updatedObjectInstance = objectInstance as Account

        firstName = updatedObjectInstance.firstName ?: this.firstName
        lastName = updatedObjectInstance.lastName ?: this.lastName
        gender = updatedObjectInstance.gender ?: this.gender
        email = updatedObjectInstance.email ?: this.email
        mobile = updatedObjectInstance.mobile ?: this.mobile
        // The roles getter returns a copy, so the stored roles becomes that copy.
        roles = updatedObjectInstance.roles ?: this.roles
        // The field cannot be null, so the newer value always wins, even when it is false.
        activationRequired = updatedObjectInstance.activationRequired
        connectionAccess = updatedObjectInstance.connectionAccess ?: this.connectionAccess
        image = updatedObjectInstance.image ?: this.image
        affiliation = updatedObjectInstance.affiliation ?: this.affiliation
        npi = updatedObjectInstance.npi ?: this.npi
        state = updatedObjectInstance.state ?: this.state
        licenseState = updatedObjectInstance.licenseState ?: this.licenseState
        licenseNumber = updatedObjectInstance.licenseNumber ?: this.licenseNumber
        specialty = updatedObjectInstance.specialty ?: this.specialty
        dob = updatedObjectInstance.dob ?: this.dob
        // Both sides go through the copying getter, so the stored preferences becomes a separate
        // copy.
        preferences = updatedObjectInstance.preferences ?: this.preferences
        accountState = updatedObjectInstance.accountState ?: this.accountState
        locale = updatedObjectInstance.locale ?: this.locale
        // The stored values are merged, since the locked getter never returns null.
        locked = updatedObjectInstance.lockedRaw ?: this.lockedRaw

    }

}
