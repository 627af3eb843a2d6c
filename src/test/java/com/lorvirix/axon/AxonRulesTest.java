/*
 * Checks, under Robolectric, the rules the SDK relies on. It covers how RSResponseConverter turns
 * a step answer into the c_value for each StepType, how a multiple-choice body joins its chosen
 * values, and how the offered tasks change after an upload. It also covers how a response that
 * failed to upload is retried at the next login, and how faults are put into words. Each test gets
 * a fresh AxonTestBed, whose constructor starts a StudyServer and Koin and whose stop ends both.
 * Asynchronous SDK calls are driven through AxonTestBed.await, which idles the main looper until a
 * callback answers.
 */
package com.lorvirix.axon;

import static com.lorvirix.axon.AxonTestBed.CONSENT_TASK;
import static com.lorvirix.axon.AxonTestBed.ELIGIBILITY_TASK;
import static com.lorvirix.axon.AxonTestBed.SURVEY_TASK;
import static com.lorvirix.axon.AxonTestBed.await;
import static com.lorvirix.axon.AxonTestBed.find;
import static com.lorvirix.axon.AxonTestBed.objectOrFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.lorvirix.axon.managers.localization.LocalizationHelper;
import com.lorvirix.axon.managers.task.TasksResult;
import com.lorvirix.axon.model.researchstack.RSResponseConverter;
import com.lorvirix.axon.model.step.StepType;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.primitives.ObjectId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.step.layout.SurveyStepLayout;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The rules the SDK jobs rest on: answer conversion per step type, flow rules, fault mapping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // Koin is started by the test bed, not by the app's FlaskApplication
public class AxonRulesTest {

    /**
     * JUnit makes one instance per test method, so every test gets its own server and Koin
     * context, seeded afresh.
     */
    private final AxonTestBed bed = new AxonTestBed();

    /**
     * The field initializer can throw IOException, and Java then requires every constructor to
     * declare it; this constructor exists only for that throws clause.
     */
    public AxonRulesTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Besides stopping the server, this unregisters the NotificationCenter observers and stops
        // Koin, so the next test's startKoin does not meet a global context that is still running.
        bed.stop();
    }

    /**
     * Wraps the answer in a StepResult of a throwaway QuestionStep, converts it for the given type
     * and returns c_value as JSON text; a null answer yields the text "null", whether c_value is
     * absent or a JSON null.
     */
    private static String convert(StepType type, Object answer) {
        StepResult<Object> result = new StepResult<>(new QuestionStep("s"));
        result.setResult(answer);
        JsonObject json = new RSResponseConverter().getValueFromRSResultStep(type, result);
        return String.valueOf(json.get("c_value"));
    }

    @Test
    public void answersAreSentAsTheServerTypesOfTheirStepType() {
        // The "lat:lon" text is split at the colon and emitted as a Point with longitude first,
        // each as a string: "40.7:-74.0" gives ["-74.0","40.7"].
        assertEquals("{\"type\":\"Point\",\"coordinates\":[\"-74.0\",\"40.7\"]}", convert(StepType.Location, "40.7:-74.0"));
        // Colon-separated choices become a JSON array, and a single value without a colon still
        // becomes a one-element array.
        assertEquals("[\"walk\",\"run\"]", convert(StepType.TextChoice, "walk:run"));
        assertEquals("[\"bike\"]", convert(StepType.TextChoice, "bike"));
        // Booleans are parsed without regard to case, so "TRUE" gives true.
        assertEquals("false", convert(StepType.Boolean, "false"));
        assertEquals("true", convert(StepType.Boolean, "TRUE"));
        assertEquals("\"2026-12-15\"", convert(StepType.Date, "2026-12-15"));
        assertEquals("\"file:///photo.jpg\"", convert(StepType.ImageCapture, "file:///photo.jpg"));
        // the other types send their answer as it is: text, number, flag, or a list of texts and numbers
        assertEquals("\"3600\"", convert(StepType.TimeInterval, "3600"));
        // A Double stays a JSON number and a Boolean a JSON boolean; in an Object array, strings
        // and numbers are kept and the plain Object is dropped.
        assertEquals("7.5", convert(StepType.Numeric, 7.5));
        assertEquals("true", convert(StepType.Instruction, true));
        assertEquals("[\"a\",2]", convert(StepType.Form, new Object[]{"a", 2, new Object()}));
        assertEquals("null", convert(StepType.Text, null));
    }

    @Test
    public void aMultipleChoiceBodyJoinsTheChosenValuesThatTheUploadSendsAsAList() {
        // Logging in comes first so that fetchTasks returns the survey task.
        bed.loggedIn();
        Task survey = find(bed.fetchTasks().getAvailableTasks(), SURVEY_TASK);
        // The task is converted to a ResearchStack task so that the question step can be taken by
        // its identifier.
        QuestionStep activity = (QuestionStep) bed.axon().researchStackConverter.convertLorvirixTaskToRSTask(survey)
                .getStepWithIdentifier("5e0000000000000000000204");
        StepResult<Object> previous = new StepResult<>(activity);
        // The previous result preselects "bike", "walk" and "swim" when the body is created from
        // it.
        previous.setResult("bike:walk:swim");
        StepBody body = SurveyStepLayout.createBody(activity, previous);
        // An AppCompat theme is set before the body's view is inflated.
        bed.app.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // The view is inflated before getStepResult is read.
        body.getBodyView(StepBody.VIEW_TYPE_COMPACT, LayoutInflater.from(bed.app), new FrameLayout(bed.app));

        Object answer = body.getStepResult(false).getResult();
        // Only "walk" and "bike" survive, "swim" is dropped, and "walk" comes first although the
        // previous result listed "bike" first.
        assertEquals("walk:bike", answer);
        assertEquals("[\"walk\",\"bike\"]", convert(StepType.TextChoice, answer));
    }

    @Test
    public void flowRulesOfferATaskOnceItsDependencySucceeded() {
        // Anonymous setup means initialize plus a requiresInvite call that must answer false.
        bed.anonymous();
        TasksResult before = bed.fetchTasks();
        // consent depends on a successful eligibility, registration on a successful consent
        assertEquals(Collections.singletonList(ELIGIBILITY_TASK), ids(before.getAvailableTasks()));
        Task eligibility = find(before.getAvailableTasks(), ELIGIBILITY_TASK);

        // upload gives null once the completed notice arrives, or a "failed: …" text when the
        // failed notice arrives.
        assertNull(bed.upload(eligibility, bed.takeEligibility(eligibility, true)));

        TasksResult after = bed.fetchTasks();
        // a one-time task is no longer offered once completed
        assertEquals(Collections.singletonList(CONSENT_TASK), ids(after.getAvailableTasks()));
        // Eligibility now appears among the completed tasks.
        assertEquals(Collections.singletonList(ELIGIBILITY_TASK), ids(after.getCompletedTasks()));
    }

    @Test
    public void aResponseThatCouldNotBeSentIsSentFromDiskAtTheNextLogin() throws Exception {
        bed.loggedIn();
        // Study information is downloaded before the task is fetched by its id.
        await(done -> bed.axon().downloadStudyInformation(objectOrFault(done)));
        Task eligibility = (Task) AxonTestBed.<Object>await(done -> bed.axon().getTask(new ObjectId(ELIGIBILITY_TASK), objectOrFault(done)));
        TaskResult result = bed.takeEligibility(eligibility, true);
        // The upload runs while the server is stopped, so it must end in the failed notice; the
        // server then restarts from the seed on the same port.
        bed.restartServer(() -> assertNotNull(bed.upload(eligibility, result)));
        // The uploader keeps the failed response for a later retry.
        assertTrue(bed.axon().getResponseUploader().hasFailedResponse(eligibility));

        // the restarted stand-in has lost the session: logging in again retries the stored response
        CompletableFuture<Object> login = new CompletableFuture<>();
        // The notice observer is registered before logIn, so the completed notice of the retried
        // upload is caught; null means the retry succeeded.
        assertNull(bed.uploadNotice(() -> bed.axon().logIn(AxonTestBed.EMAIL, AxonTestBed.PASSWORD, null, objectOrFault(login::complete))));
        // await hands its consumer to thenAccept, which receives the login's object once the
        // future completes.
        assertTrue(AxonTestBed.<Object>await(login::thenAccept) instanceof Account);

        assertFalse(bed.axon().getResponseUploader().hasFailedResponse(eligibility));
        // Counts the stored task responses whose c_task refers to eligibility; idOf accepts either
        // a plain id or an object with _id.
        int stored = 0;
        for (JsonObject response : bed.stored("c_task_response")) {
            stored += ELIGIBILITY_TASK.equals(AxonTestBed.idOf(response.get("c_task"))) ? 1 : 0;
        }
        // Exactly one means the retry stored the response once and did not duplicate it.
        assertEquals(1, stored);
    }

    @Test
    public void faultsAreShownInTheStudysWordsOrTheirOwn() {
        // With initialize only and no login, getTask faults with the session-expired text.
        bed.initialize();
        Fault local = (Fault) AxonTestBed.<Object>await(done -> bed.axon().getTask(new ObjectId(ELIGIBILITY_TASK), objectOrFault(done)));
        assertEquals("Your session has expired. Log in again.", local.getMessage());
        // After study information is downloaded, a fault whose errCode the study maps is shown in
        // the study's own text.
        await(done -> bed.axon().downloadStudyInformation(objectOrFault(done)));

        Fault notEnrolled = fault("axon.invalidArgument.userNotEnrolled", "Not enrolled.", "Invalid argument");
        assertEquals("This account is not enrolled in the study.", bed.axon().getLocalizedError(notEnrolled, "en_US"));
        // localizeFault returns a Fault carrying the study's message but keeping the original
        // code.
        Fault localized = KoinJavaComponent.get(LocalizationHelper.class).localizeFault(notEnrolled, "en_US");
        assertEquals("This account is not enrolled in the study.", localized.getMessage());
        assertEquals(notEnrolled.getCode(), localized.getCode());

        // For an errCode the study does not map, the reason and the message are joined by a
        // newline; when the two are equal the text is shown once.
        assertEquals("Not found.\nNo such task", bed.axon().getLocalizedError(fault("kNotFound", "Not found.", "No such task"), "en_US"));
        assertEquals("Not found.", bed.axon().getLocalizedError(fault("kNotFound", "Not found.", "Not found."), "en_US"));
        // With neither reason nor message, the generic "An error occurred." is given.
        assertEquals("An error occurred.", bed.axon().getLocalizedError(fault("kError", null, null), "en_US"));
        // A fault with a null errCode gets no text at all.
        assertNull(bed.axon().getLocalizedError(fault(null, "Not found.", "No such task"), "en_US"));
    }

    /**
     * Builds a fault with code kInvalidArgument and the given reason and message, then sets the
     * errCode field, which the localization keys on.
     */
    private static Fault fault(String errCode, String reason, String message) {
        Fault fault = new Fault("fault", "kInvalidArgument", message, "/", reason, null);
        fault.errCode = errCode;
        return fault;
    }

    /**
     * Maps tasks to their string ids so that lists can be compared with assertEquals.
     */
    private static List<String> ids(List<Task> tasks) {
        List<String> ids = new ArrayList<>();
        for (Task task : tasks) {
            ids.add(task.getId().stringRepresentation());
        }
        return ids;
    }
}
