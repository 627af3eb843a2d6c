/*
 * Lists the value kinds a schema property can have, one constant for each type the schema names.
 */
package com.lorvirix.cortex.model;

/**
 * Schema property types (see PropertyDefinition.propertyTypeFromString).
 */
public enum PropertyType {
    Base,
    Boolean,
    Any,
    Date,
    Document,
    File,
    Number,
    ObjectId,
    Reference,
    String,
    UUID,
    Set,
    BaseUnknown
}
