/*
 * Extends BaseInstance with owner, updater, favorite and connections, parsed from a JSON
 * attributes object through CortexParser. updateWithAttributes runs the base parsing first and
 * then reads these fields. updateWithObjectInstance merges another instance into this one, keeping
 * the current value wherever the incoming one is null.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.primitives.Reference

open class ObjectInstance(attributes: JsonObject, cortexParser: CortexParser): BaseInstance(attributes, cortexParser) {
    var favorite: Boolean? = null
    var updater: Reference? = null

    var owner: Reference? = null

    /**
     * The getter casts to ObjectDefinition?, so reading a stored definition of any other
     * BaseDefinition subtype throws ClassCastException.
     */
    override var objectDefinition: BaseDefinition?
        get() = super.objectDefinition as ObjectDefinition?
        set(value) { super.objectDefinition = value }

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        super.updateWithAttributes(attributes, cortexParser)
        owner = cortexParser.parse(attributes, "owner", Reference::class.java)
        updater = cortexParser.parse(attributes, "updater", Reference::class.java)
        favorite = cortexParser.parse(attributes, "favorite", Boolean::class.java)

        configureConnectionsWithAttributes(attributes, cortexParser)
    }

    private fun configureConnectionsWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        // Connections are replaced only when a "connections" object holds a non-empty "data" array
        // of JSON objects. Otherwise the previous list stays.
        val connObj = cortexParser.parse(attributes, "connections", JsonObject::class.java)
        if (connObj != null) {
            val dataArr = connObj.getAsJsonArray("data")
            if (dataArr.size() > 0) {
                val conns: MutableList<Connection> = ArrayList()
                for (element in dataArr) {
                    val connJson = element.asJsonObject
                    conns.add(Connection(connJson, cortexParser))
                }
                connections = conns
            }
        }
    }

    open fun updateWithObjectInstance(objectInstance: ObjectInstance) {
        super.updateWithObjectInstance(objectInstance)
        // Only null incoming values are skipped, so an incoming favorite of false still overwrites
        // true.
        this.owner = objectInstance.owner ?: this.owner

        this.updater = objectInstance.updater ?: this.updater
        this.favorite = objectInstance.favorite ?: this.favorite
    }



}
