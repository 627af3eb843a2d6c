/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import java.util.Collections;
import java.util.List;

public class RemoteParticipant {

    /** Track events of a remote participant; this stand-in's tracks are subscribed on joining. */
    public interface Listener {
    }

    private final String identity;
    private final List<RemoteVideoTrackPublication> remoteVideoTracks;
    private Listener listener;

    RemoteParticipant(String identity) {
        this.identity = identity;
        this.remoteVideoTracks = Collections.singletonList(
                new RemoteVideoTrackPublication(new RemoteVideoTrack()));
    }

    public String getIdentity() {
        return identity;
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return remoteVideoTracks;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
