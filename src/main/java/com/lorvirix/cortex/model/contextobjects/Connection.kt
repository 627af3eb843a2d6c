/*
 * Models a connection read from a JSON attribute object. updateWithAttributes fills target, state,
 * context, token and expiry after the base class has parsed its own fields. updateWithConnection
 * merges a newer Connection field by field, taking each non-null value from it and keeping the
 * current value otherwise.
 */
package com.lorvirix.cortex.model.contextobjects

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.ConnectionState
import com.lorvirix.cortex.model.ConnectionTarget
import com.lorvirix.cortex.model.primitives.Reference
import java.util.Date

class Connection(attributes: JsonObject, cortexParser: CortexParser): ObjectInstance(attributes, cortexParser) {
    public var target: ConnectionTarget? = null
        private set
    public var state: ConnectionState? = null
        private set
    public var context: Reference? = null
        private set
    /**
     * Has a public setter. Neither parsing nor merging touches it, so a value set by a caller
     * survives updates.
     */
    public var thumbnail: Bitmap? = null
    public var token: String? = null
        private set
    public var expiresAt: Date? = null
        private set

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        super.updateWithAttributes(attributes, cortexParser)

        target = parseNullableField<ConnectionTarget>(attributes, "target", cortexParser, ConnectionTarget::class.java)
        // A "state" attribute is required, because the non-null assertion throws when it is
        // missing.
        this.state = ConnectionState.getConnectionState(parseNullableField<Int>(attributes, "state", cortexParser, Int::class.java)!!)
        context = parseNullableField<Reference>(attributes, "context", cortexParser, Reference::class.java)
        token = parseNullableField<String>(attributes, "token", cortexParser, String::class.java)
        expiresAt = parseNullableField<Date>(attributes, "expiresAt", cortexParser, Date::class.java)
    }

    /**
     * Sets the inherited objectDefinition, creator, created and access directly instead of calling
     * a base merge, so only these base fields are merged.
     */
    internal fun updateWithConnection(updatedConnection: Connection) {
        objectDefinition = updatedConnection.objectDefinition ?: objectDefinition
        creator = updatedConnection.creator ?: creator
        created = updatedConnection.created ?: created
        target = updatedConnection.target ?: target
        state = updatedConnection.state ?: state
        context = updatedConnection.context ?: context
        token = updatedConnection.token ?: token
        expiresAt = updatedConnection.expiresAt ?: expiresAt
        access = updatedConnection.access ?: access
    }
}
