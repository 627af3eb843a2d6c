package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * Fake implementation of {@link ObjectOrFaultCallback}.
 * <p>
 * Implemented methods will do nothing.
 * Used to avoid unnecessary {@code if}
 *
 */
public class NoOpObjectOrFaultCallback<T> implements ObjectOrFaultCallback<T> {

    /**
     * Neither method reads its argument, so null results or faults are accepted; subclasses
     * override only what they need.
     */
    @Override
    public void onObject(T roboAxonResult) {
        // can be overridden on needs
    }

    @Override
    public void onFault(Fault fault) {
        // can be overridden on needs
    }
}
