package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

public interface FaultCallback {
    /**
     * Called with null on success, or with the fault.
     */
    void call(Fault fault);
}
