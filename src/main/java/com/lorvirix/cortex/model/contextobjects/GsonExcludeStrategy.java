/*
 * Both Gson checks reduce to one type test against three classes.
 */
package com.lorvirix.cortex.model.contextobjects;

import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import kotlin.Lazy;

/**
 * Keeps helpers out of serialized objects: the parser, lazily injected dependencies and bitmaps.
 */
public class GsonExcludeStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // A field is judged by its declared type, and isAssignableFrom also matches subclasses, so
        // any field declared as one of the three or a subtype of them is dropped.
        return shouldSkipClass(f.getDeclaredClass());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return CortexParser.class.isAssignableFrom(clazz)
                || Lazy.class.isAssignableFrom(clazz)
                || Bitmap.class.isAssignableFrom(clazz);
    }
}
