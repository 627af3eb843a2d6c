/*
 * Receives an updated bitmap for an id with its data source, or a fault.
 */
package com.lorvirix.cortex.callbacks;

import android.graphics.Bitmap;

import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.Fault;

public interface PicsUpdateCallbackBlock {
    void call(String id, Bitmap bitmap, DataSource source, Fault fault);
}
