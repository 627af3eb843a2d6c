package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

public interface ObjectsListCallback<T> {
    /**
     * Called with one page of results and whether more pages exist, or with a fault.
     */
    void call(List<T> list, boolean more, Fault fault);
}
