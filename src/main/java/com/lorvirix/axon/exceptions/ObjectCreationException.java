package com.lorvirix.axon.exceptions;

/**
 * Checked: thrown when the object factory cannot create a model object from an instance.
 */
public class ObjectCreationException extends Exception {
    public ObjectCreationException(String message) {
        super(message);
    }
}
