package com.lorvirix.cortex.model.primitives;

import java.io.Serializable;

/**
 * Identifier of a server object (the "_id" string). Two ids are equal when their strings are.
 */
public class ObjectId implements Serializable {

    private final String value;

    public ObjectId(String value) {
        this.value = value;
    }

    public String stringRepresentation() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectId)) {
            return false;
        }
        String other = ((ObjectId) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
