/*
 * Runs the SDK jobs a calling app uses through Axon under Robolectric, each test on its own
 * AxonTestBed. Each test brings the bed to a starting state (initialize, anonymous or loggedIn).
 * It makes asynchronous calls by blocking in await until the callback adapter hands over a result
 * or a Fault. It then checks the returned objects, what the bed's backend stored and what the
 * Android shadows recorded. The assertions rely on the bed's fixed data: the public and account
 * group ids, the study's four tasks and the eligibility steps ending in 100 to 103.
 */
package com.lorvirix.axon;

import static com.lorvirix.axon.AxonTestBed.ELIGIBILITY_TASK;
import static com.lorvirix.axon.AxonTestBed.EMAIL;
import static com.lorvirix.axon.AxonTestBed.PASSWORD;
import static com.lorvirix.axon.AxonTestBed.STUDY;
import static com.lorvirix.axon.AxonTestBed.SURVEY_TASK;
import static com.lorvirix.axon.AxonTestBed.await;
import static com.lorvirix.axon.AxonTestBed.callback;
import static com.lorvirix.axon.AxonTestBed.find;
import static com.lorvirix.axon.AxonTestBed.idOf;
import static com.lorvirix.axon.AxonTestBed.objectOrFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.managers.notification.TaskNotification;
import com.lorvirix.axon.managers.notification.UserNotificationManager;
import com.lorvirix.axon.managers.task.TasksResult;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.TaskResult;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK jobs a calling app uses, through MDAxon/Axon as the Koin modules join them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // Koin is started by the test bed, not by the app's FlaskApplication
public class AxonJobsTest {

    /**
     * Must equal the org the bed configures; ObjectId equality compares the id strings.
     */
    private static final String ORG_ID = "5e0000000000000000000001";

    /**
     * JUnit creates a new test instance for each method, so each test gets its own bed.
     */
    private final AxonTestBed bed = new AxonTestBed();

    /**
     * Exists only to declare Exception, since Java lets an instance field initializer such as the
     * bed's creation throw a checked exception only when every constructor declares it.
     */
    public AxonJobsTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so each bed is stopped before the next
        // test starts.
        bed.stop();
    }

    @Test
    public void initializeConnectsToTheConfiguredOrgAndStudy() {
        bed.initialize();
        assertEquals(STUDY, bed.axon().sessionInfo.getStudyId());
        assertEquals(new ObjectId(ORG_ID), KoinJavaComponent.get(SessionInfo.class).getOrgId());
    }

    @Test
    public void logInAuthenticatesForTheStudyAndSelectsTheAccountsGroup() {
        bed.initialize();
        // The wrong password reaches the same result-or-fault callback, so the awaited Object is
        // the Fault and is told apart by its code.
        Object wrong = await(done -> bed.axon().logIn(EMAIL, "wrong", null, objectOrFault(done)));
        assertEquals("kInvalidCredentials", ((Fault) wrong).getCode());

        Account account = bed.logIn(EMAIL, PASSWORD);
        assertEquals(EMAIL, account.getEmail());
        assertEquals(account, bed.axon().getCortex().getCurrentUser());
        // After login the current group is the account's group, ending in 21, not the public group
        // ending in 20 that the study download selects before login.
        assertEquals("5e0000000000000000000021", bed.axon().getCurrentGroupId());
    }

    @Test
    public void downloadStudyInformationReadsThePublicGroupOrTheAccountsStudy() {
        bed.initialize();
        // Before login the study comes from the public group and is cached as the user study.
        Study study = (Study) AxonTestBed.<Object>await(done -> bed.axon().downloadStudyInformation(objectOrFault(done)));
        assertEquals("Sleep and Activity Study", study.getName());
        assertEquals(study, bed.axon().getUserStudy());
        assertEquals("5e0000000000000000000020", bed.axon().getCurrentGroupId());

        bed.logIn(EMAIL, PASSWORD);
        // After login the same call returns the account's own study, identified by STUDY and
        // carrying all four tasks.
        Study own = (Study) AxonTestBed.<Object>await(done -> bed.axon().downloadStudyInformation(objectOrFault(done)));
        assertEquals(STUDY, own.getId().stringRepresentation());
        assertEquals(4, own.getTasks().size());
    }

    @Test
    public void fetchTasksGivesTheTasksOfTheAccountsGroup() {
        bed.loggedIn();
        TasksResult tasks = bed.fetchTasks();
        // The account's group has only the survey task available; the eligibility task is fetched
        // in the anonymous state by the tests below.
        assertEquals(1, tasks.getAvailableTasks().size());
        assertEquals("Daily check-in", find(tasks.getAvailableTasks(), SURVEY_TASK).getName());
        assertTrue(tasks.getCompletedTasks().isEmpty());
    }

    @Test
    public void taskActivityRunsTheConvertedStepsToATaskResult() {
        bed.anonymous();
        Task eligibility = find(bed.fetchTasks().getAvailableTasks(), ELIGIBILITY_TASK);

        TaskResult result = bed.takeEligibility(eligibility, true);

        assertEquals(true, result.getStepResult("5e0000000000000000000100").getResult());
        // Step 101 holds the string "true", not a Boolean, which matches the String result the
        // branch test sets on that step.
        assertEquals("true", result.getStepResult("5e0000000000000000000101").getResult());
        assertEquals(true, result.getStepResult("5e0000000000000000000102").getResult());
        // Step 103 follows 101 only when 101 answers "false", so on this path it was never reached
        // and has no result.
        assertNull(result.getStepResult("5e0000000000000000000103"));
    }

    @Test
    public void aTaskResultIsStoredAsATaskResponseWithItsStepResponses() {
        bed.loggedIn();
        await(done -> bed.axon().downloadStudyInformation(objectOrFault(done)));
        Object task = await(done -> bed.axon().getTask(new ObjectId(ELIGIBILITY_TASK), objectOrFault(done)));
        TaskResult result = bed.takeEligibility((Task) task, true);

        // A null return means the upload finished without a Fault.
        assertNull(bed.upload((Task) task, result));

        List<JsonObject> responses = new ArrayList<>();
        // Filtering by the task's id limits the check to the response just uploaded, whatever else
        // the store holds.
        for (JsonObject response : bed.stored("c_task_response")) {
            if (ELIGIBILITY_TASK.equals(idOf(response.get("c_task")))) {
                responses.add(response);
            }
        }
        assertEquals(1, responses.size());
        JsonObject response = responses.get(0);
        String account = bed.axon().getCortex().getCurrentUser().getId().stringRepresentation();
        assertEquals(account, idOf(response.get("c_account")));
        // The response carries the account, the account's group (the same id as after login) and
        // the study.
        assertEquals("5e0000000000000000000021", idOf(response.get("c_group")));
        assertEquals(STUDY, idOf(response.get("c_study")));
        assertTrue(response.get("c_completed").getAsBoolean());
        Map<String, JsonElement> values = new HashMap<>();
        for (JsonObject step : bed.stored("c_step_response")) {
            // Step responses are linked to their task response by its _id, and each one also names
            // the account.
            if (response.get("_id").getAsString().equals(idOf(step.get("c_task_response")))) {
                values.put(idOf(step.get("c_step")), step.get("c_value"));
                assertEquals(account, idOf(step.get("c_account")));
            }
        }
        Map<String, JsonElement> expected = new HashMap<>();
        for (String step : Arrays.asList("5e0000000000000000000100", "5e0000000000000000000101", "5e0000000000000000000102")) {
            expected.put(step, new JsonPrimitive(true));
        }
        // Step 101's string "true" is expected back as boolean true, since JsonPrimitive(true)
        // does not equal a string primitive "true"; step 103 is absent because it had no result.
        assertEquals(expected, values);
    }

    @Test
    public void aBranchRulePicksTheStepAfterTheTrigger() {
        bed.anonymous();
        Task eligibility = find(bed.fetchTasks().getAvailableTasks(), ELIGIBILITY_TASK);
        // The branch rules live on the converted ResearchStack task, so navigation is checked
        // there with a hand-built result instead of running the activity.
        org.researchstack.backbone.task.Task rsTask = bed.axon().researchStackConverter.convertLorvirixTaskToRSTask(eligibility);
        org.researchstack.backbone.step.Step age = rsTask.getStepWithIdentifier("5e0000000000000000000101");

        TaskResult result = new TaskResult(ELIGIBILITY_TASK);
        org.researchstack.backbone.result.StepResult<String> answer = new org.researchstack.backbone.result.StepResult<>(age);
        answer.setResult("false");
        result.setStepResultForStep(age, answer);
        // With step 101 answered "false" the next step is 103, and 102 is skipped.
        org.researchstack.backbone.step.Step notEligible = rsTask.getStepAfterStep(age, result);
        assertEquals("5e0000000000000000000103", notEligible.getIdentifier());
        // Going back from 103 returns to 101 rather than 102, so backward navigation follows the
        // branch too.
        assertEquals(age.getIdentifier(), rsTask.getStepBeforeStep(notEligible, result).getIdentifier());

        // The result already holds this answer, so changing it in place switches the branch to 102
        // without storing it again.
        answer.setResult("true");
        assertEquals("5e0000000000000000000102", rsTask.getStepAfterStep(age, result).getIdentifier());
    }

    @Test
    public void fetchedTasksScheduleTheirRemindersAsRepeatingAlarms() {
        bed.loggedIn();
        bed.fetchTasks();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) bed.app.getSystemService(Context.ALARM_SERVICE));
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each reminder is a wake-up alarm that repeats daily, with a trigger no more than a
            // minute in the past.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60_000);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Encodes the time as hours times 100 plus minutes, so 9:00 gives 900 and 18:00 gives
            // 1800; sorting makes the check independent of scheduling order.
            hours.add(at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE));
        }
        hours.sort(null);
        assertEquals(Arrays.asList(900, 1800), hours);
        List<TaskNotification> stored = UserNotificationManager.loadPersistedTaskNotifications(bed.app);
        // There are two alarms but one stored notification, because the single survey task has two
        // reminder times.
        assertEquals(1, stored.size());
        assertEquals(SURVEY_TASK, stored.get(0).getTaskId());
        assertEquals("Time for your daily check-in", stored.get(0).getMessage());

        // the host fires the alarms at 9:00, 18:00 and 9:00 the next day, the app in the background (the launcher on top)
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) bed.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(launcher));
        NotificationManager shown = (NotificationManager) bed.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the notifications after each firing makes every count start from zero, so each
        // firing must post exactly one.
        for (int firing = 1; firing <= 3; firing++) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            // Idling the main looper runs any work the firing queued there before the
            // notifications are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("firing " + firing, 1, shadowOf(shown).getAllNotifications().size());
            assertEquals("Time for your daily check-in", shadowOf(shown).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
            shown.cancelAll();
        }
    }

    @Test
    public void passwordStrengthIsJudgedByTheServer() {
        bed.initialize();
        // Only initialize runs before this, without a login; a weak password yields the warning
        // followed by the suggestions.
        Object weak = await(done -> bed.axon().validatePasswordStrength("abc", strength(done)));
        assertEquals(Arrays.asList("This password is easy to guess.", "Use at least 8 characters.",
                "Mix upper and lower case letters, digits and symbols."), weak);
        assertEquals("valid", await(done -> bed.axon().validatePasswordStrength("Correct-Horse-9", strength(done))));
    }

    @Test
    public void anInvitePinVerifiesTheInviteesPublicUser() {
        bed.initialize();
        // callback(done) passes on a Fault, or null on success, so a wrong pin gives
        // kInvalidArgument and the right pin gives null.
        Fault wrong = await(done -> bed.axon().verifyInvitationPin("invitee@example.com", "654321", callback(done)));
        assertEquals("kInvalidArgument", wrong.getCode());

        assertNull(AxonTestBed.<Fault>await(done -> bed.axon().verifyInvitationPin("invitee@example.com", "123456", callback(done))));
        // A verified pin leaves the public user and its token on Axon.
        assertEquals("5e0000000000000000000302", bed.axon().getPublicUserToken());
        assertEquals("invitee@example.com", bed.axon().getPublicUser().getEmail());
    }

    @Test
    public void leaveStudyWithdrawsTheAccountAndCancelsItsReminders() {
        bed.loggedIn();
        await(done -> bed.axon().downloadStudyInformation(objectOrFault(done)));
        bed.fetchTasks();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) bed.app.getSystemService(Context.ALARM_SERVICE));
        // Both daily reminders of the survey task are scheduled before the account leaves the
        // study.
        assertEquals(2, alarms.getScheduledAlarms().size());

        assertNull(AxonTestBed.<Fault>await(done -> bed.axon().leaveStudy(callback(done))));

        // Leaving clears the scheduled alarms and the persisted reminders, and the account then
        // has no available tasks.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(UserNotificationManager.loadPersistedTaskNotifications(bed.app).isEmpty());
        assertTrue(bed.fetchTasks().getAvailableTasks().isEmpty());
    }

    /**
     * Folds the three callback outcomes into one value for await: "valid", a list with the warning
     * first and the suggestions after it, or the Fault; the tests tell them apart by equality.
     */
    private static PasswordStrengthCallback strength(java.util.function.Consumer<Object> done) {
        return new PasswordStrengthCallback() {
            @Override
            public void isValid() {
                done.accept("valid");
            }

            @Override
            public void isNotValid(String warning, List<String> suggestions) {
                List<String> all = new ArrayList<>();
                all.add(warning);
                all.addAll(suggestions);
                done.accept(all);
            }

            @Override
            public void onFault(Fault fault) {
                done.accept(fault);
            }
        };
    }
}
