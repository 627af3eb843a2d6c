package com.lorvirix.axon.flask.exceptions;

/**
 * Checked: a storage folder could not be created or a file could not be deleted.
 */
public class FileStorageException extends Exception {
    public FileStorageException(String message) {
        super(message);
    }
}
