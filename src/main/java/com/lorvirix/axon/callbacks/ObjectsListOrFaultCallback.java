package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

/**
 * Common result callback as a list
 *
 */
public interface ObjectsListOrFaultCallback<Type> {

    /**
     * On success callback
     *
     * @param list list of callback result items
     * @param fromCache true if result comes from cache, false otherwise
     */
    void onResult(List<Type> list, boolean fromCache);

    /**
     * On fault
     * @param f fault object
     * @param fromCache true if result comes from cache, false otherwise
     */
    void onFault(Fault f, boolean fromCache);
}
