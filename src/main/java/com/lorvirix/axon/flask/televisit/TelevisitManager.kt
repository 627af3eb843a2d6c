/*
 * Defines the call operations that the intent service dispatches to, plus the current call and a
 * Unit LiveData for call state.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import androidx.lifecycle.MutableLiveData

interface TelevisitManager {

    val currentCall: TelevisitCallImpl?

    fun currentCallState(): MutableLiveData<Unit>

    /**
     * Callers that omit isFromNotification get false.
     */
    fun joinCall(application: Application, isFromNotification: Boolean = false)

    fun endCall()

    fun incomingCall(
        application: Application,
        token: String,
        participantName: String?
    )

    fun missedCall()

    fun enableOrDisablePhoneSpeaker()

    fun enableOrDisableAudio()

    fun flipCamera()
}
