package com.lorvirix.axon.flask;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorvirix.axon.flask.ui.FragmentViewerActivity;
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.task.TaskActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and the main screen's tabs, reached as a returning user (intro seen, logged in before). */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the sandbox AppStart runs in
public class MainScreensTest extends ScreenTest {

    private Activity loginScreen() throws Exception {
        Activity shown = Screens.settle(launch("hasBeenIntroduced", "hasBeenLoggedIn"));
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        return shown;
    }

    private Activity loggedIn() throws Exception {
        Activity shown = loginScreen();
        Screens.type(shown, R.id.userName, "participant@example.com");
        Screens.type(shown, R.id.userPassword, "Password1!");
        Screens.click(shown, R.id.loginButton);
        return Screens.await(shown, "Daily check-in");
    }

    private Activity tab(Activity shown, int item, String awaited) throws Exception {
        Screens.<BottomNavigationView>view(shown, R.id.bottomBar).setSelectedItemId(item);
        return Screens.await(shown, awaited);
    }

    private static void confirmDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void loginRefusesEmptyFieldsAndAnInvalidEmail() throws Exception {
        Activity shown = loginScreen();
        Screens.click(shown, R.id.loginButton);
        assertEquals("Enter your email.", ShadowToast.getTextOfLatestToast());
        Screens.type(shown, R.id.userName, "participant@example");
        Screens.type(shown, R.id.userPassword, "Password1!");
        ShadowToast.reset();
        Screens.click(shown, R.id.loginButton);
        assertEquals("Enter your email.", ShadowToast.getTextOfLatestToast());
        Screens.type(shown, R.id.userPassword, "");
        Screens.type(shown, R.id.userName, "participant@example.com");
        Screens.click(shown, R.id.loginButton);
        assertEquals("Enter your password.", ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.prefs().getBoolean("isAuthorized", false));
    }

    @Test
    public void loginOpensMainWithTasksResourcesAndProfileTabs() throws Exception {
        Activity shown = loggedIn();
        BottomNavigationView bar = Screens.view(shown, R.id.bottomBar);
        assertEquals(3, bar.getMenu().size());
        assertEquals("Tasks", bar.getMenu().getItem(0).getTitle().toString());
        assertEquals("Resources", bar.getMenu().getItem(1).getTitle().toString());
        assertEquals("Profile", bar.getMenu().getItem(2).getTitle().toString());
        assertTrue(Screens.prefs().getBoolean("isAuthorized", false));
        assertEquals("participant@example.com", Screens.prefs().getString("profileEmail", null));
    }

    @Test
    public void taskListShowsTheAvailableTask() throws Exception {
        String texts = Screens.texts(loggedIn());
        assertTrue(texts, texts.indexOf("Daily check-in") > texts.indexOf("Available"));
    }

    @Test
    public void resourcesListOpensAResource() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_resources, "Frequently asked questions");
        assertTrue(Screens.texts(shown).contains("Study website"));
        shown = Screens.tap(shown, "Contact");
        assertTrue(shown instanceof FragmentViewerActivity);
        Screens.await(shown, "Write to the study team at team@example.com.");
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        String texts = Screens.texts(shown);
        assertTrue(texts, texts.contains("Pat Doe"));
        assertTrue(texts, texts.contains("Sleep and Activity Study"));
    }

    @Test
    public void signedConsentsOpenFromProfile() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        shown = Screens.click(shown, R.id.signedConsents);
        assertTrue(shown instanceof FragmentViewerActivity);
        assertTrue(Screens.texts(shown), Screens.texts(shown).contains("Signed consents"));
    }

    @Test
    public void leaveStudyConfirmedShowsLeaveStudyScreen() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        Screens.click(shown, R.id.leaveStudy);
        confirmDialog();
        shown = Screens.settle(shown);
        assertTrue(shown.getClass().getName(), shown instanceof FragmentViewerActivity);
        assertTrue(Screens.texts(shown), Screens.texts(shown).contains("Leave study"));
    }

    @Test
    public void logoutConfirmedReturnsToLogin() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        Screens.click(shown, R.id.logout);
        confirmDialog();
        shown = Screens.settle(shown);
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
    }

    @Test
    public void aSurveyTakenFromTheTaskListIsStoredAsATaskResponse() throws Exception {
        Activity main = loggedIn();
        Activity survey = Screens.tap(main, "Daily check-in");
        assertTrue(survey.getClass().getName(), survey instanceof TaskActivity);
        // the survey holds barcode, camera, location and fitness steps: its result is built as TaskActivity finishes
        Task task = (Task) survey.getIntent().getSerializableExtra("TaskActivity.ExtraTask");
        TaskResult result = new TaskResult(task.getIdentifier());
        StepResult<String> mood = new StepResult<>(task.getStepWithIdentifier("5e0000000000000000000201"));
        mood.setResult("Slept well");
        result.setStepResultForStep(task.getStepWithIdentifier(mood.getIdentifier()), mood);
        StepResult<String> exercise = new StepResult<>(task.getStepWithIdentifier("5e0000000000000000000203"));
        exercise.setResult("true"); // a boolean step's body answers "true" or "false"
        result.setStepResultForStep(task.getStepWithIdentifier(exercise.getIdentifier()), exercise);
        result.setEndDate(new java.util.Date());
        shadowOf(main).receiveResult(survey.getIntent(), Activity.RESULT_OK, new Intent().putExtra("TaskActivity.ExtraTaskResult", result));
        Screens.settle(main);

        JsonObject response = null;
        for (JsonObject stored : stored("c_task_response")) {
            if ("5e0000000000000000000033".equals(idOf(stored.get("c_task")))) response = stored;
        }
        assertTrue(String.valueOf(stored("c_task_response")), response != null);
        Map<String, String> values = new HashMap<>();
        for (JsonObject step : stored("c_step_response")) {
            if (response.get("_id").getAsString().equals(idOf(step.get("c_task_response")))) values.put(idOf(step.get("c_step")), step.get("c_value").getAsString());
        }
        assertEquals("Slept well", values.get("5e0000000000000000000201"));
        assertEquals("true", values.get("5e0000000000000000000203"));
    }

    /** The stand-in's stored objects of a type, read from its store as AxonTestBed does. */
    @SuppressWarnings("unchecked")
    private Collection<JsonObject> stored(String type) throws Exception {
        java.lang.reflect.Field field = stubserver.StudyServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(server);
        java.lang.reflect.Method all = store.getClass().getDeclaredMethod("all", String.class);
        all.setAccessible(true);
        synchronized (server) {
            return new java.util.ArrayList<>((Collection<JsonObject>) all.invoke(store, type));
        }
    }

    private static String idOf(JsonElement e) {
        return e == null ? null : e.isJsonObject() ? e.getAsJsonObject().get("_id").getAsString() : e.getAsString();
    }

    @Test
    public void fingerprintLoginAfterALogoutTakesAMatchingFingerOnly() throws Exception {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Activity shown = loginScreen();
        CompoundButton fingerprint = Screens.view(shown, R.id.fingerprintSwitch);
        assertTrue(fingerprint.isShown());
        fingerprint.performClick();
        Screens.type(shown, R.id.userName, "participant@example.com");
        Screens.type(shown, R.id.userPassword, "Password1!");
        Screens.click(shown, R.id.loginButton);
        shown = tab(Screens.await(shown, "Daily check-in"), R.id.menu_profile, "participant@example.com");
        Screens.click(shown, R.id.logout);
        confirmDialog();
        shown = Screens.settle(shown);
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());

        sensor.authenticationFails();
        Screens.settle(shown);
        assertEquals(shown.getString(R.string.login_fingerprint_auth_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        sensor.authenticationSucceeds();
        Screens.await(shown, "Daily check-in");
        assertTrue(Screens.prefs().getBoolean("isAuthorized", false));
    }

    @Test
    public void aTaskListRefreshWithTheServerDownShowsTheServerErrorAndRetryRecovers() throws Exception {
        Activity main = loggedIn();
        int port = server.port();
        server.stop();
        Activity error = Screens.leaveAndReturn();
        assertTrue(error.getClass().getName(), error instanceof ServerErrorActivity);
        assertTrue(Screens.texts(error), Screens.texts(error).contains("The server could not be reached. Please try again."));

        server.restart(port);
        Screens.click(error, R.id.retryButton);
        assertSame(main, Screens.result(main, error));
        Screens.await(main, "Daily check-in");
    }
}
