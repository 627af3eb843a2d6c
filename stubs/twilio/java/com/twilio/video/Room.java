/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Room {

    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    /** The callbacks this stand-in reports. */
    public interface Listener {
        void onConnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
    }

    private final Handler handler;
    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private State state = State.CONNECTING;
    private LocalParticipant localParticipant;

    Room(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Joins with the local tracks of the options; onConnected follows on the room's looper. */
    void connect(final ConnectOptions connectOptions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Room.this) {
                    if (state != State.CONNECTING) {
                        return;
                    }
                    localParticipant = new LocalParticipant(connectOptions.audioTracks,
                            connectOptions.videoTracks, connectOptions.encodingParameters);
                    state = State.CONNECTED;
                }
                listener.onConnected(Room.this);
            }
        });
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants);
    }

    public synchronized LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    /** Leaves the room; onDisconnected follows once, on the room's looper. */
    public synchronized void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        remoteParticipants.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Room.this, null);
            }
        });
    }

    /**
     * Host control: a remote participant publishing one subscribed video track joins the connected
     * room; onParticipantConnected follows on the room's looper.
     */
    public RemoteParticipant addRemoteParticipant(String identity) {
        final RemoteParticipant participant = new RemoteParticipant(identity);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Room.this) {
                    if (state != State.CONNECTED) {
                        return;
                    }
                    remoteParticipants.add(participant);
                }
                listener.onParticipantConnected(Room.this, participant);
            }
        });
        return participant;
    }

    /** Host control: the remote participant with this identity leaves the room. */
    public void removeRemoteParticipant(final String identity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                RemoteParticipant leaving = null;
                synchronized (Room.this) {
                    for (RemoteParticipant participant : remoteParticipants) {
                        if (participant.getIdentity().equals(identity)) {
                            leaving = participant;
                        }
                    }
                    if (leaving == null) {
                        return;
                    }
                    remoteParticipants.remove(leaving);
                }
                listener.onParticipantDisconnected(Room.this, leaving);
            }
        });
    }
}
