package com.lorvirix.cortex.model.contextobjects;

/**
 * Keeps the raw value (the JSON element) as it came.
 */
public class AnyPropertyInstance extends PropertyInstance {
    public AnyPropertyInstance(Object rawValue) {
        value = rawValue;
    }
}
