/*
 * Manages at most one televisit call: it accepts an incoming call, rings and vibrates, and follows
 * the call until it is joined, missed or ended. TelevisitManager calls drive that lifecycle. The
 * manager also passes itself to the call as its TelevisitRoomListener, so room events come back
 * here. Every path reads or changes currentTelevisitCall, and each change is announced by posting
 * Unit to currentTvCallStateLiveData so observers re-read currentCall. Two 30-second timers run
 * beside the call: one turns an unanswered ring into a missed call, the other drives the
 * connection-lost notifications while the room reconnects.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallActivity
import com.lorvirix.axon.flask.utils.isRingerModeSilent
import com.lorvirix.axon.flask.utils.isRingerOn
import org.koin.core.KoinComponent

class TelevisitManagerImpl() : TelevisitManager, TelevisitRoomListener, KoinComponent {

    /**
     * Resolved from the Koin root scope on first access, not when the manager is constructed.
     */
    @VisibleForTesting
    val televisitNotificationManager: TelevisitNotificationManager
            by lazy { getKoin().rootScope.get<TelevisitNotificationManager>() }

    private var vibrator: Vibrator? = null
    /**
     * Created on first ring and set back to null only when it is stopped while playing; a stopped,
     * non-playing instance is reused by the next ring.
     */
    private var ringtone: Ringtone? = null
    private val callRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    /**
     * Waveform timings alternate off and on in milliseconds, starting with a 0 ms off, so the
     * device buzzes one second, pauses one second, and so on.
     */
    private val vibratorPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)

    private val callMissedCountDownTimer = MissedCallCountDowndownTimer()
    private val noNetworkReconnectingCountDownTimer = NoNetworkCallCountDowndownTimer()

    /**
     * Non-null while a call is ringing or running; incomingCall ignores new calls until this is
     * cleared by endCall, missedCall or onRoomConnectError.
     */
    var currentTelevisitCall: TelevisitCallImpl? = null
    /**
     * Carries no data: observers treat each post as "the call state changed" and query currentCall
     * themselves.
     */
    private val currentTvCallStateLiveData: MutableLiveData<Unit> = MutableLiveData()

    override fun currentCallState(): MutableLiveData<Unit> {
        return currentTvCallStateLiveData
    }

    private fun createNewTelevisitCall(token: String, participantName: String?, app: Application): TelevisitCallImpl {
        return TelevisitCallImpl(token, participantName, app)
    }

    private fun initAndStartMediaPlayer(app: Application) {
        ringtone = RingtoneManager.getRingtone(app, callRingtone)
        ringtone?.let {
            // Ringtone looping is only available from API 28, so on older devices the ringtone
            // plays once rather than looping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                it.isLooping = true

            it.play()
        }
    }

    private fun initAndStartVibrator(app: Application?) {
        vibrator = app?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        startVibrator()
    }

    private fun startVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Repeat index 5 means that after one full pass the pattern loops from index 5 to the
            // end, until stopVibrationAndSound cancels it.
            vibrator?.vibrate(VibrationEffect.createWaveform(vibratorPattern, 5))
        else vibrator?.vibrate(vibratorPattern, 5)
    }

    private fun stopVibrationAndSound() {
        vibrator?.cancel()
        ringtone?.let {
            if (it.isPlaying) {
                it.stop()
                ringtone = null
            }
        }
    }

    @VisibleForTesting
    fun startVibrationAndSound(application: Application) {
        // Audio focus is requested before the ringer check, so it is taken even when the device is
        // silent and nothing plays.
        currentTelevisitCall?.let {
            it.savePreviousAudioModeAndRequestAudioFocus()
        }

        // Silent mode gives no alert; ringer on gives sound plus vibration; any other mode falls
        // to the last branch, which vibrates only.
        if (application.isRingerModeSilent())
            return
        else if (application.isRingerOn()) {
            ringtone?.let {
                if (!it.isPlaying) {
                    it.play()
                }
            } ?: initAndStartMediaPlayer(application)

            vibrator?.let {
                startVibrator()
            } ?: initAndStartVibrator(application)
        } else vibrator?.let {
            startVibrator()
        } ?: initAndStartVibrator(application)
    }

    /**
     * Counts 30 s in 1 s ticks; if joinCall or endCall does not cancel it first, onFinish treats
     * the ring as missed.
     */
    inner class MissedCallCountDowndownTimer : CountDownTimer(30000L, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            println("*** MissedCallCountDowndownTimer.remainingTime: $millisUntilFinished")
        }

        override fun onFinish() {
            println("*** MissedCallCountDowndownTimer.finished()")
            missedCall()
        }
    }

    inner class NoNetworkCallCountDowndownTimer : CountDownTimer(30000L, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            println("*** NoNetworkCallCountDowndownTimer.remainingTime: $millisUntilFinished")
            // Only a tick between 26 s and 24 s remaining shows the reconnecting notification, so
            // it appears about 5 s after reconnecting starts, not immediately.
            if (millisUntilFinished < 26000L &&
                    millisUntilFinished > 24000L) {
                televisitNotificationManager.showCallReconnectingNotification()
            }
        }

        /**
         * After 30 s without onReconnected this only swaps the notifications; the call itself is
         * not ended here.
         */
        override fun onFinish() {
            println("*** NoNetworkCallCountDowndownTimer.finished()")
            televisitNotificationManager.cleanSecondaryNotification()
            televisitNotificationManager.showCallEndedDueToConnectionNotification()
        }
    }

    /**
     * TelevisitManager implementation
     */

    override fun enableOrDisableAudio() {
        currentTelevisitCall?.let {
            it.enableOrDisableLocalMic()
            televisitNotificationManager.showOngoingCallNotification()
        }
    }

    override fun enableOrDisablePhoneSpeaker() {
        currentTelevisitCall?.let {
            it.enableOrDisablePhoneSpeaker()
        }
    }

    override fun flipCamera() {
        currentTelevisitCall?.let {
            it.switchCamera()
        }
    }

    override fun incomingCall(application: Application, token: String, participantName: String?) {
        println("*** TM.INCOMING CALL:  token: {token}")
        // Notifications are cleared even when the new call is then ignored.
        televisitNotificationManager.cleanAllNotifications()
        // A blank token or an existing call rejects the request, so a second push cannot replace a
        // ringing or active call.
        if (currentTelevisitCall == null && token.isNotBlank()) {
            currentTelevisitCall = createNewTelevisitCall(token, participantName, application)

            // From Android 10 the incoming-call UI is offered through a notification; older
            // versions open IncomingCallActivity directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                televisitNotificationManager.showIncomingCallNotification()
            } else {
                application.startActivity(IncomingCallActivity.createIntent(application))
            }

            startVibrationAndSound(application)
            callMissedCountDownTimer.start()
        } else {
            println("*** TM.INCOMING CALL: Ignored! Call in progress")
        }
    }

    override fun joinCall(application: Application, isFromNotification: Boolean) {
        println("*** TM.JOIN CALL currentTelevisitCall: {currentTelevisitCall}")
        televisitNotificationManager.cleanAllNotifications()
        // Ringing and both timers stop first, so a join can no longer be turned into a missed
        // call.
        stopVibrationAndSound()
        callMissedCountDownTimer.cancel()
        noNetworkReconnectingCountDownTimer.cancel()

        currentTelevisitCall?.let {
            // An accept from the notification only opens IncomingCallActivity with the flag set;
            // the room is joined on a later joinCall with isFromNotification false.
            if (isFromNotification) {
                application.startActivity(IncomingCallActivity.createIntent(application, true))
            } else {
                it.startCall(application, this)
                currentTvCallStateLiveData.postValue(Unit)
            }
        }
    }

    override fun endCall() {
        println("*** TM.END CALL")
        callMissedCountDownTimer.cancel()
        noNetworkReconnectingCountDownTimer.cancel()
        televisitNotificationManager.cleanAllNotifications(false)
        stopVibrationAndSound()

        // The field is cleared and observers notified before the call is torn down, so anything
        // reacting to the post already sees no current call.
        currentTelevisitCall?.let {
            currentTelevisitCall = null
            currentTvCallStateLiveData.postValue(Unit)
            it.endCall()
        }
    }

    override fun missedCall() {
        println("*** MISSED_CALL")
        televisitNotificationManager.cleanAllNotifications(true)
        currentTelevisitCall?.let { call ->
            if(!call.isCallInProgress()) {
                callMissedCountDownTimer.cancel()
                // The missed-call notification is shown only when no listener was attached to the
                // call.
                if (call.listener == null) {
                    televisitNotificationManager.showMissingCallNotification()
                }
                currentTelevisitCall = null
                currentTvCallStateLiveData.postValue(Unit)
                call.callMissed()
                stopVibrationAndSound()
            } else {
                println("*** MESSAGE NOT PROCESSED. Call already in progress.")
            }
        } ?: println("*** MESSAGE NOT PROCESSED. No current call.")
    }

    override fun onConnectedToRoom() {
        currentTvCallStateLiveData.postValue(Unit)
        televisitNotificationManager.showOngoingCallNotification()
    }

    override fun onReconnecting() {
        println("*** onReconnecting")
        noNetworkReconnectingCountDownTimer.start()
    }

    override fun onReconnected() {
        println("*** onReconnected")
        currentTvCallStateLiveData.postValue(Unit)
        televisitNotificationManager.cleanSecondaryNotification()
        noNetworkReconnectingCountDownTimer.cancel()
    }

    override fun onRoomConnectError() {
        println("*** onRoomConnectError()")
        // Drops the call without calling endCall on it, and clears no notifications.
        currentTelevisitCall = null
        currentTvCallStateLiveData.postValue(Unit)
    }

    override fun onCallEndedRemotely() {
        // Only shows a notification; currentTelevisitCall stays set until endCall runs.
        televisitNotificationManager.showCallEndedByProviderNotification()
    }

    override val currentCall: TelevisitCallImpl?
        get() = currentTelevisitCall
}
