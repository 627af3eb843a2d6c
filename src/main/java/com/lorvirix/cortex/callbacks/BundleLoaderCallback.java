/*
 * Receives either a loaded bundle or a fault from loading.
 */
package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.bundle.Bundle;

public interface BundleLoaderCallback {
    void call(Bundle bundle, Fault fault);
}
