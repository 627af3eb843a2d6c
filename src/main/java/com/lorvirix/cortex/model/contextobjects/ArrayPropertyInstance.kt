package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonArray

/**
 * An array value: one property instance per element, each typed by the array's definition.
 * Elements that cannot be parsed are left out.
 */
class ArrayPropertyInstance(definition: PropertyDefinition, jsonArrayValue: JsonArray, parser: CortexParser) : PropertyInstance() {

    init {
        this.value = jsonArrayValue.filter { !it.isJsonNull }.mapNotNull { parser.instantiatePropertyInstance(definition, it) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(): List<PropertyInstance>? {
        return this.value as List<PropertyInstance>?
    }
}
