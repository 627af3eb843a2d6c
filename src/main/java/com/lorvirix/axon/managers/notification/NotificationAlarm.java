package com.lorvirix.axon.managers.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.lorvirix.axon.utils.AxonUtils;

/**
 * The entry point when the alarm goes off and the notification is created.
 *
 */
public class NotificationAlarm extends BroadcastReceiver {

    private void displayNotification(Context context, TaskNotification taskNotification, boolean isCompound) {
        Notification systemNotification = taskNotification.getAsAndroidNotification(context, isCompound);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id is derived from the task id, so a later alarm for the same task replaces the one
        // shown.
        notificationManager.notify(taskNotification.getTaskIdNumber(), systemNotification);
    }

    /**
     * Runs for each alarm. Shows nothing while the app is in the foreground or when no stored
     * notification matches the task id.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // if app is currently in foreground, we dont show the notifications to the user, just bail.
        if (AxonUtils.isAppInForeground(context)) {
            return;
        }
        String taskId = intent.getExtras().getString(UserNotificationManager.keyTaskId);
        boolean isCompound = intent.getExtras().getBoolean(UserNotificationManager.keyIsCompound);
        if (taskId != null) {
            TaskNotification taskNotification = UserNotificationManager.getStoredTaskNotificationUsingTaskId(context, taskId);
            if (taskNotification != null) {
                displayNotification(context, taskNotification, isCompound);
            }
        }
    }
}
