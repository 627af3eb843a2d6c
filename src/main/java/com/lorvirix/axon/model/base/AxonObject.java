package com.lorvirix.axon.model.base;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * Base of the study models: wraps a Cortex object instance and reads its properties.
 */
public abstract class AxonObject {

    /**
     * The wrapped Cortex object
     */
    protected final ObjectInstance instance;

    public AxonObject(@NonNull ObjectInstance instance) {
        this.instance = instance;
    }

    /**
     * @return the id of the wrapped object
     */
    public ObjectId getId() {
        return instance.getId();
    }

    /**
     * @param name a property name
     * @return the value of the property of the wrapped object, or null if it has none
     */
    public Object valueForPropertyWithName(String name) {
        return instance.valueForPropertyWithName(name);
    }
}
