package com.lorvirix.axon.callbacks;

/**
 * An action without arguments or result
 */
public interface Callable {

    void call();
}
