/*
 * Unchecked exception whose four constructors take an optional message and cause and pass them to
 * RuntimeException, so callers need not declare it.
 */
package com.lorvirix.axon.exceptions;

public class InvalidBranchValueFormatException extends RuntimeException {
    public InvalidBranchValueFormatException() {
    }

    public InvalidBranchValueFormatException(String message) {
        super(message);
    }

    public InvalidBranchValueFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidBranchValueFormatException(Throwable cause) {
        super(cause);
    }
}
