package com.lorvirix.cortex.callbacks;

import android.graphics.Bitmap;

import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.Fault;

/**
 * A DataWithSourceOrFaultCallback for bitmaps; the two-argument form reports a downloaded bitmap.
 */
public interface BitmapCallbackBlock extends DataWithSourceOrFaultCallback<Bitmap> {

    default void call(Bitmap bitmap, Fault fault) {
        call(bitmap, DataSource.Network, fault);
    }
}
