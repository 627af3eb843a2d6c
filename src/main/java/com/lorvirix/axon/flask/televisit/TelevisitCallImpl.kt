/*
 * Runs one video visit through the Twilio Video SDK. It checks microphone and camera permissions,
 * creates local audio and video tracks, connects to a room and passes room and participant events
 * on to two optional listeners. Control flows from startCall through the permission check to
 * connectToRoom and Video.connect; after that the Room.Listener callbacks add remote participants,
 * attach participantListener to them and report their video tracks outward. Audio routing is
 * shared state: savePreviousAudioModeAndRequestAudioFocus records the device's mode and mic mute,
 * and endCall restores them through configureAudioFocus(true). The room, tracks and local
 * participant stay null until they are created or connected.
 */
package com.lorvirix.axon.flask.televisit

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.twilio.video.AudioCodec
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.EncodingParameters
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalVideoTrack
import com.twilio.video.OpusCodec
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoCodec
import com.twilio.video.VideoRenderer
import com.twilio.video.VideoTrack
import com.twilio.video.Vp9Codec

/**
 * Implements both the caller-facing TelevisitCall and the SDK's Room.Listener, so the same
 * instance is handed to Video.connect and receives every room event itself.
 */
class TelevisitCallImpl(
    @VisibleForTesting val twilioToken: String,
    @VisibleForTesting val participantName: String?,
    @VisibleForTesting val applicationContext: Application
) : TelevisitCall, Room.Listener {

    companion object {
        /**
         * Returned by getStatus when connectToRoom has not yet produced a room; NO_VALUE covers a
         * room whose state reads as null.
         */
        const val NO_ROOM = "NO ROOM"
        const val NO_VALUE = "NO VALUE"
    }

    /**
     * Receives call-level events such as start, end, errors, mic changes and remote video;
     * restoreCall replaces it, and while it is null those events are dropped.
     */
    var listener: TelevisitCallListener? = null
    /**
     * Set by startCall before the permission check, so it is stored even when the connection never
     * starts; it receives connected, reconnecting, reconnected and ended-remotely events.
     */
    var tvRoomListener: TelevisitRoomListener? = null

    /**
     * Wrapped in a replaceable object so tests can swap it; returns true only when both
     * RECORD_AUDIO and CAMERA are granted, and && skips the camera check once audio is denied.
     */
    inner class PermissionCheckerCommand {
        fun run(applicationContext: Application): Boolean =
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
    }

    @VisibleForTesting
    var permissionCheckerCommand = PermissionCheckerCommand()

    /**
     * Set from elapsedRealtime when the connect request is issued, not when the room reports
     * connected; it stays 0 until connectToRoom runs and is monotonic, so durations are unaffected
     * by wall-clock changes.
     */
    var callStartedTimestamp: Long = 0

    inner class ConnectToRoomCommand {
        fun run() {
            connectToRoom()
        }
    }

    @VisibleForTesting
    var connectToRoomCommand = ConnectToRoomCommand()

    private val audioCodec: AudioCodec = OpusCodec()

    private val videoCodec: VideoCodec = Vp9Codec()

    /**
     * The same parameters object goes into the connect options and is applied again to the local
     * participant in restoreCall.
     */
    private val encodingParameters: EncodingParameters = EncodingParameters(0, 0)

    /**
     * The camera source is picked once, on first access from ensureAudioAndVideoTracks or
     * switchCamera, so camera availability is checked at that moment and not at construction.
     */
    private val cameraCapturerCompat: CameraCapturerCompat by lazy {
        CameraCapturerCompat(
            applicationContext,
            getAvailableCameraSource()
        )
    }

    private val audioManager: AudioManager by lazy { applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    private var localVideoTrack: LocalVideoTrack? = null
    private var localAudioTrack: LocalAudioTrack? = null
    /**
     * Assigned only in onConnected, so before the room connects endCall has no participant to
     * unpublish from.
     */
    private var localParticipant: LocalParticipant? = null

    /**
     * endCall runs first so tracks are released and audio is restored before the listener hears
     * about the miss.
     */
    override fun callMissed() {
        endCall()
        listener?.callHasBeenMissed()
    }

    var previousLocalVideoState = true

    // Audio focus request used on API 26 and above, null on older versions
    private val focusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
        } else {
            null
        }
    }
    /**
     * Filled by savePreviousAudioModeAndRequestAudioFocus; if endCall runs before that method, the
     * mode is restored to this initial 0.
     */
    private var previousAudioMode: Int = 0
    private var previousMicrophoneMute: Boolean = false
    /**
     * Set by connectToRoom and never reset to null in this class, so hasCallStarted stays true
     * after a disconnect or failure.
     */
    private var room: Room? = null
    /**
     * Identity of the most recently added remote participant; removeRemoteParticipant ignores
     * departures by anyone else.
     */
    private var participantIdentity: String? = null

    // Listener for participant events
    private val participantListener = object : RemoteParticipant.Listener {
        // Most callbacks in this listener only log; the camera enable and disable callbacks and
        // the video subscribe and unsubscribe callbacks are the only ones that reach the
        // listeners.
        override fun onAudioTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            println(
                "*** onAudioTrackEnabled: [RemoteParticipant: identity=${remoteParticipant.identity}], [remoteAudioTrackPublication: sid=${remoteAudioTrackPublication.trackSid}]"
            )
        }

        override fun onAudioTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            println(
                "*** onAudioTrackDisabled: [RemoteParticipant: identity=${remoteParticipant.identity}], [remoteAudioTrackPublication: sid=${remoteAudioTrackPublication.trackSid}]"
            )
        }

        override fun onVideoTrackEnabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            println(
                "*** onVideoTrackEnabled: [RemoteParticipant: identity=${remoteParticipant.identity}], [remoteVideoTrackPublication: sid=${remoteVideoTrackPublication.trackSid}]"
            )
            // A remote camera turning on is reported as true, and onVideoTrackDisabled reports
            // false, so the UI can switch between video and a placeholder.
            listener?.onParticipantTurnOffOnCamera(true)
        }

        override fun onVideoTrackDisabled(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            println(
                "*** onVideoTrackDisabled: [RemoteParticipant: identity=${remoteParticipant.identity}], [remoteVideoTrackPublication: sid=${remoteVideoTrackPublication.trackSid}]"
            )
            listener?.onParticipantTurnOffOnCamera(false)
        }

        override fun onAudioTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            println(
                "*** onAudioTrackPublished: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteAudioTrackPublication: sid=${remoteAudioTrackPublication.trackSid}, enabled=${remoteAudioTrackPublication.isTrackEnabled}, subscribed=${remoteAudioTrackPublication.isTrackSubscribed}, name=${remoteAudioTrackPublication.trackName}]"
            )
        }

        override fun onAudioTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            println(
                "*** onAudioTrackSubscribed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteAudioTrack: enabled=${remoteAudioTrack.isEnabled}, playbackEnabled=${remoteAudioTrack.isPlaybackEnabled}, name=${remoteAudioTrack.name}]"
            )
        }

        override fun onAudioTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            twilioException: TwilioException
        ) {
            println(
                "*** onAudioTrackSubscriptionFailed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteAudioTrackPublication: sid=${remoteAudioTrackPublication.trackSid}, name=${remoteAudioTrackPublication.trackName}][TwilioException: code=${twilioException.code}, message=${twilioException.message}]"
            )
        }

        override fun onAudioTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication
        ) {
            println(
                "*** onAudioTrackUnpublished: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteAudioTrackPublication: sid=${remoteAudioTrackPublication.trackSid}, enabled=${remoteAudioTrackPublication.isTrackEnabled}, subscribed=${remoteAudioTrackPublication.isTrackSubscribed}, name=${remoteAudioTrackPublication.trackName}]"
            )
        }

        override fun onAudioTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteAudioTrackPublication: RemoteAudioTrackPublication,
            remoteAudioTrack: RemoteAudioTrack
        ) {
            println(
                "*** onAudioTrackUnsubscribed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteAudioTrack: enabled=${remoteAudioTrack.isEnabled}, playbackEnabled=${remoteAudioTrack.isPlaybackEnabled}, name=${remoteAudioTrack.name}]"
            )
        }

        override fun onDataTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            println(
                "*** onDataTrackPublished: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteDataTrackPublication: sid=${remoteDataTrackPublication.trackSid}, enabled=${remoteDataTrackPublication.isTrackEnabled}, subscribed=${remoteDataTrackPublication.isTrackSubscribed}, name=${remoteDataTrackPublication.trackName}]"
            )
        }

        override fun onDataTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            println(
                "*** onDataTrackSubscribed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteDataTrack: enabled=${remoteDataTrack.isEnabled}, name=${remoteDataTrack.name}]"
            )
        }

        override fun onDataTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            twilioException: TwilioException
        ) {
            println(
                "*** onDataTrackSubscriptionFailed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteDataTrackPublication: sid=${remoteDataTrackPublication.trackSid}, name=${remoteDataTrackPublication.trackName}][TwilioException: code=${twilioException.code}, message=${twilioException.message}]"
            )
        }

        override fun onDataTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication
        ) {
            println(
                "*** onDataTrackUnpublished: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteDataTrackPublication: sid=${remoteDataTrackPublication.trackSid}, enabled=${remoteDataTrackPublication.isTrackEnabled}, subscribed=${remoteDataTrackPublication.isTrackSubscribed}, name=${remoteDataTrackPublication.trackName}]"
            )
        }

        override fun onDataTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteDataTrackPublication: RemoteDataTrackPublication,
            remoteDataTrack: RemoteDataTrack
        ) {
            println(
                "*** onDataTrackUnsubscribed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteDataTrack: enabled=${remoteDataTrack.isEnabled}, name=${remoteDataTrack.name}]"
            )
        }

        override fun onVideoTrackPublished(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            println(
                "*** onVideoTrackPublished: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteVideoTrackPublication: sid=${remoteVideoTrackPublication.trackSid}, enabled=${remoteVideoTrackPublication.isTrackEnabled}, subscribed=${remoteVideoTrackPublication.isTrackSubscribed}, name=${remoteVideoTrackPublication.trackName}]"
            )
        }

        override fun onVideoTrackSubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            println(
                "*** onVideoTrackSubscribed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteVideoTrack: enabled=${remoteVideoTrack.isEnabled}, name=${remoteVideoTrack.name}]"
            )
            // Subscription is the point where the remote track becomes available here, so it is
            // handed to the listener for rendering; this covers tracks that were not yet
            // subscribed when addRemoteParticipant ran.
            addRemoteParticipantVideo(remoteVideoTrack)
        }

        override fun onVideoTrackSubscriptionFailed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            twilioException: TwilioException
        ) {

            println(
                "*** onVideoTrackSubscriptionFailed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteVideoTrackPublication: sid=${remoteVideoTrackPublication.trackSid}, name=${remoteVideoTrackPublication.trackName}][TwilioException: code=${twilioException.code}, message=${twilioException.message}]"
            )
        }

        override fun onVideoTrackUnpublished(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication
        ) {
            println(
                "*** onVideoTrackUnpublished: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteVideoTrackPublication: sid=${remoteVideoTrackPublication.trackSid}, enabled=${remoteVideoTrackPublication.isTrackEnabled}, subscribed=${remoteVideoTrackPublication.isTrackSubscribed}, name=${remoteVideoTrackPublication.trackName}]"
            )
        }

        override fun onVideoTrackUnsubscribed(
            remoteParticipant: RemoteParticipant,
            remoteVideoTrackPublication: RemoteVideoTrackPublication,
            remoteVideoTrack: RemoteVideoTrack
        ) {
            println(
                "*** onVideoTrackUnsubscribed: [RemoteParticipant: identity=${remoteParticipant.identity}], [RemoteVideoTrack: enabled=${remoteVideoTrack.isEnabled}, name=${remoteVideoTrack.name}]"
            )
            // Passes the participant identity with the track so the listener can detach the
            // matching renderer.
            removeRemoteParticipantVideo(remoteParticipant.identity, remoteVideoTrack)
        }
    }

    /**
     * Unpublishes before releasing so the room stops advertising a track that is about to be
     * freed; the fields are nulled so ensureAudioAndVideoTracks builds new tracks on a later
     * connect.
     */
    fun endCall() {
        localVideoTrack?.let { localParticipant?.unpublishTrack(it) }
        localVideoTrack?.release()
        localVideoTrack = null
        localAudioTrack?.release()
        localAudioTrack = null
        // The room field keeps the disconnected room, so the state queries below report
        // DISCONNECTED rather than NO ROOM.
        room?.disconnect()
        // Restores the saved audio mode and mic mute, abandons focus and turns the speakerphone
        // off.
        configureAudioFocus(true)
    }

    /*Create and connect to Twilio Room*/
    @VisibleForTesting
    fun connectToRoom() {
        println("*** connectToRoom()")
        // Tracks must exist before the options are built, because only non-null tracks are added
        // to the builder below.
        ensureAudioAndVideoTracks()
        // Switches the device to communication mode for the call, replacing the ringtone mode set
        // when audio focus was requested.
        configureAudioFocus(false, AudioManager.MODE_IN_COMMUNICATION)

        val builder = ConnectOptions.Builder(twilioToken)
        localAudioTrack?.let { builder.audioTracks(listOf(it)) }
        localVideoTrack?.let { builder.videoTracks(listOf(it)) }
        builder.preferAudioCodecs(listOf(audioCodec))
        builder.preferVideoCodecs(listOf(videoCodec))
        builder.encodingParameters(encodingParameters)
        // Returns a Room at once and reports the outcome later through the Room.Listener callbacks
        // on this instance.
        room = Video.connect(applicationContext, builder.build(), this)

        callStartedTimestamp = SystemClock.elapsedRealtime()
    }

    // Room.Listener.onConnected
    override fun onConnected(room: Room) {
        localParticipant = room.localParticipant
        // Only the first participant already in the room is added here; anyone who joins later
        // arrives through onParticipantConnected.
        room.remoteParticipants.firstOrNull()?.let { addRemoteParticipant(it) }

        listener?.onStartCall()
        println("*** TC.ON CONNECTED - room: $room")

        tvRoomListener?.onConnectedToRoom()
    }

    /**
     * Tracks are not released here; that happens only when endCall runs.
     */
    override fun onDisconnected(room: Room, twilioException: TwilioException?) {
        println("*** TC.ON DISCONNECTED - room: $room")
        room.disconnect()

        listener?.onEndCall()
    }

    /**
     * Only the listener is told; the room field still holds the failed room, so hasCallStarted
     * keeps returning true.
     */
    override fun onConnectFailure(room: Room, twilioException: TwilioException) {
        println("*** Failure: ${twilioException}")
        println("*** listener: $listener")
        listener?.onError("Connection failure: ${twilioException.message}")
    }

    override fun onReconnecting(room: Room, twilioException: TwilioException) {
        println("*** TC.ON RECONNECTING - room: $room")
        twilioException.printStackTrace()
        tvRoomListener?.onReconnecting()
    }

    override fun onReconnected(room: Room) {
        println("*** TC.ON RECONNECTED - room: $room")
        tvRoomListener?.onReconnected()
    }

    override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
        println("*** TC.ON PARTICIPANT CONNECTED - room: $room")
        addRemoteParticipant(remoteParticipant)
    }

    override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
        println("*** TC.ON RECORDING STOPPED - room: $room")
        removeRemoteParticipant(remoteParticipant)
    }

    override fun onRecordingStarted(room: Room) {
        println("*** TC.ON RECORDING STARTED - room: $room")
    }

    override fun onRecordingStopped(room: Room) {
        println("*** TC.ON RECORDING STOPPED - room: $room")
    }

    /**
     * Does nothing when no local video track exists yet.
     */
    override fun enableLocalVideo(isEnable: Boolean) {
        localVideoTrack?.enable(isEnable)
    }

    /**
     * Flips the mic track and reports the state read back after the flip, so the listener receives
     * the value now in effect.
     */
    override fun enableOrDisableLocalMic() {
        localAudioTrack?.let {
            it.enable(!it.isEnabled)
            listener?.onMicStatusChanged(it.isEnabled)
        }
    }

    override fun enableOrDisableLocalVideo() {
        localVideoTrack?.let {
            it.enable(!it.isEnabled)
        }
    }

    /**
     * Despite the toggle name, this does not flip the speaker; it recomputes routing from the
     * connected headsets, so with a wired headset plugged in the speaker stays off.
     */
    fun enableOrDisablePhoneSpeaker() {
        switchSpeakers(audioManager)
    }

    /**
     * Only the participant's first video track is checked; if it is not yet subscribed,
     * onVideoTrackSubscribed reports it later through the listener attached at the end.
     */
    private fun addRemoteParticipant(remoteParticipant: RemoteParticipant) {
        participantIdentity = remoteParticipant.identity

        remoteParticipant.remoteVideoTracks.firstOrNull()?.let {
            if (it.isTrackSubscribed) {
                it.remoteVideoTrack?.let { track -> addRemoteParticipantVideo(track) }
            }
        }

        remoteParticipant.setListener(participantListener)
    }

    private fun addRemoteParticipantVideo(videoTrack: VideoTrack) {
        listener?.onParticipantConnected(videoTrack)
    }

    /*
    * Sets the audio mode, or restores the previous audio state and abandons audio focus
    */
    private fun configureAudioFocus(shouldAbandon: Boolean, audioMode: Int = AudioManager.MODE_RINGTONE) {
        if (!shouldAbandon) {
            audioManager.mode = audioMode
        } else {
            // The restore path puts back the mode and mic mute saved before the call, releases
            // focus and forces the speakerphone off whatever its earlier state was.
            audioManager.mode = previousAudioMode
            abandonAudioFocusCompat()
            audioManager.isMicrophoneMute = previousMicrophoneMute
            audioManager.isSpeakerphoneOn = false
        }
    }

    /*
    * Creates audio and video tracks
    */
    private fun ensureAudioAndVideoTracks() {
        if (localAudioTrack == null) {
            localAudioTrack = LocalAudioTrack.create(applicationContext, true)
        }
        if (localVideoTrack == null) {
            localVideoTrack =
                LocalVideoTrack.create(
                    applicationContext,
                    true,
                    cameraCapturerCompat.videoCapturer
                )
        }
    }

    /**
     * The front camera is preferred, and the back camera is used when the front one is
     * unavailable.
     */
    private fun getAvailableCameraSource(): CameraCapturer.CameraSource =
        if (CameraCapturer.isSourceAvailable(
                CameraCapturer.CameraSource.FRONT_CAMERA
            )
        )
            CameraCapturer.CameraSource.FRONT_CAMERA;
        else
            CameraCapturer.CameraSource.BACK_CAMERA;

    /**
     * On a device without Bluetooth the adapter is null, the safe call yields null, and the
     * comparison returns false.
     */
    private fun isBluetoothHeadsetConnected(): Boolean =
        BluetoothAdapter.getDefaultAdapter()
            ?.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED

    /**
     * Only TYPE_WIRED_HEADSET counts; other wired output types and an empty device array give
     * false.
     */
    private fun isWiredHeadsetConnected(audioDevices: Array<AudioDeviceInfo>): Boolean {
        for (device in audioDevices) {
            if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true
            }
        }
        return false
    }

    /**
     * Departures of participants other than the tracked one are ignored, so only the tracked
     * participant's exit ends the call remotely.
     */
    private fun removeRemoteParticipant(remoteParticipant: RemoteParticipant) {
        if (remoteParticipant.identity != participantIdentity) {
            return
        }

        remoteParticipant.remoteVideoTracks.firstOrNull()?.let {
            if (it.isTrackSubscribed) {
                it.remoteVideoTrack?.let { track ->
                    removeRemoteParticipantVideo(
                        remoteParticipant.identity,
                        track
                    )
                }
            }
        }

        tvRoomListener?.onCallEndedRemotely()
    }

    private fun removeRemoteParticipantVideo(participantIdentity: String, videoTrack: VideoTrack) {
        listener?.onParticipantDisconnected(participantIdentity, videoTrack)
    }

    /**
     * The pre-API-26 path uses the older stream-based request with no focus-change listener.
     */
    private fun requestAudioFocusCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { audioManager.requestAudioFocus(it) }
        } else {
            audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    private fun abandonAudioFocusCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the lazy focusRequest is always built, so the non-null assertion
            // holds here.
            audioManager.abandonAudioFocusRequest(focusRequest!!)
        } else {
            audioManager.abandonAudioFocus(null)
        }
    }

    /**
     * Works through three cases. With a Bluetooth headset and no wired one, the speaker goes off
     * and SCO starts. With a wired headset only, the speaker goes off and SCO stops. With neither,
     * the speaker goes on and SCO stops.
     */
    private fun switchSpeakers(audioManager: AudioManager) {
        val isBluetoothHeadsetConnected = isBluetoothHeadsetConnected()
        val audioOutputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        val isWiredHeadsetConnected = isWiredHeadsetConnected(audioOutputs)

        val speakerOn = !isWiredHeadsetConnected and !isBluetoothHeadsetConnected
        audioManager.isSpeakerphoneOn = speakerOn

        if (isBluetoothHeadsetConnected) {
            audioManager.startBluetoothSco()
        } else {
            audioManager.stopBluetoothSco()
        }
    }

    /**
     * Must run before the call so endCall has the real prior mode and mute to restore. It saves
     * both, unmutes the mic, requests focus, sets ringtone mode and then routes output.
     */
    fun savePreviousAudioModeAndRequestAudioFocus() {
        previousAudioMode = audioManager.mode
        previousMicrophoneMute = audioManager.isMicrophoneMute
        audioManager.isMicrophoneMute = false
        requestAudioFocusCompat()
        configureAudioFocus(false)
        switchSpeakers(audioManager)
    }

    override fun getOtherParticipantName(): String? = participantName

    /**
     * Example: before connecting this gives NO ROOM; after Video.connect it gives the state name,
     * such as CONNECTING and later CONNECTED.
     */
    override fun getStatus(): String = if (room == null) NO_ROOM else room?.state?.name ?: NO_VALUE

    override fun hasCallStarted(): Boolean = room != null

    override fun isCallConnected(): Boolean = room?.state == Room.State.CONNECTED

    /**
     * A reconnecting room counts as connecting, so callers can show one progress state for both.
     */
    override fun isCallConnecting(): Boolean {
        val state = room?.state

        return state == Room.State.CONNECTING || state == Room.State.RECONNECTING
    }

    override fun isCallDisconnected(): Boolean = room?.state == Room.State.DISCONNECTED

    /**
     * False with no room or a disconnected one; connecting and reconnecting rooms count as in
     * progress.
     */
    override fun isCallInProgress(): Boolean {
        println("*** isCallInProgress() room.state=${room?.state}")
        return room?.state != null && room?.state != Room.State.DISCONNECTED
    }

    override fun isLocalMicEnabled(): Boolean = localAudioTrack?.isEnabled ?: false

    override fun isLocalVideoEnabled(): Boolean = localVideoTrack?.isEnabled ?: false

    /**
     * Reattaches a rebound UI to the call that is already running: it swaps in the new listener,
     * renders local video into the new view and reports the first remote participant again so the
     * new listener gets its video.
     */
    override fun restoreCall(
        localVideoView: VideoRenderer,
        distantVideoView: VideoRenderer,
        listener: TelevisitCallListener
    ) {
        println("*** call-service - Restore Call After Binding")

        // Update the listener
        this.listener = listener

        ensureAudioAndVideoTracks()

        localVideoTrack?.addRenderer(localVideoView)
        // Reapplies the track's own current enabled state, which is true for a freshly created
        // track.
        localVideoTrack?.enable(isLocalVideoEnabled())

        localParticipant?.setEncodingParameters(encodingParameters)

        println("*** - room ${room}")
        room?.let { currentRoom ->
            currentRoom.remoteParticipants?.let {
                it.firstOrNull()?.let { participant ->
                    println("*** remoteParticipants : ${participant}")
                    addRemoteParticipant(participant)
                }
            }
        }
    }

    /**
     * When either permission is missing nothing is connected and no listener is told, so callers
     * must obtain permissions before calling this.
     */
    override fun startCall(
        applicationContext: Application,
        televisitRoomListener: TelevisitRoomListener
    ) {
        println("*** startCall() room.state=${room?.state}")
        tvRoomListener = televisitRoomListener
        if (permissionCheckerCommand.run(applicationContext)) {
            connectToRoomCommand.run()
        }
    }

    override fun switchCamera() {
        // The first call here also creates the lazy camera capturer if no video track has done so
        // yet.
        cameraCapturerCompat.switchCamera()
    }
}
