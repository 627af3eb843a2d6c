package com.lorvirix.axon.flask;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState;
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationFragment;
import com.prolificinteractive.parallaxpager.ParallaxContainer;

import org.junit.Test;

import stubserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The screens the launcher's initial configuration leads to, before the main screen. */
public class StartFlowTest extends ScreenTest {

    static final String WELCOME = "Welcome to Sleep and Activity Study";

    @Test
    public void initialConfigurationDownloadsTheStudyAndShowsWelcome() throws Exception {
        Activity shown = Screens.await(launch("hasBeenIntroduced"), WELCOME);
        String texts = Screens.texts(shown);
        assertTrue(texts, texts.contains("About the study"));
        assertTrue(texts, texts.contains("I have an account"));
        assertEquals(ConfigState.WELCOME_SCREEN.ordinal(), Screens.prefs().getInt("last_initial_configuration_state", -1));
        assertEquals("en_US", Screens.prefs().getString("preferred_locale", null));
    }

    @Test
    public void introSkipMarksIntroducedAndGoesOnToWelcome() throws Exception {
        Activity shown = Screens.await(launch(), "Skip");
        ParallaxContainer pager = Screens.view(shown, R.id.parallaxContainer);
        pager.getViewPager().setCurrentItem(pager.getViewPager().getAdapter().getCount() - 1);
        assertEquals("Done", Screens.<Button>view(shown, R.id.introActionButton).getText().toString());
        Screens.click(shown, R.id.introActionButton);
        Screens.await(shown, WELCOME);
        assertTrue(Screens.prefs().getBoolean("hasBeenIntroduced", false));
    }

    @Test
    public void welcomeHasAccountLeadsToLogin() throws Exception {
        Activity shown = Screens.await(launch("hasBeenIntroduced"), WELCOME);
        shown = Screens.tap(shown, "I have an account");
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.loginButton).getVisibility());
        assertEquals(ConfigState.CONFIGURATION_DONE_LOGIN.ordinal(), Screens.prefs().getInt("last_initial_configuration_state", -1));
    }

    @Test
    public void languageSelectionStoresThePickedLocaleAndRestarts() throws Exception {
        Activity shown = Screens.settle(launch(new String[]{"\"c_supported_locales\": [\n    \"en_US\"\n   ]",
                "\"c_supported_locales\": [\"fr_FR\", \"de_DE\"]"}, "hasBeenIntroduced"));
        Button next = Screens.view(shown, R.id.confirmAction);
        assertFalse(next.isEnabled());
        RecyclerView list = Screens.view(shown, R.id.languagesRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        StringBuilder row = new StringBuilder();
        Screens.collect(first, row);
        assertTrue(row.toString(), row.toString().contains("French"));
        first.performClick();
        shown = Screens.settle(shown);
        assertTrue(next.isEnabled());
        next.performClick();
        Screens.await(shown, WELCOME);
        assertEquals("fr_FR", Screens.prefs().getString("preferred_locale", null));
    }

    @Test
    public void verificationAcceptsTheInvitePinAndContinues() throws Exception {
        Activity shown = Screens.settle(launch(new String[]{"\"c_requires_invite\": false", "\"c_requires_invite\": true"}, "hasBeenIntroduced"));
        Button next = Screens.view(shown, R.id.next);
        Screens.type(shown, R.id.email_field, "invitee@example.com");
        Screens.type(shown, R.id.pin_field, "12345");
        assertFalse(next.isEnabled());
        Screens.type(shown, R.id.pin_field, "123456");
        assertTrue(next.isEnabled());
        Screens.click(shown, R.id.next);
        Screens.await(shown, WELCOME);
    }

    @Test
    public void unreachableServerShowsErrorAndRetryRecovers() throws Exception {
        int port = deadServerPort();
        Activity shown = Screens.settle(launch("hasBeenIntroduced"));
        Button retry = Screens.view(shown, R.id.retryButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertFalse(Screens.<TextView>view(shown, R.id.messageView).getText().toString().isEmpty());
        server = StudyServer.start(port, Screens.SEED);
        Screens.click(shown, R.id.retryButton);
        Screens.await(shown, WELCOME);
    }

    @Test
    public void environmentPickerResultIsStoredAndUsed() throws Exception {
        server = Screens.server();
        Screens.prepare(server);
        Screens.prefs().edit().putString("client_key", "unknownClientKey").putBoolean("hasBeenIntroduced", true).commit();
        Activity shown = Screens.settle(Screens.launch());
        assertEquals(View.VISIBLE, Screens.view(shown, R.id.retryButton).getVisibility());
        Intent picked = new Intent()
                .putExtra("BASE_URL_EXTRA", server.baseUrl())
                .putExtra("CLIENT_KEY_EXTRA", "stubClientKey0001")
                .putExtra("ORGANIZATION_EXTRA", "demo-org")
                .putExtra("STUDY_EXTRA", "5e0000000000000000000010");
        Fragment host = ((FragmentActivity) shown).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment config = host.getChildFragmentManager().getFragments().get(0);
        assertTrue(config instanceof InitialConfigurationFragment);
        config.onActivityResult(1001, Activity.RESULT_OK, picked);
        Screens.await(shown, WELCOME);
        assertEquals("stubClientKey0001", Screens.prefs().getString("client_key", null));
    }

    /** Points the launch at a stand-in that was started and stopped again; returns its now free port. */
    private int deadServerPort() throws Exception {
        StudyServer dead = Screens.server();
        deadBaseUrl = dead.baseUrl();
        dead.stop();
        return Integer.parseInt(deadBaseUrl.substring(deadBaseUrl.lastIndexOf(':') + 1));
    }

    private String deadBaseUrl;

    @Override
    Activity launch(String[] seedReplacements, String... trueFlags) throws Exception {
        if (deadBaseUrl == null) return super.launch(seedReplacements, trueFlags);
        Screens.prepare(deadBaseUrl);
        for (String flag : trueFlags) Screens.prefs().edit().putBoolean(flag, true).commit();
        return Screens.launch();
    }
}
