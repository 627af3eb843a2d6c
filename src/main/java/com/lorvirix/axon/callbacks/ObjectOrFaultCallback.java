package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * Common result callback for a single object
 */
public interface ObjectOrFaultCallback<T> {

    /**
     * On success callback
     *
     * @param object callback result
     */
    void onObject(T object);

    /**
     * On fault
     *
     * @param fault fault object
     */
    void onFault(Fault fault);
}
