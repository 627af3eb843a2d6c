/*
 * Exercises login and the main screen's tabs against the study server held in the inherited server
 * field. Every test launches with the intro and a previous login marked as done. Screens are
 * reached through loginScreen, loggedIn and tab, which chain so that each one waits for the
 * previous screen's text before acting. Seed replacements passed to launch come in pairs, each
 * text in the server's seed followed by the text that replaces it. Survey tests read back what the
 * server stored through stored and idOf and compare values by step id, and host services
 * Robolectric leaves unanswered, such as camera frames, geocoding and the fingerprint sensor, are
 * driven directly.
 */
package com.lorvirix.axon.flask;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Address;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.ServiceManager;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.lorvirix.axon.flask.ui.FragmentViewerActivity;
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity;
import com.lorvirix.axon.model.researchstack.steps.webview.RSWebViewLayout.WebAppInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and the main screen's tabs, reached as a returning user (intro seen, logged in before). */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the sandbox AppStart runs in
public class MainScreensTest extends ScreenTest {

    /**
     * Passing both flags to launch skips the intro, so the assertion proves every caller starts on
     * the login form rather than the intro or the main screen.
     */
    private Activity loginScreen(String... seedReplacements) throws Exception {
        Activity shown = Screens.settle(launch(seedReplacements, "hasBeenIntroduced", "hasBeenLoggedIn"));
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        return shown;
    }

    /**
     * The seed replacements reach launch before login fetches any data, so the main screen is
     * built from the altered seed; the await returns only once the task title has appeared.
     */
    private Activity loggedIn(String... seedReplacements) throws Exception {
        Activity shown = loginScreen(seedReplacements);
        Screens.type(shown, R.id.userName, "participant@example.com");
        Screens.type(shown, R.id.userPassword, "Password1!");
        Screens.click(shown, R.id.loginButton);
        return Screens.await(shown, "Daily check-in");
    }

    /**
     * Setting the selected item fires the bar's selection listener just as a tap would; awaiting
     * the text confirms the tab's content has loaded before callers read it.
     */
    private Activity tab(Activity shown, int item, String awaited) throws Exception {
        Screens.<BottomNavigationView>view(shown, R.id.bottomBar).setSelectedItemId(item);
        return Screens.await(shown, awaited);
    }

    /** The list pulled down calls its refresh listener once its spinner has settled (an animation Robolectric does not draw). */
    private static void pullDown(Activity shown) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(Screens.view(shown, R.id.swipeLayout), "mListener")).onRefresh();
    }

    /**
     * The latest dialog must be a MaterialDialog or the cast throws; its positive button stands
     * for the user's confirmation.
     */
    private static void confirmDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void loginRefusesEmptyFieldsAndAnInvalidEmail() throws Exception {
        Activity shown = loginScreen();
        Screens.click(shown, R.id.loginButton);
        assertEquals("Enter your email.", ShadowToast.getTextOfLatestToast());
        // An address without a top-level domain gets the same toast as an empty field.
        Screens.type(shown, R.id.userName, "participant@example");
        Screens.type(shown, R.id.userPassword, "Password1!");
        // Clearing the recorded toast means the next assertion proves a new toast was shown, not
        // the earlier one still on record.
        ShadowToast.reset();
        Screens.click(shown, R.id.loginButton);
        assertEquals("Enter your email.", ShadowToast.getTextOfLatestToast());
        // The password is emptied and the name corrected, so the email check passes and the
        // password check is the one reported.
        Screens.type(shown, R.id.userPassword, "");
        Screens.type(shown, R.id.userName, "participant@example.com");
        Screens.click(shown, R.id.loginButton);
        assertEquals("Enter your password.", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts may set the authorised flag.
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
        // A successful login stores the authorised flag and the entered email in the preferences
        // that Screens.prefs reads.
        assertTrue(Screens.prefs().getBoolean("isAuthorized", false));
        assertEquals("participant@example.com", Screens.prefs().getString("profileEmail", null));
    }

    @Test
    public void taskListShowsTheAvailableTask() throws Exception {
        String texts = Screens.texts(loggedIn());
        // Requiring the task to come after the Available heading in the collected text places it
        // in that section.
        assertTrue(texts, texts.indexOf("Daily check-in") > texts.indexOf("Available"));
    }

    @Test
    public void resourcesListOpensAResource() throws Exception {
        // sections without their optional assets
        Activity shown = tab(loggedIn("\"c_content_is_html\": false,\n     \"c_assets\": []", "\"c_content_is_html\": false"),
                R.id.menu_resources, "Frequently asked questions");
        assertTrue(Screens.texts(shown).contains("Study website"));
        // The study is edited while holding the same lock that stored() takes, so the server
        // cannot read it half-changed.
        synchronized (server) { // a resource added on the backend, which now has no file to download, shows once the list is pulled down
            JsonObject study = stored("c_study").iterator().next();
            study.getAsJsonObject("c_configuration").remove("c_study_logo");
            study.getAsJsonObject("c_configuration").remove("c_organization_logo");
            JsonArray resources = study.getAsJsonArray("c_resources");
            resources.get(1).getAsJsonObject().remove("c_icon");
            // The new resource copies every field of the third resource and gets its own _id and
            // title, so it differs only in identity and in the text the list shows.
            JsonObject added = resources.get(2).getAsJsonObject().deepCopy();
            added.addProperty("_id", "5e00000000000000000000f1");
            added.addProperty("c_title", "Study calendar");
            resources.add(added);
        }
        pullDown(shown);
        Screens.await(shown, "Study calendar");
        // Once the new title shows, the refresh has completed and must have cleared the spinner.
        assertFalse(Screens.<SwipeRefreshLayout>view(shown, R.id.swipeLayout).isRefreshing());
        // Tapping a resource opens it in a new activity, which Screens.tap returns as the screen
        // now shown.
        shown = Screens.tap(shown, "Contact");
        assertTrue(shown instanceof FragmentViewerActivity);
        Screens.await(shown, "Write to the study team at team@example.com.");
    }

    @Test
    public void aResourcesRefreshWithTheServerDownShowsTheRefreshError() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_resources, "Frequently asked questions");
        // The server stops only after the list has loaded, so the refresh is the only request that
        // fails.
        server.stop();
        pullDown(shown);
        // Settling lets the failed request's callback run before the toast and the spinner are
        // checked.
        Screens.settle(shown);
        assertEquals("The resources could not be refreshed.", ShadowToast.getTextOfLatestToast());
        assertFalse(Screens.<SwipeRefreshLayout>view(shown, R.id.swipeLayout).isRefreshing());
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        String texts = Screens.texts(shown);
        assertTrue(texts, texts.contains("Pat Doe"));
        assertTrue(texts, texts.contains("Sleep and Activity Study"));
    }

    @Test
    public void profileOfAnAccountWithoutANameShowsTheAccount() throws Exception {
        // Replacing the name fields with nothing gives an account with no first or last name; the
        // profile must still load under its email and show no trace of the removed name.
        Activity shown = tab(loggedIn("\"first\": \"Pat\",\n    \"last\": \"Doe\"", ""), R.id.menu_profile, "participant@example.com");
        assertFalse(Screens.texts(shown), Screens.texts(shown).contains("Pat"));
    }

    @Test
    public void signedConsentsOpenFromProfile() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        shown = Screens.click(shown, R.id.signedConsents);
        assertTrue(shown instanceof FragmentViewerActivity);
        assertTrue(Screens.texts(shown), Screens.texts(shown).contains("Signed consents"));
        // Choosing the select action while the list is still empty must leave the screen on signed
        // consents rather than fail.
        shadowOf(shown).clickMenuItem(R.id.action_consent_select); // before any signed consent is listed
        assertTrue(Screens.texts(Screens.settle(shown)), Screens.texts(shown).contains("Signed consents"));
    }

    @Test
    public void aSignedConsentWhoseFileCannotBeDownloadedIsReportedAndNotListed() throws Exception {
        // The first replacement inserts a consent review response ahead of the event list; its
        // file points at a path that cannot be downloaded.
        Activity shown = tab(loggedIn(" \"c_event\": [", " \"c_step_response\": [{\"_id\": \"5e0000000000000000000500\", \"type\": \"c_consent_review\","
                + " \"c_account\": \"5e0000000000000000000300\", \"c_study\": \"5e0000000000000000000010\", \"created\": \"2026-12-01T10:00:00.000Z\","
                + " \"c_file\": {\"filename\": \"signed.pdf\", \"url\": \"/files/gone\"}}],\n \"c_event\": ["), R.id.menu_profile, "participant@example.com");
        // Waiting for the download error means the list has been built, so the absence of the
        // signed date shows that the consent was left out.
        shown = Screens.await(Screens.click(shown, R.id.signedConsents), "Some files could not be downloaded.");
        assertFalse(Screens.texts(shown), Screens.texts(shown).contains("Dec 1, 2026")); // the signed date a listed consent shows
    }

    @Test
    public void leaveStudyConfirmedShowsLeaveStudyScreen() throws Exception {
        Activity shown = tab(loggedIn(), R.id.menu_profile, "participant@example.com");
        Screens.click(shown, R.id.leaveStudy);
        confirmDialog();
        // Settling after the confirmation returns the activity now on top, which must be the newly
        // started leave screen.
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
        // The login button shows again only once the logout has been carried out and the login
        // screen is back.
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
    }

    @Test
    public void aSurveyTakenStepByStepIsStoredWithItsAnswersAndPhotoAndLeavesTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // the host: a back camera, the camera and location granted
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = loggedIn("\"c_default_interval\": 3600", "\"c_default_interval\": 5400"); // an hour and a half
        Activity survey = Screens.tap(main, "Daily check-in");
        assertNotEquals(Color.WHITE, Screens.<TextView>view(on(survey, "This survey shows every kind of question."), R.id.title).getCurrentTextColor());
        // A null answer just taps Next, as on a step that only shows text.
        answer(survey, "This survey shows every kind of question.", null);
        answer(survey, "Describe your day in a few words.", "Slept well");
        answer(survey, "How many hours did you sleep?", "7");
        answer(survey, "Did you exercise today?", "Yes");
        answer(survey, "Which activities did you do?", "Walking");
        // The first face is chosen by clicking its view directly, since the container's children
        // are found by position rather than by a label.
        Screens.<ViewGroup>view(on(survey, "Which face matches your mood?"), R.id.images_container).getChildAt(0).performClick();
        Screens.tap(survey, "Next");
        // These steps keep their preset values and are passed with Next alone.
        for (String defaulted : new String[] {"How much energy do you have?", "How stressed are you?", "How well did you sleep?"}) answer(survey, defaulted, null);
        Screens.<Spinner>view(on(survey, "How many meals did you eat?"), R.id.spinner).setSelection(2); // "Two"
        Screens.tap(survey, "Next");
        // Clicking the date field opens a picker, and OK accepts its preset date before the step
        // moves on.
        Screens.click(on(survey, "When did you last see a doctor?"), R.id.step_edittext);
        Screens.tap(survey, "OK");
        answer(survey, "When did you last see a doctor?", null);
        answer(survey, "When did you go to bed?", null);
        // The wake-up time needs OK and then Done before Next becomes the step's way forward.
        Screens.click(on(survey, "When did you wake up?"), R.id.step_edittext);
        Screens.tap(survey, "OK");
        Screens.tap(survey, "Done");
        answer(survey, "When did you wake up?", null);
        answer(survey, "How long did you look at screens?", null);
        on(survey, "Where are you now?");
        // The map click sets the location answer to the clicked coordinates.
        GoogleMap.getLastMap().click(new LatLng(51.5007, -0.1246));
        Screens.tap(survey, "Next");
        answer(survey, "An email address for reminders", "pat@example.com");
        Screens.type(on(survey, "Which medication do you take?"), R.id.step_edittext, "Asp");
        Screens.tap(survey, "Aspirin"); // the one suggestion left
        Screens.tap(survey, "Next");
        scan(on(survey, "Scan the barcode on your medication package."), "4006381333931");

        // OK starts the camera app for a result; the intent it sends carries the output URI the
        // photo must be written to.
        Screens.tap(on(survey, "Take a photo of your last meal."), "OK");
        ShadowActivity.IntentForResult camera = shadowOf(survey).getNextStartedActivityForResult(); // the camera app writes the photo it was given
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 4 by 4 JPEG is enough, because the test later compares the uploaded bytes with these
        // exact bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg.toByteArray());
        }
        // The result intent is empty because the photo is already at the output URI.
        shadowOf(survey).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Screens.tap(survey, "Next");

        ViewGroup form = Screens.view(on(survey, "A few facts about you."), R.id.rsb_survey_content);
        ((TextView) form.getChildAt(3).findViewById(R.id.step_edittext)).setText("70"); // the section, then weight and occupation
        ((TextView) form.getChildAt(4).findViewById(R.id.step_edittext)).setText("Nurse");
        Screens.tap(survey, "Next");
        // the web engine: the page's injected script shows the buttons, then answers Next's script
        WebAppInterface page = (WebAppInterface) shadowOf(Screens.<WebView>view(on(survey, "Watch this short page."), R.id.webview)).getJavascriptInterface("AxonWebView");
        // Idling lets the UI thread apply the new settings before Next is tapped.
        page.updateSettings(true, false, true);
        Screens.idle();
        Screens.tap(survey, "Next");
        page.getStepResult(null);
        // Play services with a Google account: sign-in, then consent to the Fit data types
        Activity fit = Screens.tap(Screens.await(survey, "Share your step count from Google Fit."), "Grant");
        // Each receiveResult answers the activity most recently started for a result, so the
        // sign-in result must come before the consent result.
        shadowOf(fit).receiveResult(shadowOf(fit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        shadowOf(fit).receiveResult(shadowOf(fit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        String review = Screens.texts(Screens.await(survey, "Check your answers."));
        // The hours show with their unit, so the review formats the number answer rather than
        // echoing the raw text.
        assertTrue(review, review.contains("Slept well") && review.contains("7 h"));
        Screens.tap(survey, "Edit"); // the first answer's: the text step's
        // Save returns to the review instead of moving forward.
        answer(survey, "Describe your day in a few words.", "Slept badly", "Save");
        review = Screens.texts(on(survey, "Check your answers."));
        assertTrue(review, review.contains("Slept badly"));
        Screens.tap(survey, "Next");
        answer(survey, "Thank you!", null, "Done");
        String tasks = Screens.texts(Screens.result(main, survey)); // the host hands its result to the task list
        // Once the survey is complete, its task leaves the list.
        assertFalse(tasks, tasks.contains("Daily check-in"));

        Map<String, JsonElement> values = new HashMap<>();
        // Responses are keyed by step id, and idOf accepts c_step either as an embedded object or
        // as a plain id string.
        for (JsonObject step : stored("c_step_response")) values.put(idOf(step.get("c_step")), step.get("c_value"));
        assertEquals("Slept badly", values.get("5e0000000000000000000201").getAsString());
        assertEquals("Aspirin", values.get("5e0000000000000000000210").getAsString());
        assertEquals("4006381333931", values.get("5e0000000000000000000211").getAsString());
        // The duration step was left untouched, so it stores the default from the altered seed as
        // the string 5400.
        assertEquals("5400", values.get("5e000000000000000000020d").getAsString());
        JsonObject photo = values.get("5e0000000000000000000212").getAsJsonObject();
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        // The photo answer holds a url relative to the server; downloading it must return exactly
        // the JPEG written earlier.
        try (InputStream in = new URL(server.baseUrl() + photo.get("url").getAsString()).openStream()) {
            for (int b; (b = in.read()) != -1; ) uploaded.write(b);
        }
        assertArrayEquals(jpeg.toByteArray(), uploaded.toByteArray());
    }

    /** The survey, checked to show the text. */
    private static Activity on(Activity survey, String text) {
        String shown = Screens.texts(survey);
        // The collected texts serve as the failure message, so a wrong step reports what was on
        // screen.
        assertTrue(shown, shown.contains(text));
        return survey;
    }

    /** On the step showing the text: types the answer into its field or taps the choice (if any), then taps Next (or the given button). */
    private static void answer(Activity survey, String shown, String answer, String... button) throws Exception {
        on(survey, shown);
        // The field is looked up on each call, so one helper serves both text steps and choice
        // steps; a null answer skips both branches.
        if (answer != null && survey.findViewById(R.id.step_edittext) != null) Screens.type(survey, R.id.step_edittext, answer);
        else if (answer != null) Screens.tap(survey, answer);
        // With no button given Next is tapped, and only the first extra argument is used.
        Screens.tap(survey, button.length > 0 ? button[0] : "Next");
    }

    /** The host's camera: the preview's surface comes up and its frames show a QR code of the text. */
    private static void scan(Activity survey, String text) throws Exception {
        // The cast takes the barcode view's first child to be its preview TextureView.
        BarcodeView preview = Screens.<DecoratedBarcodeView>view(survey, R.id.barcode_scanner).getBarcodeView();
        TextureView texture = (TextureView) preview.getChildAt(0);
        // Giving the view a surface and calling its listener by hand is what makes the scanner
        // open the camera, since Robolectric never creates the surface itself.
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        // Polls for up to ten seconds, idling the main looper every 50 ms, until the camera
        // preview is active.
        for (long end = System.currentTimeMillis() + 10_000; !preview.isPreviewActive() && System.currentTimeMillis() < end; Thread.sleep(50)) Screens.idle();
        // getCameraManager is not public, so reflection reaches the Camera the scanner opened, and
        // the shadow of that Camera can feed it frames.
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        Camera camera = ((CameraManager) manager.invoke(preview.getCameraInstance())).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is asked for as a square half the preview height, centred; for a 640 by 480
        // preview that is 240 by 240 at left 200 and top 120.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: white luminance, neutral chroma, the code's modules black
        Arrays.fill(frame, (byte) 0xFF);
        // Bytes from width times height onward form the chroma plane; for 640 by 480 that is bytes
        // 307200 to 460799.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        // Only the luminance plane is drawn on, one byte per pixel at row times width plus column.
        for (int y = 0; y < code.getHeight(); y++) for (int x = 0; x < code.getWidth(); x++) if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        // frames until the step is left (the decoder asks for one frame at a time)
        for (long end = System.currentTimeMillis() + 10_000; survey.findViewById(R.id.barcode_scanner) != null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // A frame goes to the preview callback on each pass; the loop ends once the scanner
            // leaves the view tree after decoding, or after ten seconds.
            shadowOf(camera).invokePreviewCallback(frame);
            Screens.idle();
        }
    }

    @Test
    public void theLocationStepIsAnsweredByTheCurrentLocationAMapClickAndAnAddressSearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        // The last known GPS fix is the current location that the step shows first.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address place = new Address(Locale.getDefault());
        place.setLatitude(48.8584);
        place.setLongitude(2.2945);
        geocoderFinds("Champ de Mars, Paris", place);
        // the survey holds the location step alone
        Activity main = loggedIn("\"c_task\": \"5e0000000000000000000033\"", "\"c_task\": \"none\"",
                "\"_id\": \"5e000000000000000000020e\",\n   \"c_task\": \"none\"", "\"_id\": \"5e000000000000000000020e\",\n   \"c_task\": \"5e0000000000000000000033\"");
        Activity survey = Screens.tap(main, "Daily check-in");
        // Marker texts give coordinates to five decimals, so 52.52 appears as 52.52000.
        Screens.await(survey, "Marker 52.52000, 13.40500");
        GoogleMap.getLastMap().click(new LatLng(51.5007, -0.1246));
        Screens.await(survey, "Marker 51.50070, -0.12460");
        Screens.type(survey, R.id.location_search, "Champ de Mars, Paris");
        // The search action sends the typed name to the geocoder that geocoderFinds installed.
        Screens.<TextView>view(survey, R.id.location_search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.await(survey, "Marker 48.85840, 2.29450");
        Screens.tap(survey, "Next");
        Screens.result(main, survey); // the host hands its result to the task list

        String stored = null;
        for (JsonObject step : stored("c_step_response")) {
            // c_value is turned into JSON text so the whole point can be compared at once.
            if ("5e000000000000000000020e".equals(idOf(step.get("c_step")))) stored = step.get("c_value").toString();
        }
        // The address search was the last answer, so its coordinates are the ones stored, both as
        // strings.
        assertEquals("{\"type\":\"Point\",\"coordinates\":[\"2.2945\",\"48.8584\"]}", stored); // GeoJSON: longitude first
    }

    /** The host's geocoding service (Robolectric's location service answers no one): the place for its name, nothing for any other. */
    private static void geocoderFinds(String name, Address place) throws Exception {
        // The registered location service is kept so that every call other than the geocoding one
        // can be forwarded to it.
        ILocationManager service = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
        // The proxy replaces the registered binder for the location service, so later lookups of
        // that service reach it.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (ILocationManager) Proxy.newProxyInstance(
                ILocationManager.class.getClassLoader(), new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("forwardGeocode")) return method.invoke(service, args);
                    boolean found = name.equals(((ForwardGeocodeRequest) args[0]).getLocationName());
                    ((IGeocodeCallback) args[1]).onResults(found ? Collections.singletonList(place) : Collections.emptyList());
                    // Results go to the callback, so the call itself returns nothing.
                    return null;
                }));
    }

    /** The stand-in's stored objects of a type, read from its store as AxonTestBed does. */
    @SuppressWarnings("unchecked")
    private Collection<JsonObject> stored(String type) throws Exception {
        // store is read by reflection because it is declared, not inherited, on the server class.
        java.lang.reflect.Field field = stubserver.StudyServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Object store = field.get(server);
        // getDeclaredMethod only finds all if it is declared on the store's own runtime class, not
        // on a superclass.
        java.lang.reflect.Method all = store.getClass().getDeclaredMethod("all", String.class);
        all.setAccessible(true);
        // Copying under the server's lock gives callers a snapshot they can iterate while the
        // server goes on changing its store.
        synchronized (server) {
            return new java.util.ArrayList<>((Collection<JsonObject>) all.invoke(store, type));
        }
    }

    private static String idOf(JsonElement e) {
        // Null stays null; an object yields its _id and any other element its string value.
        return e == null ? null : e.isJsonObject() ? e.getAsJsonObject().get("_id").getAsString() : e.getAsString();
    }

    @Test
    public void fingerprintLoginAfterALogoutTakesAMatchingFingerOnly() throws Exception {
        // A detected sensor, one enrolled finger and a secure lock screen together are the
        // conditions under which the test expects the fingerprint switch to show.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Activity shown = loginScreen();
        CompoundButton fingerprint = Screens.view(shown, R.id.fingerprintSwitch);
        assertTrue(fingerprint.isShown());
        // Switching fingerprint login on before the password login is what lets the finger stand
        // in for the password after the logout.
        fingerprint.performClick();
        Screens.type(shown, R.id.userName, "participant@example.com");
        Screens.type(shown, R.id.userPassword, "Password1!");
        Screens.click(shown, R.id.loginButton);
        shown = tab(Screens.await(shown, "Daily check-in"), R.id.menu_profile, "participant@example.com");
        Screens.click(shown, R.id.logout);
        confirmDialog();
        shown = Screens.settle(shown);
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());

        // Back on the login screen, a failed match must show the failure toast and leave the login
        // form in place.
        sensor.authenticationFails();
        Screens.settle(shown);
        assertEquals(shown.getString(R.string.login_fingerprint_auth_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        // A matching finger logs in without any typing and sets the authorised flag.
        sensor.authenticationSucceeds();
        Screens.await(shown, "Daily check-in");
        assertTrue(Screens.prefs().getBoolean("isAuthorized", false));
    }

    @Test
    public void aTaskListRefreshWithTheServerDownShowsTheServerErrorAndRetryRecovers() throws Exception {
        Activity main = loggedIn();
        // The port is saved so the server can return where the app will look for it.
        int port = server.port();
        server.stop();
        // Leaving and returning makes the app refresh the task list; with the server down, that
        // refresh opens the server error screen.
        Activity error = Screens.leaveAndReturn();
        assertTrue(error.getClass().getName(), error instanceof ServerErrorActivity);
        assertTrue(Screens.texts(error), Screens.texts(error).contains("The server could not be reached. Please try again."));

        server.restart(port);
        Screens.click(error, R.id.retryButton);
        // Retry hands control back to the very same main activity, which then reloads its tasks
        // from the restarted server.
        assertSame(main, Screens.result(main, error));
        Screens.await(main, "Daily check-in");
    }
}
