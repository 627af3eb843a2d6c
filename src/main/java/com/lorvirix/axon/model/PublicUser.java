package com.lorvirix.axon.model;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.Reference;

/**
 * A study participant known before (or without) an account, a {@code c_public_user} object.
 */
public class PublicUser extends AxonObject implements Cloneable {

    public PublicUser(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getEmail() {
        return instance.stringValueWithPropertyName("c_email");
    }

    /**
     * @return the account of the participant, null until one is registered
     */
    public Reference getAccount() {
        return instance.referenceValueWithPropertyName("c_account");
    }

    /**
     * A copy sharing the wrapped instance
     */
    @Override
    public PublicUser clone() {
        try {
            return (PublicUser) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
