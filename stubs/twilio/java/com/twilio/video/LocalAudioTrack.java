/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {

    private boolean enabled;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void enable(boolean enabled) {
        this.enabled = enabled;
    }

    /** The microphone is not held by this stand-in, so there is nothing to free. */
    public synchronized void release() {
    }
}
