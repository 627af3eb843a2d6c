package com.lorvirix.axon.flask.ui.televisit.incomingcall

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.televisit.TelevisitCallImpl
import com.lorvirix.axon.flask.televisit.TelevisitCallListener
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.televisit.TelevisitIntentServiceStarter
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.twilio.video.VideoTrack

/**
 * Screen model for an incoming televisit call. Call callbacks are turned into one-shot events
 * posted with postValue, so they may arrive from any thread.
 */
class IncomingCallViewModel(
    private val context: Application,
    private val televisitManager: TelevisitManager,
    private val televisitIntentFactory: TelevisitIntentFactory,
    private val televisitIntentServiceStarter: TelevisitIntentServiceStarter
) : AndroidViewModel(context), TelevisitCallListener {

    /**
     * True from callAccepted until onEndCall or onError clears it; onResume re-posts it so a
     * recreated screen keeps showing the starting state.
     */
    private var callIsStarting = false

    var callAcceptedEvent = SingleLiveEvent<Unit>()
    var callEndedEvent = SingleLiveEvent<Unit>()
    var callErrorEvent = SingleLiveEvent<String>()
    val callContinueLoadingEvent = SingleLiveEvent<Unit>()
    val callStopLoadingEvent = SingleLiveEvent<Unit>()
    val callIsStartingEvent = SingleLiveEvent<Boolean>()
    val callHasBeenMissedEvent = SingleLiveEvent<Unit>()

    override fun onMicStatusChanged(isMicEnabled: Boolean) {
        println("*** onMicStatusChanged $isMicEnabled")
    }

    override fun onParticipantTurnOffOnCamera(isCameraOn: Boolean) {
        println("*** onParticipantTurnOffOnCamera")
    }

    override fun onParticipantConnected(videoTrack: VideoTrack) {
        println("*** onParticipantConnected")
    }

    override fun onParticipantDisconnected(participantIdentity: String, videoTrack: VideoTrack) {
        println("*** onParticipantDisconnected")
    }

    override fun onStartCall() {
        println("*** onStartCall")
        callAcceptedEvent.postValue(Unit)
    }

    override fun onEndCall() {
        println("*** TICVM.onEndCall")
        this.callIsStarting = false
        this.callIsStartingEvent.postValue(false)
        this.callEndedEvent.postValue(Unit)
    }

    override fun onError(error: String) {
        println("*** TICVM.onError")
        this.callIsStarting = false
        this.callIsStartingEvent.postValue(false)
        callErrorEvent.postValue(error)
        // Besides reporting the error, the end-call intent is sent so the call service shuts the
        // failed call down.
        sendEndCallIntent()
    }

    override fun callHasBeenMissed() {
        callHasBeenMissedEvent.postValue(Unit)
    }

    fun onCreate() {
        println("*** TelevisitNotificationManager: {televisitNotificationManager}")
        println("*** Current call: ${televisitManager.currentCall}")
        // Loading continues only while the manager still holds a call.
        if (televisitManager.currentCall != null) {
            callContinueLoadingEvent.postValue(Unit)
        }
    }

    fun onResume() {
        // Re-attached on every resume so callbacks reach this instance; nothing is attached when
        // there is no call.
        televisitManager.currentCall?.listener = this
        if (televisitManager.currentCall == null) {
            callStopLoadingEvent.postValue(Unit)
        } else {
            callIsStartingEvent.postValue(this.callIsStarting)
        }
    }

    fun callAccepted() {
        this.callIsStarting = true
        this.callIsStartingEvent.postValue(this.callIsStarting)
        val intent = televisitIntentFactory.createJoinCallIntent(false)
        televisitIntentServiceStarter.runIntent(context, intent)
    }

    fun callDeclined() {
        sendEndCallIntent()
        callEndedEvent.postValue(Unit)
    }

    fun onCallError() {
        sendEndCallIntent()
        callEndedEvent.postValue(Unit)
    }

    private fun sendEndCallIntent() {
        val intent = televisitIntentFactory.createEndCallIntent()
        televisitIntentServiceStarter.runIntent(context, intent)
    }
}
