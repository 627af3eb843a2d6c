package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * Common result callback
 *
 */
public interface SuccessOrFaultCallback {

    /**
     * On success callback
     */
    void onSuccess();

    /**
     * On fault
     * @param fault fault object, could be {null}
     */
    void onFault(final Fault fault);
}
