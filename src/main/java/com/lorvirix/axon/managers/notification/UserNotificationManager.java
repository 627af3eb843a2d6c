/*
 * Turns task assignments into repeating alarms that later raise reminder notifications. Each
 * active assignment becomes a TaskNotification. Its settings are written as a JSON file named by
 * the task id, and one AlarmManager alarm is set per time of day. A time used by two or more tasks
 * is scheduled only once, as a compound alarm. scheduleNotifications first cancels the alarms
 * listed in the files from the previous run and deletes those files, then builds and schedules the
 * new set. The static loaders read the same files back so the broadcast receiver can find a task's
 * settings when its alarm fires.
 */
package com.lorvirix.axon.managers.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvirix.axon.AxonSessionInfo;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.utils.AxonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserNotificationManager {

    public static final String NOTIFICATIONS_PATH = "notifs";
    /**
     * These keys are shared by the alarm intent extras, the launcher intent extras and the JSON
     * files, so the receiver and the file parser read exactly what is written here.
     */
    public static String keyTaskId = "taskId";
    public static String keyMessage = "message";
    public static String keySchedule = "schedule";
    public static String keySkipDays = "skip";
    public static String keyIsCompound = "compound";

    /**
     * The channel id is used both when the channel is registered and when notifications are built
     * for it. The two must match, or on Android O and later the notification is not shown.
     */
    public final static String NOTIFICATION_TASK_CHANNEL = "CHANNEL_PENDING_TASKS_READY";
    public final static String NOTIFICATION_TASK_CHANNEL_NAME = "Pending Task Notifications";
    public final static String NOTIFICATION_TASK_CHANNEL_DESCRIPTION = "Used to display pending tasks on ready state.";

    public final Context context;
    public final AxonSessionInfo sessionInfo;


    public UserNotificationManager(Context context, AxonSessionInfo sessionInfo) {
        this.context = context;
        this.sessionInfo = sessionInfo;

        // Create notification channel for android O or greater.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // register the notification channel.
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channels exist only from Android O onward. Creating a channel whose id already
            // exists does not add a duplicate, so running this on every construction is harmless.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_TASK_CHANNEL, NOTIFICATION_TASK_CHANNEL_NAME, importance);
            channel.setDescription(NOTIFICATION_TASK_CHANNEL_DESCRIPTION);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only assignments with notifications switched on are kept. The map key is used as the task
     * id, and the list follows the map's iteration order.
     */
    private List<TaskNotification> getActiveNotifications(Map<String, TaskAssignment> assignments) {
        List<TaskNotification> notifications = new ArrayList<>();
        for (Map.Entry<String, TaskAssignment> assignmentEntry : assignments.entrySet()) {
            if (assignmentEntry.getValue().getNotificationsActive()) {
                String taskId = assignmentEntry.getKey();
                String message = assignmentEntry.getValue().getNotificationMessage();
                int skipDays = assignmentEntry.getValue().getNotificationScheduleSkipDays().intValue();
                List<String> times = assignmentEntry.getValue().getNotificationScheduleTimesOfDay();
                notifications.add(new TaskNotification(taskId, message, skipDays, times));
            }
        }
        return notifications;
    }

    /**
     * All alarms for a task share one request code, derived from the task id. Setting the action
     * to the time string makes each time slot a distinct PendingIntent, because the action counts
     * when intents are matched and extras do not.
     */
    private PendingIntent getAlarmIntent(Context context, String taskId, String appendedActionId, boolean isCompound) {
        Intent intent = new Intent(context, NotificationAlarm.class);
        intent.putExtra(keyIsCompound, isCompound);
        intent.putExtra(keyTaskId, taskId);
        intent.setAction(appendedActionId);
        // FLAG_UPDATE_CURRENT replaces the extras (compound flag and task id) of a matching
        // PendingIntent that already exists, so rescheduling updates it instead of adding a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                TaskNotification.getTransformedTaskIdToOnlyNumbers(taskId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    public static Intent getAppLauncherIntent(Context context, String taskId) {
        // The intent opens the app's launcher activity as a main/launcher entry, carrying the task
        // id as an extra.
        Class launcherActivity = getLauncherActivity(context);

        Intent intent = new Intent(context, launcherActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra(keyTaskId, taskId);
        return intent;
    }

    public static Class<?> getLauncherActivity(Context context) {
        String pkg = context.getPackageName();
        // The launcher activity's class name comes from the package manager's launch intent and is
        // loaded by reflection. If the class cannot be loaded, the stack trace is printed and null
        // is returned.
        String fullName = context.getPackageManager().getLaunchIntentForPackage(pkg)
                .getComponent().getClassName();
        Class activity = null;
        try {
            activity = Class.forName(fullName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return activity;
    }

    @Nullable
    static public TaskNotification getStoredTaskNotificationUsingTaskId(Context context, String taskId) {
        // Every stored file is read on each call. The first notification whose task id matches,
        // ignoring case, is returned, and null is returned when none matches.
        for (TaskNotification taskNotification : UserNotificationManager.loadPersistedTaskNotifications(context)) {
            if (taskNotification.getTaskId().equalsIgnoreCase(taskId)) {
                return taskNotification;
            }
        }
        return null;
    }

    @Nullable
    static public TaskNotification getTaskNotificationFromFile(String filePath) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject;
        // A missing file, a read error or text that is not a JSON object all lead to null.
        try (FileReader reader = new FileReader(filePath)) {
            jsonObject = jsonParser.parse(reader).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Keys missing from the file fall back to defaults: a null task id and message, zero skip
        // days, and an empty schedule.
        JsonElement elementTask = jsonObject.get(keyTaskId);
        String task = elementTask != null ? elementTask.getAsString() : null;

        JsonElement elementMessage = jsonObject.get(keyMessage);
        String message = elementMessage != null ? elementMessage.getAsString() : null;

        JsonElement elementSkip = jsonObject.get(keySkipDays);
        int skip = elementSkip != null ? elementSkip.getAsInt() : 0;

        JsonElement elementSchedule = jsonObject.get(keySchedule);
        JsonArray array = elementSchedule != null ? elementSchedule.getAsJsonArray() : new JsonArray();
        List<String> schedule = new ArrayList<>();
        for (JsonElement elem : array) {
            schedule.add(elem.getAsString());
        }
        return new TaskNotification(task, message, skip, schedule);
    }

    public static String getTaskNotificationsPath(Context context) {
        // The folder sits inside the general output directory and is created if absent. mkdir
        // makes only the last level, so the parent directory must already exist.
        String path = AxonSessionInfo.Companion.getGeneralOutputDirectory(context) + "/" + NOTIFICATIONS_PATH;
        File notifs = new File(path);
        if (!notifs.exists()) {
            notifs.mkdir();
        }
        return path;
    }

    @NonNull
    public static List<TaskNotification> loadPersistedTaskNotifications(Context context) {
        List<TaskNotification> taskNotifications = new ArrayList<>();
        String basePath = UserNotificationManager.getTaskNotificationsPath(context);
        if (basePath == null) {
            return taskNotifications;
        }

        // listFiles returns null if the path is not a readable directory, and an empty list is
        // then returned. Subfolders and files that fail to parse are left out.
        File[] fList = (new File(basePath)).listFiles();
        if (null != fList) {
            for (File file : fList) {
                if (!file.isDirectory()) {
                    TaskNotification taskNotification = UserNotificationManager.getTaskNotificationFromFile(file.getPath());
                    if (taskNotification != null) {
                        taskNotifications.add(taskNotification);
                    }
                }
            }
        }

        return taskNotifications;
    }

    /**
     * Writes the notification as JSON to a file named by its task id, overwriting any earlier file
     * for that task. Returns false if writing fails.
     */
    private boolean persistTaskNotification(TaskNotification taskNotification) {
        JsonObject jsonObject = new JsonObject();
        if (taskNotification.getTaskId() != null) {
            jsonObject.addProperty(keyTaskId, taskNotification.getTaskId());
        }

        if (taskNotification.getMessage() != null) {
            jsonObject.addProperty(keyMessage, taskNotification.getMessage());
        }
        // A null task id or message is left out of the JSON, but skip days and the schedule array
        // (empty if there are no times) are always written.
        jsonObject.addProperty(keySkipDays, taskNotification.getSkipDays());
        JsonArray jsonArray = new JsonArray();
        if (taskNotification.getScheduleTimeOfDays() != null && taskNotification.getScheduleTimeOfDays().size() > 0) {
            for (String schedule : taskNotification.getScheduleTimeOfDays()) {
                jsonArray.add(schedule);
            }
        }
        jsonObject.add(keySchedule, jsonArray);

        try {
            String serialized = jsonObject.toString();
            try (FileWriter file = new FileWriter(UserNotificationManager.getTaskNotificationsPath(context) +
                    "/" + taskNotification.getStorageName())) {
                file.write(serialized);
                file.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void scheduleNotification(Context context, TaskNotification taskNotification, List<String> compoundTimes, List<String> didScheduleCompoundTimes) {
        // The settings are saved before alarms are set, so the receiver can find them when an
        // alarm fires and the next cancel pass can locate the alarms.
        persistTaskNotification(taskNotification);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(new Date());

        // Times are expected as "HH:mm". If a time cannot be parsed, the method returns, and the
        // task's remaining times are not scheduled while alarms already set stay in place.
        for (String time : taskNotification.getScheduleTimeOfDays()) {
            // The first task to reach a shared time schedules that slot under its own id with the
            // compound flag. Later tasks skip the slot because it is recorded in
            // didScheduleCompoundTimes.
            boolean isCompound = compoundTimes.contains(time);
            if (isCompound) {
                if (didScheduleCompoundTimes.contains(time)) {
                    continue; // if compound has been scheduled then move to next time slot.
                }
            }
            PendingIntent pendingIntent = getAlarmIntent(context, taskNotification.getTaskId(), time, isCompound);
            try {
                String[] timeValues = time.split(":");
                int hour = Integer.valueOf(timeValues[0]);
                int minute = Integer.valueOf(timeValues[1]);

                calendar.setTime(new Date());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);

                // A time already past today moves ahead by the repeat interval. For example, at
                // 14:00 with "09:30" and skipDays 1, the first alarm falls two days later at
                // 09:30. A time still ahead today fires today.
                if (calendar.before(currentDate)) {
                    calendar.add(Calendar.DATE, taskNotification.getSkipDays() + 1);
                }
            } catch (Exception e) {
                AxonUtils.assertDebugMode("date is incorrect");
                return;
            }

            // The alarm repeats every skipDays + 1 days. With skipDays 0 it fires daily, and with
            // skipDays 2 it fires every third day.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * (taskNotification.getSkipDays() + 1),
                    pendingIntent);
            if (isCompound) {
                didScheduleCompoundTimes.add(time);

            }
        }
    }

    public void cancelCurrentScheduledLocalNotifications(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<TaskNotification> taskNotifications = loadPersistedTaskNotifications(context);

        // The alarms to cancel come from the stored files, so alarms are found only for tasks that
        // still have a file.
        for (TaskNotification taskNotification : taskNotifications) {
            for (String time : taskNotification.getScheduleTimeOfDays()) {
                // The compound flag is passed as false, but extras play no part in PendingIntent
                // matching. The request code and the time action still match an alarm set with the
                // flag true.
                PendingIntent pendingIntent = getAlarmIntent(context, taskNotification.getTaskId(), time, false);
                alarmManager.cancel(pendingIntent);
            }
            // now delete the stored notification
            deleteTaskNotification(context, taskNotification);
        }
    }

    public boolean deleteTaskNotification(Context context, TaskNotification taskNotification) {
        String basePath = UserNotificationManager.getTaskNotificationsPath(context);
        // The file is located by storage name, which is the task id.
        File file = new File(basePath + "/" + taskNotification.getStorageName());
        if (file.exists()) {
            return file.delete();
        }
        // A file that is already gone counts as deleted. Otherwise the result of File.delete is
        // returned.
        return true;
    }

    /**
     * Returns the time slots that are used by two or more task notifications.
     */
    @NonNull
    public List<String> getCompoundNotificationDates(@NonNull List<TaskNotification> taskNotifications) {
        // Counts how often each time string appears across all notifications. For example, A with
        // ["08:00", "12:00"] and B with ["08:00"] give 08:00→2 and 12:00→1, so only "08:00" is
        // returned.
        Map<String, Integer> timeSlotMap = new HashMap<>();

        for (TaskNotification taskNotification : taskNotifications) {
            List<String> scheduleTimes = taskNotification.getScheduleTimeOfDays();
            for (String time : scheduleTimes) {
                // get the counter for the specific time, default to 0
                int currentCount = (timeSlotMap.containsKey(time) ? timeSlotMap.get(time) : 0) + 1;
                // Each occurrence is counted, so a time listed twice in a single task also reaches
                // 2 and becomes compound.
                timeSlotMap.put(time, currentCount);
            }
        }

        List<String> compoundDates = new ArrayList<>();
        for (Map.Entry<String, Integer> timeSlotCount : timeSlotMap.entrySet()) {
            // Order follows HashMap iteration, so the list order is not fixed. Callers only use
            // contains.
            if (timeSlotCount.getValue() > 1) {
                compoundDates.add(timeSlotCount.getKey());
            }
        }
        return compoundDates;
    }

    public void scheduleNotifications(Map<String, TaskAssignment> assignments) {
        // Cancelling first uses the files from the previous run, before scheduling overwrites
        // them. Stale alarms and files for tasks no longer active are then removed.
        cancelCurrentScheduledLocalNotifications(context);
        List<TaskNotification> activeNotifications = getActiveNotifications(assignments);
        List<String> compoundTimeNotifications = getCompoundNotificationDates(activeNotifications);

        // This list is shared across every task's scheduling call, so a compound time slot is
        // scheduled only once in the whole pass.
        ArrayList<String> scheduledCompounds = new ArrayList<>();
        for (TaskNotification taskNotification : activeNotifications) {
            scheduleNotification(context, taskNotification, compoundTimeNotifications, scheduledCompounds);
        }
    }
}
