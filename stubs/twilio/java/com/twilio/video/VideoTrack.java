/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {

    private final List<VideoRenderer> renderers = new ArrayList<>();

    public synchronized void addRenderer(VideoRenderer videoRenderer) {
        renderers.add(videoRenderer);
    }

    public synchronized void removeRenderer(VideoRenderer videoRenderer) {
        renderers.remove(videoRenderer);
    }
}
