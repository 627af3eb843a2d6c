/*
 * Receives Firebase Cloud Messaging pushes and routes each one three ways in onMessageReceived. A
 * notification payload, or a data payload that has "message" and no "type", is shown as an in-app
 * broadcast while FlaskApplication.isAppInForeground is true, and as a system notification
 * otherwise. Any other data goes to TelevisitMessageProcessor, which acts on it only when
 * televisit is enabled and the data is compatible. Koin dependencies come lazily from the root
 * scope. onNewToken hands a refreshed token to axon.cortex when one exists.
 */
package com.lorvirix.axon.flask.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.FlaskApplication
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.televisit.TelevisitMessageProcessor
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.android.getKoin

class MDFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Resolved on first access, not when the service is created. The logging in onMessageReceived
     * touches axon and the processor, so both get resolved on the first message.
     */
    private val axon by lazy {getKoin().rootScope.get<MDAxon>()}
    private val preferences by lazy {getKoin().rootScope.get<PatientAppPreferences>()}
    private val televisitMessageProcessor by lazy {getKoin().rootScope.get<TelevisitMessageProcessor>() }

    private val NOTIFICATION_CHANNEL_ID = "lorvirix_channel_id"
    /**
     * Every system notification uses this one ID, so a new one replaces any earlier one still
     * showing instead of stacking.
     */
    private val NOTIFICATION_ID = 100100

    /**
     * True for data-only messages that carry display text. For example, data {message, title}
     * matches, while data that also has a nonblank "type" falls through to televisit handling.
     */
    private fun containsNotificationWithinData(message: RemoteMessage): Boolean =
        message.data.containsKey("message") && message.data["type"].isNullOrBlank()

    private fun handleMessageWithData(data: Map<String, String>) {
        val isCompatibleMessage = televisitMessageProcessor.isCompatibleMessage(data)
        val isTelevisitEnabled = televisitMessageProcessor.isTelevisitEnabled()

        println("*** --> isCompatibleMessage: $isCompatibleMessage")
        println("*** --> isTelevisitEnabled: $isTelevisitEnabled")

        if (isTelevisitEnabled && isCompatibleMessage) {
            televisitMessageProcessor.processData(data)
        }
    }

    private fun showDialog(title: String, message: String) {
        // Nothing is drawn here. Only receivers registered with LocalBroadcastManager for the
        // foreground_notification action get the title and message.
        Intent("foreground_notification").apply {
            putExtra("foreground_notification_title", title)
            putExtra("foreground_notification_message", message)
        }.also {
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(it)
        }
    }

    private fun showNotification(title: String, body: String) {

        val resultIntent = Intent(this, NavActivity::class.java)

        // Builds a back stack from NavActivity's declared parents, so a tap opens NavActivity with
        // normal back navigation. Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the
        // same PendingIntent each time.
        val resultPendingIntent = TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(resultIntent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .apply {
                // Channels exist only from API 26. Creating a channel whose ID already exists just
                // updates its name and description.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "Lorvirix Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        description = "Lorvirix notification"
                    }.also {
                        createNotificationChannel(it)
                    }
                }
            }.also {
                val soundUri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder =
                    NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(
                            BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.ic_launcher
                            )
                        )
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(resultPendingIntent)

                // An empty title is left unset, so only the body text shows.
                if (title.isNotEmpty()) notificationBuilder.setContentTitle(title)

                it.notify(NOTIFICATION_ID, notificationBuilder.build())
            }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        println("*** MESSAGE ID: ${message.messageId}")
        println("*** PRIORIY: ${message.priority}")
        println("*** ORIGINAL PRIORIY: ${message.originalPriority}")
        println("*** DATA: ${message.data}")
        println("*** NOTIFICATION: ${message.notification}")
        println("*** AXON: $axon")
        println("*** TELEVISIT-MESSAGE-PROCESSOR: $televisitMessageProcessor")

        when {
            // A notification payload wins over any data sent with it.
            message.notification != null -> {
                val title = message.notification?.title ?: ""
                val bodyText = message.notification?.body ?: ""

                if (FlaskApplication.isAppInForeground) {
                    showDialog(title, bodyText)
                } else {
                    showNotification(title, bodyText)
                }
            }

            containsNotificationWithinData(message) -> {
                // A missing title becomes empty, which showNotification then leaves unset.
                val title = message.data["title"] ?: ""
                val bodyText = message.data.getValue("message") ?: ""

                if (FlaskApplication.isAppInForeground) {
                    showDialog(title, bodyText)
                } else {
                    showNotification(title, bodyText)
                }
            }

            else -> {
                val data = message.data
                handleMessageWithData(data)
            }
        }
    }

    /**
     * Called when FCM issues a new registration token. If axon has no cortex yet, this method does
     * not store the token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        if (axon.cortex != null) {
            // update axon states fcmRegid
            axon.cortex?.setFcmRegid(token)
        }
    }
}
