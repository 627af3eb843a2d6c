package com.lorvirix.axon.flask.televisit;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.Navigation;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvirix.axon.flask.Host;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.firebase.MDFirebaseMessagingService;
import com.lorvirix.axon.flask.repositories.UserRepository;
import com.lorvirix.axon.flask.ui.nav.NavActivity;
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState;
import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallActivity;
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallActivity;

import org.junit.After;
import org.junit.Before;
import org.koin.core.context.GlobalContextKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import stubserver.StudyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does around the televisit jobs: it hands push messages to the declared messaging
 * service, runs the services the app starts (one TelevisitIntentService at a time, on its worker
 * thread, destroyed once it stops itself) and shows the activities the app starts.
 */
public abstract class TelevisitHost {

    static final String TOKEN = "room-token-1";

    protected Application app;
    private StudyServer server;
    private ServiceController<TelevisitIntentService> service;
    private int startId;
    /** The activity shown last, to hand it new intents as Android does for a single-top screen on top. */
    ActivityController<? extends Activity> lastShown;

    @Before
    public void startApp() throws Exception {
        server = StudyServer.start(0, Paths.get("stubs/server/seed"));
        app = (Application) Host.prepare();
        app.getSharedPreferences("FlaskPreferences", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.baseUrl())
                .putString("client_org", app.getString(R.string.lorvirix_organization))
                .putString("client_key", app.getString(R.string.lorvirix_client_key))
                .putString("study_id", app.getString(R.string.axon_study_id))
                // set up before: push messages reach only a device whose participant logged in
                .putInt("last_initial_configuration_state", ConfigState.CONFIGURATION_DONE_LOGIN.ordinal())
                .commit();
        // The phone is locked, as when a call rings; the call screens ask to dismiss the keyguard
        // without a callback, which Robolectric's unlocked keyguard would call.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @After
    public void stopApp() {
        if (service != null) service.destroy();
        server.stop();
        GlobalContextKt.stopKoin();
        // The process ends with the test: its local broadcast receivers (the SDK's login observers among them) go too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static Map<String, String> callStart() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "callStart");
        data.put("twilioToken", TOKEN);
        data.put("name", "{\"first\":\"Ada\",\"last\":\"Lovelace\"}");
        return data;
    }

    static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    /** A push message arrives: Android creates the declared messaging service and hands it the message. */
    void push(Map<String, String> data) {
        MDFirebaseMessagingService messaging = Robolectric.buildService(MDFirebaseMessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("flask@fcm.googleapis.com").setData(data).build());
        settle();
    }

    /** Runs the main looper, the services started meanwhile and the service's worker thread until all are idle. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next);
            } else if (!idleWorker() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(TelevisitIntentService.class, intent).create();
            startId = 0;
        }
        service.withIntent(intent).startCommand(0, ++startId);
        idleWorker();
        if (shadowOf(service.get()).getStopSelfId() == startId) {
            // Android takes a stopped service's foreground notification away (IntentService's
            // onDestroy does not reach the Service one Robolectric does that in).
            service.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.destroy();
            service = null;
        }
    }

    /** Runs what is due on the service's worker thread; true if there was anything. */
    private boolean idleWorker() {
        if (service == null) return false;
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        try {
            boolean busy = !shadowOf(worker).isIdle();
            shadowOf(worker).idle();
            return busy;
        } catch (IllegalStateException quit) {
            return false; // the operation quit the worker's looper (a missed call does)
        }
    }

    /** The activity Android shows for the latest start of this type, created as the system would. */
    <T extends Activity> T shown(Class<T> type) {
        Intent last = null;
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) last = next;
        }
        assertNotNull(type.getSimpleName() + " started", last);
        return show(type, last);
    }

    <T extends Activity> T show(Class<T> type, Intent intent) {
        lastShown = Robolectric.buildActivity(type, intent).setup();
        settle();
        return type.cast(lastShown.get());
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    TelevisitManager manager() {
        return KoinJavaComponent.get(TelevisitManager.class);
    }

    /** A push message rings: the full-screen intent of the incoming-call notification opens the ringing screen. */
    IncomingCallActivity ring() {
        push(callStart());
        Notification incoming = notification(TelevisitNotificationManager.INCOMING_CALL_NOTIFICATION_ID);
        assertNotNull("incoming-call notification", incoming);
        Intent fullScreen = shadowOf(incoming.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());
        return show(IncomingCallActivity.class, fullScreen);
    }

    /** Rings, then the user grants camera and microphone and accepts: the call connects on the ongoing-call screen. */
    OngoingCallActivity connect() {
        IncomingCallActivity ringing = ring();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ringing.findViewById(R.id.acceptCall).performClick();
        settle();
        return shown(OngoingCallActivity.class);
    }

    /** The app is launched and set up against the backend stand-in (logged in if asked), then shows its main screen. */
    NavActivity mainScreen(boolean loggedIn) throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        NavActivity nav = Robolectric.buildActivity(NavActivity.class, launch).setup().get();
        settleNetwork();
        if (loggedIn) await(KoinJavaComponent.get(UserRepository.class).login("participant@example.com", "Password1!", null));
        Navigation.findNavController(nav, R.id.nav_host_fragment).navigate(R.id.mainFragment);
        settleNetwork();
        return nav;
    }

    /** Runs the main looper while the app's network calls answer on other threads, until it is quiet. */
    void settleNetwork() throws InterruptedException {
        for (int quiet = 0; quiet < 20; Thread.sleep(50)) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            settle();
        }
    }

    /** The value a call to the backend posts, once it has come. */
    <T> T await(LiveData<T> result) throws InterruptedException {
        result.observeForever(value -> { });
        for (int wait = 0; wait < 400 && result.getValue() == null; wait++) {
            settle();
            Thread.sleep(50);
        }
        assertNotNull("answer from the backend", result.getValue());
        return result.getValue();
    }
}
