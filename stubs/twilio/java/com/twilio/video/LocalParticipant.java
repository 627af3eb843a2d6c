/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {

    private final List<LocalAudioTrack> audioTracks;
    private final List<LocalVideoTrack> videoTracks;
    private EncodingParameters encodingParameters;

    LocalParticipant(List<LocalAudioTrack> audioTracks, List<LocalVideoTrack> videoTracks,
                     EncodingParameters encodingParameters) {
        this.audioTracks = new ArrayList<>(audioTracks);
        this.videoTracks = new ArrayList<>(videoTracks);
        this.encodingParameters = encodingParameters;
    }

    /** Returns whether the track was published. */
    public synchronized boolean unpublishTrack(LocalVideoTrack localVideoTrack) {
        return videoTracks.remove(localVideoTrack);
    }

    public synchronized void setEncodingParameters(EncodingParameters encodingParameters) {
        this.encodingParameters = encodingParameters;
    }
}
