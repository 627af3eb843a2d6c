/*
 * Drives the environment selection activity under Robolectric, checking that it lists each
 * configured environment, that picking one shows its address, that back finishes with the
 * BACK_PRESSED result code, and that a custom address is refused with a toast until it has the
 * accepted form.
 */
package com.lorvirix.axon.flask;

import android.app.Activity;

import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The environment picker started on its own, as InitialConfigurationFragment starts it. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the sandbox AppStart runs in
public class EnvironmentPickerTest extends ScreenTest {

    private Activity picker() throws Exception {
        // Host.prepare must run before the activity is built, so its content providers and key
        // store already exist when setup runs the activity through creation and resume.
        Host.prepare();
        return Screens.settle(Robolectric.buildActivity(EnvironmentSelectionActivity.class).setup().get());
    }

    @Test
    public void listsTheConfiguredEnvironmentsAndBackAnswersCode2() throws Exception {
        Activity picker = picker();
        String texts = Screens.texts(picker);
        for (String name : new String[]{"Development", "Staging", "Production", "Other"}) assertTrue(texts, texts.contains(name));
        Screens.tap(picker, "Staging");
        assertTrue(Screens.texts(picker), Screens.texts(picker).contains("staging.platform.example"));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(EnvironmentSelectionActivity.BACK_PRESSED, shadowOf(picker).getResultCode());
    }

    @Test
    public void otherEnvironmentMustBeAnEnvironmentAddress() throws Exception {
        Activity picker = Screens.tap(picker(), "Other");
        Screens.type(picker, R.id.customBaseUrlView, "https://qa.example.com");
        Screens.click(picker, R.id.buttonSubmit);
        assertEquals("This environment is not valid.", ShadowToast.getTextOfLatestToast());
        // Both addresses use https and differ only in the host, so the refusal above turns on the
        // host part alone.
        Screens.type(picker, R.id.customBaseUrlView, "https://qa.environment.example");
        Screens.click(picker, R.id.buttonSubmit);
        assertTrue(Screens.texts(picker), Screens.texts(picker).contains("qa.platform.example"));
    }
}
