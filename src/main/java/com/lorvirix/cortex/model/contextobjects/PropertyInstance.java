package com.lorvirix.cortex.model.contextobjects;

import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.Serializable;

/**
 * The parsed value of one property of an instance; subclasses fill value from the JSON.
 */
public abstract class PropertyInstance implements Serializable {

    /** The "_id" of an object value (documents), when it has one. */
    public ObjectId Id;

    public transient PropertyDefinition definition;

    protected Object value;

    public Object getValue() {
        return value;
    }
}
