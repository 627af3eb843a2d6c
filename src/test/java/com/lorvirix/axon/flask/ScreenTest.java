package com.lorvirix.axon.flask;

import android.app.Activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StudyServer;

/** A screen test: the backend stand-in it started is stopped and the app's Koin (started by FlaskApplication for each test's Application) is stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    StudyServer server;

    @After
    public void stopAppAndServer() {
        org.koin.core.context.GlobalContextKt.stopKoin();
        if (server != null) server.stop();
        // The process ends with the test: its local broadcast receivers go too (else the app's login observers hear the next test's app)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Starts the stand-in (seed texts replaced in pairs), points the app at it, primes the given boolean prefs and launches the app. */
    Activity launch(String[] seedReplacements, String... trueFlags) throws Exception {
        server = Screens.server(seedReplacements);
        Screens.prepare(server);
        for (String flag : trueFlags) Screens.prefs().edit().putBoolean(flag, true).commit();
        return Screens.launch();
    }

    Activity launch(String... trueFlags) throws Exception {
        return launch(new String[0], trueFlags);
    }
}
