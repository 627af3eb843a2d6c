/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {

    private final VideoCapturer videoCapturer;
    private boolean enabled;

    private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer) {
        this.enabled = enabled;
        this.videoCapturer = videoCapturer;
    }

    /** Starts the capturer, which feeds this track until release. */
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        videoCapturer.startCapture();
        return new LocalVideoTrack(enabled, videoCapturer);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void release() {
        videoCapturer.stopCapture();
    }
}
