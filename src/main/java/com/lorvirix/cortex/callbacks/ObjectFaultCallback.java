package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

public interface ObjectFaultCallback<T> {
    /**
     * Called with the result, or with a fault (the result is then null).
     */
    void call(T object, Fault fault);
}
