/*
 * Runs televisit call operations sent as Intents, one at a time on the IntentService worker
 * thread. onHandleIntent reads an operation name from the extras and processOperation dispatches
 * it to the injected TelevisitManager, passing the same Bundle for any arguments. On Android O and
 * later, onCreate puts the service in the foreground with a notification before any intent is
 * handled. JOIN_CALL and a connected audio toggle start Looper.loop() on the worker thread, and
 * MISSED_CALL quits that thread's looper.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.app.IntentService
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.annotation.VisibleForTesting
import org.koin.android.ext.android.inject
import java.io.Serializable

class TelevisitIntentService : IntentService("TelevisitIntentService") {

    /**
     * Koin's inject() is lazy, so each dependency is resolved on first access, not when the
     * service is built.
     */
    @VisibleForTesting val televisitManager: TelevisitManager by inject()

    @VisibleForTesting
    val televisitNotificationManager: TelevisitNotificationManager by inject()

    @VisibleForTesting
    val applicationObject: Application by inject()

    override fun onCreate() {
        super.onCreate()

        println("*** TIS.onCreate")

        // The channel has to exist before startForeground posts a notification on it, so this
        // order is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            televisitNotificationManager.createNotificationChannelIfNeeded()

            startForeground(
                TelevisitNotificationManager.NOTIFICATION_ID,
                televisitNotificationManager.createIntentServiceNotificationFromCurrentState()
            )
        }
    }

    override fun onDestroy() {
        println("*** TIS.onDestroy")
        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent?) {
        println("*** TIS.onHandleIntent! " + intent?.extras)

        // The value is matched against enum names in processOperation, so it must be the String
        // name; any other value, or a missing one, falls to the else branch.
        val operation = intent?.extras?.getSerializable("com.lorvirix.axon.flask.televisit.operation_type")

        processOperation(operation, intent?.extras ?: null)
    }

    /**
     * Swiping the app's task away ends any current call.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        televisitManager.endCall()
    }

    fun processOperation(operation: Serializable?, bundle: Bundle?) {
        when (operation) {
            TelevisitOperations.INCOMING_CALL.name -> {
                val token = bundle?.getString(TelevisitIntentFactory.TELEVISIT_TOKEN) ?: ""
                // A missing or blank token drops the incoming call with no further action; a
                // missing participant name becomes "".
                if (!token.isBlank()) {
                    val participantName = bundle?.getString("com.lorvirix.axon.flask.televisit.participant_name") ?: ""
                    televisitManager.incomingCall(
                        applicationObject,
                        token,
                        participantName
                    )
                }
            }
            TelevisitOperations.JOIN_CALL.name -> {
                // A missing flag or a null bundle both give false.
                val fromNotification = bundle?.getBoolean("com.lorvirix.axon.flask.televisit.from_notification", false) ?: false
                televisitManager.joinCall(
                    applicationObject,
                    fromNotification
                )

                // Keep this thread's looper running so the call set up here keeps working.
                Looper.loop()
            }
            TelevisitOperations.END_CALL.name -> {
                televisitManager.endCall()
            }
            TelevisitOperations.MISSED_CALL.name -> {
                televisitManager.missedCall()

                // Stop the looper started for the call, if one is running.
                val looper = Looper.myLooper()
                looper?.quit()
            }
            TelevisitOperations.ENABLE_OR_DISABLE_AUDIO.name -> {
                val currentCall = televisitManager.currentCall
                // A null call or one that is not connected skips the toggle and the looper.
                if (currentCall?.isCallConnected() == true) {
                    televisitManager.enableOrDisableAudio()
                    Looper.loop()
                }
            }
            else -> {
                println("Unsupported Operation")
            }
        }
    }

}
