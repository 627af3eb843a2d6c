/*
 * Holds one task's reminder settings (id, message, days to skip between repeats, and "HH:mm" times
 * of day) and turns them into what Android needs. It maps the string task id to an int for use as
 * a notification id. It also builds the notification shown when an alarm fires, using either the
 * task's own message or a shared text for a time slot used by several tasks.
 */
package com.lorvirix.axon.managers.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorvirix.axon.R;

import java.util.List;

import org.researchstack.backbone.utils.LocaleUtils;

public class TaskNotification {

    /**
     * Limiting the digits to eight keeps the parsed value at most 99,999,999, so it always fits in
     * an int.
     */
    public final static int MAX_ID_INT_LENGTH = 8;

    public String taskId;
    public String message;
    public int skipDays;
    public List<String> scheduleTimeOfDays;

    public TaskNotification(String taskId, String message, int skipDays, List<String> scheduleTimeOfDays) {
        this.taskId = taskId;
        this.message = message;
        this.skipDays = skipDays;
        this.scheduleTimeOfDays = scheduleTimeOfDays;
    }

    /**
     * Android requires an int for the notification id but our tasks are represented by string uuids/idhex
     * In order to be able to keep this reference we will transform our taskId into an int
     */
    public static int getTransformedTaskIdToOnlyNumbers(String taskId) {
        // Keeps only digits and then the first eight. For example, "12ab345678901" becomes
        // "12345678901", then "12345678", giving 12345678. An id with no digits leaves an empty
        // string, and Integer.valueOf then throws NumberFormatException. Ids that share their
        // first eight digits give the same number.
        String onlyNumbers = taskId.replaceAll("[^0-9]", "");

        if (onlyNumbers.length() > MAX_ID_INT_LENGTH) {
            onlyNumbers = onlyNumbers.substring(0, MAX_ID_INT_LENGTH);
        }
        return Integer.valueOf(onlyNumbers);
    }

    // #### Getters ####
    public Notification getAsAndroidNotification(@NonNull Context context, boolean isCompound) {
        // A compound alarm stands for several tasks due at the same time, so it uses the plural
        // localized title and a shared text instead of this task's message.
        String title = isCompound ? LocaleUtils.getLocalizedString(context, R.string.md_tasks_available)
                : LocaleUtils.getLocalizedString(context, R.string.md_task_available);
        String text = isCompound ? LocaleUtils.getLocalizedString(context, R.string.md_task_compound_message) : message;
        Intent appLauncherIntent = UserNotificationManager.getAppLauncherIntent(context, taskId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UserNotificationManager.NOTIFICATION_TASK_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (appLauncherIntent != null) {
            // The request code comes from the task id's hash, so each task gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the task-id extra of an existing one.
            builder.setContentIntent(PendingIntent.getActivity(context,taskId.hashCode(),
                    appLauncherIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public String getMessage() {
        return message;
    }

    public List<String> getScheduleTimeOfDays() {
        return scheduleTimeOfDays;
    }

    public int getSkipDays() {
        return skipDays;
    }

    public String getStorageName() {
        return taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * The receiver passes this to NotificationManagerCompat.notify, so a later alarm for the same
     * task replaces the notification already shown.
     */
    public int getTaskIdNumber() {
        return getTransformedTaskIdToOnlyNumbers(this.taskId);
    }
}
