package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject

/**
 * Like CortexParser.parse, but a member that is JSON null reads as absent.
 */
internal fun <T> parseNullableField(container: JsonObject?, key: String, cortexParser: CortexParser, classType: Class<*>): T? {
    val element = container?.get(key)
    if (element == null || element.isJsonNull) {
        return null
    }
    @Suppress("UNCHECKED_CAST")
    return cortexParser.parse(container, key, classType) as T?
}
