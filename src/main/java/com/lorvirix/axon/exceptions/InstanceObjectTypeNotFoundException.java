package com.lorvirix.axon.exceptions;

/**
 * Checked: thrown when an object instance has a type the object factory does not know.
 */
public class InstanceObjectTypeNotFoundException extends Exception {
    public InstanceObjectTypeNotFoundException() {
    }
}
