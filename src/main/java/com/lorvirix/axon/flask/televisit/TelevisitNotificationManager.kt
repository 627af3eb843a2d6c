/*
 * Builds and posts the Android notifications for a televisit call, with separate IDs for the call
 * itself, the incoming-call alert, the missed call and one shared slot for status messages. The
 * call notifications take their state from televisitManager.currentCall: whether it has started,
 * whether it is connected, whether the mic is on and when it started. Every text is resolved
 * through preferences.preferredLocale. All notifications are built for CHANNEL_ID, so on API 26+
 * createNotificationChannelIfNeeded must run before anything is posted, or the system will not
 * show them. Button taps go either to TelevisitNotificationActionReceiver as broadcasts or to
 * OngoingCallActivity.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallActivity
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

/**
 * Needs the Application context for system services, resources and PendingIntents,
 * TelevisitManager for the live call state, and PatientAppPreferences for the display locale.
 */
class TelevisitNotificationManager(
        val context: Application,
        val televisitManager: TelevisitManager,
        val preferences: PatientAppPreferences
) {

    /**
     * Notification IDs must stay distinct from one another, because notify() with an ID already in
     * use replaces that notification.
     */
    companion object {
        const val CHANNEL_ID = "televisit_channel_id"
        const val CHANNEL_NAME = "Televisit Calling Service"
        const val NOTIFICATION_ID = 1000001
        const val INCOMING_CALL_NOTIFICATION_ID = 100101
        const val MISSED_CALL_NOTIFICATION_ID = 100102
        const val SECONDARY_NOTIFICATION_ID = 100103
        /**
         * Action strings set on the broadcast Intents for the buttons;
         * TelevisitNotificationActionReceiver tells which button was tapped only by this action.
         */
        const val DECLINE_ACTION = "com.lorvirix.axon.flask.televisit.action.DECLINE_CALL"
        const val ACCEPT_ACTION = "com.lorvirix.axon.flask.televisit.action.ACCEPT_CALL"
        const val ENABLE_DISABLE_AUDIO_ACTION =
                "com.lorvirix.axon.flask.televisit.action.ENABLE_DISABLE_AUDIO"
        /**
         * Name of the RemoteViews method that setInt calls by name to change the mute button's
         * background drawable.
         */
        const val BACKGROUND_RESOURCE_METHOD = "setBackgroundResource"
    }

    /**
     * Builds the ringing notification. It is ongoing and not auto-cancelled, so it stays until
     * cleanAllNotifications cancels INCOMING_CALL_NOTIFICATION_ID.
     */
    private fun createIncomingCallNotification(): Notification {

        val contentIntent = IncomingCallActivity.createIntent(context)

        // The task stack includes IncomingCallActivity's parent activities, so Back from the
        // opened screen goes to the app and not straight to the launcher.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(contentIntent)
        // The request code comes from the low 32 bits of System.nanoTime(), so it usually differs
        // from one call to the next.
        val callContentPendingIntent = stackBuilder.getPendingIntent(
                System.nanoTime().toInt(),
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A second PendingIntent for the same Intent, opened directly with no back stack, which
        // serves as the full-screen intent.
        val callFullScreenPendingIntent = PendingIntent.getActivity(
                context,
                INCOMING_CALL_NOTIFICATION_ID,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Custom layout; its title and subtitle are filled from localized strings, not from the
        // builder's content title.
        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_incoming_call).apply {
            setTextViewText(R.id.notification_title, context.getLocalizedString(preferences.preferredLocale, R.string.notification_call_title))
            setTextViewText(R.id.notification_subtitle, context.getLocalizedString(preferences.preferredLocale, R.string.notification_incoming_call_subtitle) )
        }

        val notification =
                NotificationCompat
                        .Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                        .setContent(notificationContentView)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setContentIntent(callContentPendingIntent)
                        .apply {
                            // The full-screen intent is attached only on API 29 (Q) and above; on
                            // older versions only the content intent opens the call screen.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                setFullScreenIntent(callFullScreenPendingIntent, true)
                            }
                        }

        // Both buttons send a broadcast to the action receiver. Their Intents differ by action, so
        // their PendingIntents stay separate whatever request codes they get.
        notificationContentView.addClickHandlerForCustomView(
                context,
                System.nanoTime().toInt(),
                R.id.notification_accept_call,
                ACCEPT_ACTION
        )
        notificationContentView.addClickHandlerForCustomView(
                context,
                System.nanoTime().toInt(),
                R.id.notification_decline_call,
                DECLINE_ACTION
        )

        // build() comes after the click handlers are set, so the built notification includes the
        // accept and decline buttons.
        return notification.build()
    }

    /**
     * Builds the in-call notification with a duration timer, a mute toggle and an end-call button.
     * It is rebuilt each time to show the current mic state.
     */
    private fun createOngoingCallNotification(): Notification {
        val callContentIntent = OngoingCallActivity.createIntent(context)
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(callContentIntent)
        val callContentPendingIntent = stackBuilder.getPendingIntent(
                Math.random().toInt(),
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // With no current call the mic counts as enabled, so the mute button shows the light
        // background.
        val isMicEnabled = televisitManager.currentCall?.isLocalMicEnabled ?: true
        println("*** Updating micro state .... isMicEnabled: $isMicEnabled")

        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_ongoing_call).apply {
            setTextViewText(R.id.notification_title, context.getLocalizedString(preferences.preferredLocale, R.string.notification_call_title))
            setTextViewText(R.id.notification_subtitle, context.getLocalizedString(preferences.preferredLocale, R.string.notification_ongoing_call_subtitle) )
            setTextViewText(R.id.notification_duration, context.getLocalizedString(preferences.preferredLocale, R.string.notification_ongoing_call_duration) )
            // Counts up from callStartedTimestamp. With no call the base falls back to 0.
            setChronometer(R.id.notification_duration, televisitManager.currentCall?.callStartedTimestamp ?: 0, null, true)
            // The button background is the only sign of the mic state: light_green_radius when the
            // mic is on, darker_green_radius when it is muted.
            setInt(R.id.notification_mute_call, BACKGROUND_RESOURCE_METHOD, if (isMicEnabled) R.drawable.light_green_radius else R.drawable.darker_green_radius)
        }

        // setOnlyAlertOnce means a repost under the same ID, such as after a mute toggle, updates
        // the notification without sounding or vibrating again.
        val builder =
                NotificationCompat
                        .Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                        .setContent(notificationContentView)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(callContentPendingIntent)

        notificationContentView.addClickHandlerForCustomView(
                context,
                Math.random().toInt(),
                R.id.notification_mute_call,
                ENABLE_DISABLE_AUDIO_ACTION
        )
        // The stop button opens OngoingCallActivity directly instead of sending a broadcast.
        notificationContentView.addEndCallForCustomView(context)

        return builder.build()
    }

    /**
     * Placeholder notification while the call is not yet started. Its layout has no text set here
     * and no content intent, so tapping it opens nothing.
     */
    private fun createJoiningCallNotification(): Notification {
        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_televisit_call)

        val notification =
                NotificationCompat
                        .Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                        .setContent(notificationContentView)
                        .setAutoCancel(false)
                        .setOngoing(true)

        return notification.build()
    }

    /**
     * Picks the notification that matches the call's state. With no call or an unstarted call, it
     * returns the joining notification. A started call that is connected gets the ongoing
     * notification. A started call that is not connected gets the incoming notification.
     */
    fun createIntentServiceNotificationFromCurrentState(): Notification {
        val currentCall = televisitManager.currentCall
        println("*** currentCall: ${currentCall?.status}")
        return if (currentCall != null && currentCall.hasCallStarted()) {
            if (currentCall.isCallConnected)
                createOngoingCallNotification()
            else
                createIncomingCallNotification()
        } else {
            createJoiningCallNotification()
        }
    }

    /**
     * Safe to call repeatedly: a channel that already exists is left unchanged, so settings the
     * user has changed on it are kept.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannelIfNeeded() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val serviceChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
        if (serviceChannel == null) {
            // IMPORTANCE_HIGH lets the channel's notifications make sound and pop up. Badges are
            // off, while vibration and lights are on.
            val channel = NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(false)
                enableVibration(true)
                enableLights(true)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts under INCOMING_CALL_NOTIFICATION_ID, which cleanAllNotifications cancels.
     */
    fun showIncomingCallNotification() {
        println("*** TNM.showIncomingCallNotification")
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, createIncomingCallNotification())
    }

    /**
     * Posts under NOTIFICATION_ID, so each call replaces the previous ongoing notification, for
     * example to refresh the mute state. cleanAllNotifications does not cancel this ID.
     */
    fun showOngoingCallNotification() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createOngoingCallNotification())
    }

    /**
     * Posts a dismissible missed-call notice under its own ID, so it does not replace the call or
     * status notifications.
     */
    fun showMissingCallNotification() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_missing_call)
        notificationContentView.apply {
            setTextViewText(R.id.notification_title, context.getLocalizedString(preferences.preferredLocale, R.string.notification_call_title))
            setTextViewText(R.id.notification_subtitle, context.getLocalizedString(preferences.preferredLocale, R.string.missed_call_event_content) )
        }

        // With auto-cancel on, tapping the notification removes it.
        notificationManager.notify(
                MISSED_CALL_NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        context.resources,
                                        R.mipmap.ic_launcher
                                )
                        )
                        .setAutoCancel(true)
                        .setContent(notificationContentView)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        Intent(),
                                        0
                                )
                        )
                        .build()
        )
    }

    /**
     * Posts under SECONDARY_NOTIFICATION_ID, which it shares with the connection-ended and
     * reconnecting messages, so whichever is posted last replaces the others.
     */
    fun showCallEndedByProviderNotification() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The only status message that uses the ended-call layout; the other two reuse the
        // missed-call layout.
        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_ended_call)
        notificationContentView.apply {
            setTextViewText(R.id.notification_title, context.getLocalizedString(preferences.preferredLocale, R.string.notification_call_title))
            setTextViewText(R.id.notification_subtitle, context.getLocalizedString(preferences.preferredLocale, R.string.televisit_call_ended_by_provider_notification_message) )
        }

        notificationManager.notify(
                SECONDARY_NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        context.resources,
                                        R.mipmap.ic_launcher
                                )
                        )
                        .setAutoCancel(true)
                        .setContent(notificationContentView)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        Intent(),
                                        0
                                )
                        )
                        .build()
        )
    }

    /**
     * Same shape as the provider-ended message: it uses the missed-call layout with a connectivity
     * subtitle and posts to the shared secondary slot.
     */
    fun showCallEndedDueToConnectionNotification() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_missing_call)
        notificationContentView.apply {
            setTextViewText(R.id.notification_title, context.getLocalizedString(preferences.preferredLocale, R.string.notification_call_title))
            setTextViewText(R.id.notification_subtitle, context.getLocalizedString(preferences.preferredLocale, R.string.televisit_call_ended_by_connectivity_notification_message) )
        }

        notificationManager.notify(
                SECONDARY_NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        context.resources,
                                        R.mipmap.ic_launcher
                                )
                        )
                        .setAutoCancel(true)
                        .setContent(notificationContentView)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        Intent(),
                                        0
                                )
                        )
                        .build()
        )
    }

    /**
     * Posts into the shared secondary slot. cleanSecondaryNotification, or cleanAllNotifications
     * with its default argument, removes it after reconnecting.
     */
    fun showCallReconnectingNotification() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationContentView = RemoteViews(context.packageName, R.layout.notification_missing_call)
        notificationContentView.apply {
            setTextViewText(R.id.notification_title, context.getLocalizedString(preferences.preferredLocale, R.string.notification_call_title))
            setTextViewText(R.id.notification_subtitle, context.getLocalizedString(preferences.preferredLocale, R.string.televisit_call_reconnecting_notification_message) )
        }

        notificationManager.notify(
                SECONDARY_NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        context.resources,
                                        R.mipmap.ic_launcher
                                )
                        )
                        .setAutoCancel(true)
                        .setContent(notificationContentView)
                        .setContentIntent(
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        Intent(),
                                        0
                                )
                        )
                        .build()
        )
    }

    /**
     * Returns true only when notifications are enabled for the app and the televisit channel is
     * not set to IMPORTANCE_NONE. Below API 26 the result depends on the app-level setting alone.
     */
    fun checkIfNotificationIsDisabled(): Boolean {
        val status = NotificationManagerCompat.from(context)
        return status.areNotificationsEnabled() and checkIfChannelIsDisabled()
    }

    /**
     * Below API 26 there are no channels, so this returns true and the app-level check alone
     * decides.
     */
    private fun checkIfChannelIsDisabled(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isChannelBlocked()
        } else {
            true
        }
    }

    // Returns false only when the televisit channel exists with importance NONE.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun isChannelBlocked(): Boolean {
        // A channel that has not been created yet finds no match, which gives true.
        val systemService = context.getSystemService(NotificationManager::class.java)
        return systemService?.notificationChannels
                ?.find { it.id == CHANNEL_ID && it.importance == NotificationManager.IMPORTANCE_NONE }
                ?.run { false }
                ?: true
    }

    /**
     * Uses request code 0 and FLAG_IMMUTABLE. The extra arguments to createIntent are passed
     * through as given.
     */
    private fun RemoteViews.addEndCallForCustomView(context: Application){
        val endCallContentIntent = PendingIntent.getActivity(
                context,
                0,
                OngoingCallActivity.createIntent(context, true, false),
                PendingIntent.FLAG_IMMUTABLE
        )
        setOnClickPendingIntent(R.id.notification_stop_call, endCallContentIntent)
    }

    /**
     * Wires buttonId to a broadcast that sends action to TelevisitNotificationActionReceiver. The
     * local names say decline, but this is used for every action given.
     */
    private fun RemoteViews.addClickHandlerForCustomView(
            context: Application,
            requestCode: Int,
            buttonId: Int,
            action: String
    ) {
        val decline = Intent(context, TelevisitNotificationActionReceiver::class.java)
        decline.action = action
        val pendingDeclineIntent =
                PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        decline,
                        0
                )
        setOnClickPendingIntent(buttonId, pendingDeclineIntent)
    }

    /**
     * Cancels the incoming and missed-call notifications, plus the secondary status slot unless
     * clearSecondary is false. The ongoing NOTIFICATION_ID is never cancelled here.
     */
    fun cleanAllNotifications(clearSecondary: Boolean = true) {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)
        notificationManager.cancel(MISSED_CALL_NOTIFICATION_ID)
        if (clearSecondary) {
            notificationManager.cancel(SECONDARY_NOTIFICATION_ID)
        }
    }

    /**
     * Removes only the shared status message (provider ended, connection ended or reconnecting)
     * and leaves the call notifications in place.
     */
    fun cleanSecondaryNotification() {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.cancel(SECONDARY_NOTIFICATION_ID)
    }
}
