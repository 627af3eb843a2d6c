/*
 * Robolectric tests that launch the app against a StudyServer started from the seed and walk the
 * screens that come before the main screen: intro, language choice, invite verification,
 * connection error with retry, environment picker result, welcome, and joining through
 * eligibility, consent and registration. Each test seeds the stored preferences through
 * ScreenTest.launch, then drives views through Screens, which runs the main looper until the shown
 * texts stop changing. The two sign-up tests share the nav field, so register must run after
 * joinAndConsent, which sets it.
 */
package com.lorvirix.axon.flask;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationFragment;
import com.prolificinteractive.parallaxpager.ParallaxContainer;

import org.junit.Test;
import org.researchstack.backbone.ui.step.layout.SignatureView;
import org.researchstack.backbone.ui.views.SubmitBar;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the launcher's initial configuration leads to, before the main screen. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the sandbox AppStart runs in
public class StartFlowTest extends ScreenTest {

    /**
     * The welcome screen's title; tests await it as the sign that the initial configuration has
     * finished.
     */
    static final String WELCOME = "Welcome to Sleep and Activity Study";

    @Test
    public void initialConfigurationDownloadsTheStudyAndShowsWelcome() throws Exception {
        // With hasBeenIntroduced set, the intro pager is skipped and the launcher goes straight
        // into configuration.
        Activity shown = Screens.await(launch("hasBeenIntroduced"), WELCOME);
        String texts = Screens.texts(shown);
        assertTrue(texts, texts.contains("About the study"));
        assertTrue(texts, texts.contains("I have an account"));
        // The state is stored as the enum's ordinal, so reordering ConfigState changes the
        // expected value; -1 means the key was never written.
        assertEquals(ConfigState.WELCOME_SCREEN.ordinal(), Screens.prefs().getInt("last_initial_configuration_state", -1));
        // The seed's supported-locale list holds en_US alone (the language test replaces exactly
        // that text), so configuration stores it without asking.
        assertEquals("en_US", Screens.prefs().getString("preferred_locale", null));
    }

    @Test
    public void introSkipMarksIntroducedAndGoesOnToWelcome() throws Exception {
        // Without hasBeenIntroduced the intro pager shows first; its action button reads Skip
        // until the last page.
        Activity shown = Screens.await(launch(), "Skip");
        ParallaxContainer pager = Screens.view(shown, R.id.parallaxContainer);
        // For a pager of n pages the last index is n - 1; reaching it turns the action button into
        // Done.
        pager.getViewPager().setCurrentItem(pager.getViewPager().getAdapter().getCount() - 1);
        assertEquals("Done", Screens.<Button>view(shown, R.id.introActionButton).getText().toString());
        Screens.click(shown, R.id.introActionButton);
        Screens.await(shown, WELCOME);
        assertTrue(Screens.prefs().getBoolean("hasBeenIntroduced", false));
    }

    @Test
    public void welcomeHasAccountLeadsToLogin() throws Exception {
        Activity shown = Screens.await(launch("hasBeenIntroduced"), WELCOME);
        // tap clicks the view whose text equals the label exactly, or its nearest clickable
        // parent.
        shown = Screens.tap(shown, "I have an account");
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        assertEquals(ConfigState.CONFIGURATION_DONE_LOGIN.ordinal(), Screens.prefs().getInt("last_initial_configuration_state", -1));
    }

    @Test
    public void languageSelectionStoresThePickedLocaleAndRestarts() throws Exception {
        // The first string must match the seed's whitespace exactly, or Screens.server throws
        // IllegalArgumentException; settle is used because the language screen, not the welcome,
        // is expected.
        Activity shown = Screens.settle(launch(new String[]{"\"c_supported_locales\": [\n    \"en_US\"\n   ]",
                "\"c_supported_locales\": [\"fr_FR\", \"de_DE\"]"}, "hasBeenIntroduced"));
        Button next = Screens.view(shown, R.id.confirmAction);
        // Next stays disabled until a language is picked.
        assertFalse(next.isEnabled());
        RecyclerView list = Screens.view(shown, R.id.languagesRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        StringBuilder row = new StringBuilder();
        Screens.collect(first, row);
        // The row names the locale by language, so fr_FR shows as French in the first row.
        assertTrue(row.toString(), row.toString().contains("French"));
        first.performClick();
        shown = Screens.settle(shown);
        assertTrue(next.isEnabled());
        next.performClick();
        // After confirming, the app restarts configuration, which now reaches the welcome screen.
        Screens.await(shown, WELCOME);
        assertEquals("fr_FR", Screens.prefs().getString("preferred_locale", null));
    }

    @Test
    public void verificationAcceptsTheInvitePinAndContinues() throws Exception {
        // Turning c_requires_invite on stops configuration at the verification screen.
        Activity shown = Screens.settle(launch(new String[]{"\"c_requires_invite\": false", "\"c_requires_invite\": true"}, "hasBeenIntroduced"));
        Button next = Screens.view(shown, R.id.next);
        Screens.type(shown, R.id.email_field, "invitee@example.com");
        Screens.type(shown, R.id.pin_field, "12345");
        // A five-digit PIN keeps Next disabled while six digits enable it, so the accepted PIN
        // length is six.
        assertFalse(next.isEnabled());
        Screens.type(shown, R.id.pin_field, "123456");
        assertTrue(next.isEnabled());
        Screens.click(shown, R.id.next);
        Screens.await(shown, WELCOME);
    }

    @Test
    public void unreachableServerShowsErrorAndRetryRecovers() throws Exception {
        // This server only supplies a free port and a base URL for the stored preferences;
        // stopping it makes the app's first request fail.
        StudyServer stopped = Screens.server();
        int port = stopped.port();
        Screens.prepare(stopped);
        stopped.stop();
        Screens.prefs().edit().putBoolean("hasBeenIntroduced", true).commit();
        Activity shown = Screens.settle(Screens.launch());
        Button retry = Screens.view(shown, R.id.retryButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertFalse(Screens.<TextView>view(shown, R.id.messageView).getText().toString().isEmpty());
        // Restarting on the same port makes the stored base URL reachable again; assigning the
        // field lets the @After method stop it.
        server = StudyServer.start(port, Screens.SEED);
        Screens.click(shown, R.id.retryButton);
        Screens.await(shown, WELCOME);
    }

    @Test
    public void environmentPickerResultIsStoredAndUsed() throws Exception {
        server = Screens.server();
        Screens.prepare(server);
        // An unknown client key makes configuration fail, so the retry button shows instead of the
        // welcome.
        Screens.prefs().edit().putString("client_key", "unknownClientKey").putBoolean("hasBeenIntroduced", true).commit();
        Activity shown = Screens.settle(Screens.launch());
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.retryButton).getVisibility());
        // Builds the result the environment picker returns, pointing back at the running server
        // with a client key the seed accepts.
        Intent picked = new Intent()
                .putExtra("BASE_URL_EXTRA", server.baseUrl())
                .putExtra("CLIENT_KEY_EXTRA", "stubClientKey0001")
                .putExtra("ORGANIZATION_EXTRA", "demo-org")
                .putExtra("STUDY_EXTRA", "5e0000000000000000000010");
        // The configuration fragment is the first child of the nav host; its onActivityResult is
        // called directly, since no picker activity is started here.
        Fragment host = ((FragmentActivity) shown).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment config = host.getChildFragmentManager().getFragments().get(0);
        assertTrue(config instanceof InitialConfigurationFragment);
        config.onActivityResult(InitialConfigurationFragment.ENVIRONMENT_PICKER, Activity.RESULT_OK, picked);
        Screens.await(shown, WELCOME);
        assertEquals("stubClientKey0001", Screens.prefs().getString("client_key", null));
    }

    @Test
    public void signUpWithANewEmailCreatesTheAccountAndLogsIn() throws Exception {
        // Registering a new email logs in and leads to the main screen, whose texts include "Daily
        // check-in".
        Activity shown = Screens.await(register(joinAndConsent(), "sam.lee@example.com"), "Daily check-in");
        assertTrue(Screens.prefs().getBoolean("isAuthorized", false));
        Screens.<BottomNavigationView>view(shown, R.id.bottomBar).setSelectedItemId(R.id.menu_profile);
        String texts = Screens.texts(Screens.await(shown, "sam.lee@example.com"));
        assertTrue(texts, texts.contains("Sam Lee"));
    }

    @Test
    public void signUpWithTheEmailOfAnAccountGoesToLogin() throws Exception {
        // The seed already has an account with this email, so registration goes to login with the
        // name filled in.
        Activity shown = register(joinAndConsent(), "participant@example.com");
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        assertEquals("participant@example.com", Screens.<TextView>view(shown, R.id.userName).getText().toString());
    }

    /**
     * The welcome NavActivity; each task's result is handed back to it, and it then starts the
     * next task.
     */
    private Activity nav;

    /** Joins from the welcome screen and takes the eligibility and consent tasks the app opens; returns the registration task it opens next. */
    private Activity joinAndConsent() throws Exception {
        nav = Screens.await(launch("hasBeenIntroduced"), WELCOME);
        // click returns the top activity after settling, which here is the eligibility task the
        // join button started.
        Activity task = Screens.click(nav, R.id.joinStudyButton);
        next(task); // eligibility: the instruction, 18 or older (yes), eligible
        Screens.view(task, R.id.answer_yes).performClick();
        next(task);
        next(task);
        // Handing the eligibility result to nav makes it start consent, which settling returns as
        // the new top activity.
        task = Screens.result(nav, task);
        next(task); // consent: two sections, the document (agreed), the names, the signature
        next(task);
        next(task);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        fill(task, "Sam", "Lee");
        next(task);
        // A down, a move and an up with one timestamp draw a single stroke on the pad before the
        // step is submitted.
        long now = SystemClock.uptimeMillis();
        SignatureView pad = Screens.view(task, org.researchstack.backbone.R.id.rsb_signature_view);
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
        next(task);
        Activity consentComplete = Screens.result(nav, task);
        // Skip finishes the consent-complete screen; its result makes nav open the registration
        // task.
        return Screens.result(nav, Screens.click(consentComplete, R.id.skipButton));
    }

    /** Fills the registration form (pausing after the password for its strength check) and sends it; returns the screen the app goes on to. */
    private Activity register(Activity task, String email) throws Exception {
        // Values go to the visible fields in order: first name, last name, email, phone, password
        // and its confirmation.
        fill(task, "Sam", "Lee", email, "+14155550123", "Sleepy-Owl-42", "Sleepy-Owl-42");
        // idleFor moves the looper clock 300 ms ahead so the delayed password-strength check
        // posted by typing runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.settle(task);
        next(task);
        next(task);
        return Screens.result(nav, task);
    }

    /** Taps Next (or Done) under the step shown. */
    private static void next(Activity task) {
        // Only visible views are collected, so submit bars of steps not shown are skipped; the
        // first in tree order is tapped.
        List<SubmitBar> bars = shown(task.getWindow().getDecorView(), SubmitBar.class, new ArrayList<>());
        bars.get(0).getPositiveActionView().performClick();
        Screens.idle();
    }

    /** Types the values into the shown text fields, in order. */
    private static void fill(Activity task, String... values) {
        List<EditText> fields = shown(task.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Fields are matched by visible order; more values than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        Screens.idle();
    }

    /**
     * Depth-first walk that skips whole subtrees once a view is not visible, appending matches to
     * out and returning it.
     */
    private static <V> List<V> shown(View view, Class<V> type, List<V> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }
}
