/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Video {

    private static Room lastRoom;

    /**
     * Returns the room at once in CONNECTING state; the listener hears onConnected later, on the
     * looper of the calling thread (the main looper if the thread has none).
     */
    public static synchronized Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Room room = new Room(new Handler(looper), roomListener);
        lastRoom = room;
        room.connect(connectOptions);
        return room;
    }

    /** Host control: the room of the latest connect, to let remote participants join and leave. */
    public static synchronized Room getLastRoom() {
        return lastRoom;
    }
}
