/*
 * Authentication task subtype that adds nothing to Task beyond passing the wrapped instance to its
 * constructor.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class AuthenticationTask extends Task {

    public AuthenticationTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }
}
