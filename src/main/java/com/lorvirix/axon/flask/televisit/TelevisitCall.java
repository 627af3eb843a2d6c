package com.lorvirix.axon.flask.televisit;

import android.app.Application;

import com.twilio.video.VideoRenderer;

/**
 * One video-visit call. Kotlin callers read the getters as properties (isCallConnected, status,
 * isLocalMicEnabled), so this interface is Java.
 */
public interface TelevisitCall {

    void callMissed();

    void enableLocalVideo(boolean isEnable);

    void enableOrDisableLocalMic();

    void enableOrDisableLocalVideo();

    String getOtherParticipantName();

    String getStatus();

    boolean hasCallStarted();

    boolean isCallConnected();

    boolean isCallConnecting();

    boolean isCallDisconnected();

    boolean isCallInProgress();

    boolean isLocalMicEnabled();

    boolean isLocalVideoEnabled();

    void restoreCall(VideoRenderer localVideoView, VideoRenderer distantVideoView, TelevisitCallListener listener);

    void startCall(Application applicationContext, TelevisitRoomListener televisitRoomListener);

    void switchCamera();
}
