/*
 * Callbacks to the call screen for a change in the local mic, the other participant's camera
 * toggling, a video track joining or leaving, and the call starting, ending, failing or being
 * missed.
 */
package com.lorvirix.axon.flask.televisit

import com.twilio.video.VideoTrack

/**
 * Call events for the screen showing the call.
 */
interface TelevisitCallListener {

    fun onMicStatusChanged(isMicEnabled: Boolean)

    fun onParticipantTurnOffOnCamera(isCameraOn: Boolean)

    fun onParticipantConnected(videoTrack: VideoTrack)

    fun onParticipantDisconnected(participantIdentity: String, videoTrack: VideoTrack)

    fun onStartCall()

    fun onEndCall()

    fun onError(error: String)

    fun callHasBeenMissed()
}
