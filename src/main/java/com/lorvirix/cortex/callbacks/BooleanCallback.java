/*
 * Callback that receives a single boolean result.
 */
package com.lorvirix.cortex.callbacks;

public interface BooleanCallback {
    void call(boolean value);
}
