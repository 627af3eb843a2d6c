/*
 * A small stand-in for ParallaxContextWrapper (com.prolificinteractive.parallaxpager), written
 * from this project's callers: the context an activity is attached to so that its layouts can be
 * inflated into a ParallaxContainer's pages. The pages carry no parallax attributes that this
 * stand-in reads, so it passes everything through to the wrapped context.
 */
package com.prolificinteractive.parallaxpager;

import android.content.Context;
import android.content.ContextWrapper;

public class ParallaxContextWrapper extends ContextWrapper {
    public ParallaxContextWrapper(Context base) {
        super(base);
    }
}
