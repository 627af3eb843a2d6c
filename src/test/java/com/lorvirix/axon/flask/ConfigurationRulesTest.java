/*
 * Checks ConfigEvent's routing for the start flow and one PatientAppPreferences storage rule,
 * using the instances Koin provides after Host.prepare. Each routing method takes the current
 * inputs and returns the next ConfigState, and the tests compare those returns directly. Some
 * cases depend on preference flags set earlier in the same test, so the order of calls inside a
 * test matters. It runs through ScreenTest in native graphics mode, like AppStart.
 */
package com.lorvirix.axon.flask;

import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent;
import com.lorvirix.axon.flask.repositories.GetRequireInviteResponse;
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigEvent;
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences;
import com.lorvirix.cortex.model.Fault;

import org.junit.Before;
import org.junit.Test;
import org.koin.java.KoinJavaComponent;

import static com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState.*;
import static org.junit.Assert.assertEquals;

/** The rules the start flow rests on: the initial configuration's routing and the stored preferences it reads. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the sandbox AppStart runs in
public class ConfigurationRulesTest extends ScreenTest {

    /**
     * Both fields are fetched anew before each test from Koin's global context.
     */
    private ConfigEvent events;
    private PatientAppPreferences preferences;

    @Before
    public void appObjects() throws Exception {
        // Host.prepare runs before the two KoinJavaComponent.get lookups.
        Host.prepare();
        events = KoinJavaComponent.get(ConfigEvent.class);
        preferences = KoinJavaComponent.get(PatientAppPreferences.class);
    }

    @Test
    public void flowRoutesByDownloadStepAndUserHistory() {
        // With false, a missing stored configuration leads to loading the configuration from the
        // manifest; with true, to the environment picker.
        assertEquals(LOAD_CONFIG_FROM_MANIFEST, events.storedConfigurationMissing(false));
        assertEquals(ENV_PICKER, events.storedConfigurationMissing(true));
        assertEquals(CHOOSE_PREFERRED_LOCALE, events.studyLoaded(STUDY_DOWNLOAD_LANGUAGE));
        assertEquals(STUDY_CONFIGURATION, events.studyLoaded(STUDY_DOWNLOAD));
        // An ERROR result sends the flow back to INITIAL_LOAD.
        assertEquals(INITIAL_LOAD, events.studyLoaded(ERROR));
        // When the first flag is false, INTRO_SCREEN comes out even with the other two true; when
        // it is true, the second flag chooses login and otherwise the third chooses joining the
        // study, with WELCOME_SCREEN when both are false.
        assertEquals(INTRO_SCREEN, events.publicImagesDownloaded(false, true, true));
        assertEquals(CONFIGURATION_DONE_LOGIN, events.publicImagesDownloaded(true, true, true));
        assertEquals(CONFIGURATION_DONE_JOIN_STUDY, events.publicImagesDownloaded(true, false, true));
        assertEquals(WELCOME_SCREEN, events.publicImagesDownloaded(true, false, false));
        assertEquals(CLOSING_APP, events.accountNotVerified(false));
    }

    @Test
    public void inviteRequirementDecidesVerification() {
        SingleLiveEvent<String> error = new SingleLiveEvent<>();
        // With no invite required, STUDY_DOWNLOAD follows; with an invite required, verification
        // is needed only when no token is passed; a fault response gives ERROR.
        assertEquals(STUDY_DOWNLOAD, events.localeAvailable(new GetRequireInviteResponse(false), null, error));
        assertEquals(ACCOUNT_VERIFICATION, events.localeAvailable(new GetRequireInviteResponse(true), null, error));
        assertEquals(STUDY_DOWNLOAD, events.localeAvailable(new GetRequireInviteResponse(true), "invite-token-0001", error));
        assertEquals(ERROR, events.localeAvailable(new GetRequireInviteResponse(new Fault("fault", "kError", "no study", null, "no study", null)), null, error));
        // Once hasBeenLoggedIn is set, a required invite with no token still goes straight to
        // STUDY_DOWNLOAD.
        preferences.setHasBeenLoggedIn(true);
        assertEquals(STUDY_DOWNLOAD, events.localeAvailable(new GetRequireInviteResponse(true), null, error));
    }

    @Test
    public void inviteLinkRestartsOrClosesTheFlow() {
        // From WELCOME_SCREEN the given state INITIAL_LOAD is returned; the CLOSING_APP case
        // differs in both its current state and the emailVerified flag.
        assertEquals(INITIAL_LOAD, events.invitationTokenReceived(WELCOME_SCREEN, INITIAL_LOAD, "invite-token-0001"));
        preferences.setEmailVerified(true);
        assertEquals(CLOSING_APP, events.invitationTokenReceived(ACCOUNT_VERIFICATION, INITIAL_LOAD, "invite-token-0001"));
    }

    @Test
    public void textSecondaryColourIsStoredApartFromTheSecondary() {
        // The text-secondary colour is written after the secondary one and must leave it
        // unchanged.
        preferences.setThemeColorSecondary(0xFF112233);
        preferences.setThemeColorTextSecondary(0xFF445566);
        assertEquals(0xFF112233, preferences.getThemeColorSecondary());
    }
}
