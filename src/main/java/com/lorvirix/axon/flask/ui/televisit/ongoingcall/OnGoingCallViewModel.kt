package com.lorvirix.axon.flask.ui.televisit.ongoingcall

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.televisit.TelevisitCallImpl
import com.lorvirix.axon.flask.televisit.TelevisitCallListener
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.televisit.TelevisitIntentServiceStarter
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.twilio.video.VideoRenderer
import com.twilio.video.VideoTrack

/**
 * Screen model for a call in progress; it keeps the video renderers and restores the call state
 * after the screen comes back.
 */
class OnGoingCallViewModel(
    private val context: Application,
    private val televisitManager: TelevisitManager,
    private val userRepository: UserRepository,
    private val televisitIntentFactory: TelevisitIntentFactory,
    private val televisitIntentServiceStarter: TelevisitIntentServiceStarter,
    private val preferences: PatientAppPreferences
) : AndroidViewModel(context), TelevisitCallListener {

    var currentCall: TelevisitCallImpl? = null
    private var localVideo: VideoRenderer? = null
    private var otherVideo: VideoRenderer? = null
    private var configState: ConfigState? = null

    val callEndedEvent = SingleLiveEvent<Unit>()
    val participantDisconnectEvent = SingleLiveEvent<Unit>()
    val participantConnectEvent = SingleLiveEvent<Unit>()
    val callContinueLoadingEvent = SingleLiveEvent<Unit>()
    val callStopLoadingEvent = SingleLiveEvent<Unit>()
    val checkPermissionsEvent = SingleLiveEvent<Unit>()
    val toggleAudioEvent = SingleLiveEvent<Boolean>()

    val otherParticipantCameraEnableEvent = SingleLiveEvent<Boolean>()
    val launchLoginEvent = SingleLiveEvent<Int>()
    val launchMainActivityEvent = SingleLiveEvent<Int>()
    val launchInitialConfigurationEvent = SingleLiveEvent<Int>()
    val videoEnableEvent = SingleLiveEvent<Boolean>()
    val showEndCallWarningEvent = SingleLiveEvent<Unit>()

    /**
     * Must list the same actions that registerReceivers adds to its filter.
     */
    private val headsetActions = setOf(
        BluetoothDevice.ACTION_ACL_CONNECTED,
        BluetoothDevice.ACTION_ACL_DISCONNECTED,
        Intent.ACTION_HEADSET_PLUG
    )

    // Re-evaluates the speakerphone whenever a headset is plugged in or removed
    private val callIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (headsetActions.contains(intent.action)) {
                televisitManager.enableOrDisablePhoneSpeaker()
            }
        }
    }

    override fun onEndCall() {
        println("*** onEndCall")
    }

    override fun onStartCall() {
        println("*** onStartCall")
    }

    override fun callHasBeenMissed() {
        println("*** callHasBeenMissed")
    }

    override fun onParticipantConnected(videoTrack: VideoTrack) {

        participantConnectEvent.postValue(Unit)
        // Nothing is rendered until attachVideo has stored the renderers.
        otherVideo?.let {
            videoTrack.addRenderer(it)
        }
    }

    override fun onParticipantDisconnected(participantIdentity: String, videoTrack: VideoTrack) {
        participantDisconnectEvent.postValue(Unit)
        otherVideo?.let {
            videoTrack.removeRenderer(it)
        }
        // The other participant leaving ends the call here as well.
        callEnded()
    }

    override fun onError(error: String) {
        println("*** onError")
    }

    override fun onMicStatusChanged(isMicEnabled: Boolean) {
        println("*** onMicStatusChanged $isMicEnabled")
        toggleAudioEvent.postValue(isMicEnabled)
    }

    override fun onParticipantTurnOffOnCamera(isCameraOn: Boolean) {
        otherParticipantCameraEnableEvent.postValue(isCameraOn)
    }

    fun attachVideo(localVideo: VideoRenderer, otherVideo: VideoRenderer) {
        if (televisitManager.currentCall != null) {
            this.localVideo = localVideo
            this.otherVideo = otherVideo

            currentCall = televisitManager.currentCall
            // This model becomes the call's listener, so callbacks reach this instance.
            currentCall?.restoreCall(localVideo, otherVideo, this)
        }
    }

    /**
     * Saves the camera state before switching the camera off, so onResume can switch it back on
     * only if it was on.
     */
    private fun onOutgoingCallInBackground() {
        currentCall?.let {
            it.previousLocalVideoState = it.isLocalVideoEnabled()
            it.enableLocalVideo(false)
        }
    }

    fun onIntentLoad(endCallFromNotification: Boolean) {
        if (endCallFromNotification) {
            showEndCallWarningEvent.postValue(Unit)
        }
    }

    fun onResume() {
        // The preference holds an ordinal of ConfigState, so reordering its entries changes how
        // saved states are read back.
        configState = ConfigState.values()[preferences.lastInitialConfigurationState]

        if (televisitManager.currentCall == null) {
            callStopLoadingEvent.postValue(Unit)
        } else {
            currentCall = televisitManager.currentCall

            // Restores the mic indicator and the camera as saved when the screen went to the
            // background.
            currentCall?.run {
                toggleAudioEvent.postValue(isLocalMicEnabled())
                videoEnableEvent.postValue(previousLocalVideoState)
                enableLocalVideo(previousLocalVideoState)
            }
            // The permission check only runs while a call exists.
            checkPermissionsEvent.postValue(Unit)
        }
    }

    private fun registerReceivers() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
        context.registerReceiver(callIntentReceiver, intentFilter)
    }

    fun onCreate() {
        if (televisitManager.currentCall != null) {
            callContinueLoadingEvent.postValue(Unit)
            // The receiver is registered only when a call exists at creation.
            registerReceivers()
        }
    }

    fun onBackPressed() {
        onOutgoingCallInBackground()
    }

    fun onUserLeaveHint() {
        onOutgoingCallInBackground()
    }

    fun enableOrDisableLocalMic() {
        televisitManager.enableOrDisableAudio()
    }

    fun switchCamera() {
        televisitManager.flipCamera()
    }

    fun pauseOrResumeVideo() {
        currentCall?.let {
            it.enableOrDisableLocalVideo()
            videoEnableEvent.postValue(it.isLocalVideoEnabled())
            // Saved so that a later trip to the background and back keeps the user's choice.
            it.previousLocalVideoState = it.isLocalVideoEnabled()
        }
    }

    fun callEnded() {
        val intent = televisitIntentFactory.createEndCallIntent()
        televisitIntentServiceStarter.runIntent(context, intent)
        callEndedEvent.postValue(Unit)
    }

    override fun onCleared() {
        super.onCleared()

        try {
            // Android throws IllegalArgumentException for a receiver that was never registered,
            // which happens when no call existed in onCreate.
            context.unregisterReceiver(callIntentReceiver)
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
        }
    }

    /**
     * The camera is paused before leaving. Logged-in users go to the main screen. Otherwise the
     * last configuration state decides, and the initial configuration is used when it is unset or
     * any other state.
     */
    fun redirectToActivity(openingTab: Int) {
        onOutgoingCallInBackground()
        if (userRepository.isUserLoggedIn()) {
            launchMainActivityEvent.postValue(openingTab)
        } else {
            when(configState) {
                ConfigState.CONFIGURATION_DONE_LOGIN ->
                    launchLoginEvent.postValue(openingTab)
                ConfigState.CONFIGURATION_DONE_JOIN_STUDY ->
                    launchMainActivityEvent.postValue(openingTab)
                else ->
                    launchInitialConfigurationEvent.postValue(openingTab)
            }
        }
    }
}
