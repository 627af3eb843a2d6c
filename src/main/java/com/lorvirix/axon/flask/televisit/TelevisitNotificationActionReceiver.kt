/*
 * Handles taps on televisit notification buttons by turning each action into a televisit service
 * intent. Decline maps to an end-call intent, accept to a join-call intent and mute to an
 * audio-toggle intent, the last two with their flag set. The system dialogs are closed first, and
 * then the chosen intent is run through TelevisitIntentServiceStarter.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TelevisitNotificationActionReceiver : BroadcastReceiver() {
    /**
     * Both fields are replaced on every onReceive, so nothing carries over between broadcasts.
     */
    lateinit var televisitIntentServiceStarter: TelevisitIntentServiceStarter
    lateinit var televisitIntentFactory: TelevisitIntentFactory

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            val app = context.applicationContext as Application
            televisitIntentFactory = TelevisitIntentFactory(app)
            televisitIntentServiceStarter = TelevisitIntentServiceStarter()

            // A null intent or action becomes NO_ACTION, which matches no case and yields no
            // service intent.
            val action = intent?.action ?: NO_ACTION
            println("*** ACTION: $action")
            val actionIntent = when (action) {
                "com.lorvirix.axon.flask.televisit.action.DECLINE_CALL" -> {
                    println("*** Decline Call from Notification")
                    televisitIntentFactory.createEndCallIntent()
                }
                "com.lorvirix.axon.flask.televisit.action.ACCEPT_CALL" -> {
                    println("*** Accept Call from Notification")
                    televisitIntentFactory.createJoinCallIntent(true)
                }
                "com.lorvirix.axon.flask.televisit.action.ENABLE_DISABLE_AUDIO" -> {
                    println("*** Mute/Unmute Call from Notification")
                    televisitIntentFactory.createEnableOrDisableAudioIntent(true)
                }
                else -> {
                    println("*** Unexpected action")
                    null
                }
            }
            println("*** ACTION_INTENT: $actionIntent")
            // Sent for every action, even an unexpected one, so the notification shade closes
            // after any button tap.
            app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            // Nothing is started when the action was unknown.
            actionIntent?.let {
                televisitIntentServiceStarter.runIntent(app, it)
            }
        }
    }

    companion object {
        private const val NO_ACTION = "no action"
    }
}
