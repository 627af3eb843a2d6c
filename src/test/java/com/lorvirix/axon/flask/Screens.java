package com.lorvirix.axon.flask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvirix.axon.flask.ui.nav.NavActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.StudyServer;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: backend stand-in, stored environment, launch, and the main looper run until the screen settles. */
final class Screens {

    static final Path SEED = Paths.get("stubs/server/seed");

    /** The backend stand-in on its seed; each pair of strings replaces a text in the seed's study.json (for other study settings). */
    static StudyServer server(String... replacements) throws Exception {
        if (replacements.length == 0) return StudyServer.start(0, SEED);
        Path dir = Files.createTempDirectory("seed");
        try (java.util.stream.Stream<Path> files = Files.list(SEED)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, dir.resolve(f.getFileName()));
        }
        String study = new String(Files.readAllBytes(dir.resolve("study.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            if (!study.contains(replacements[i])) throw new IllegalArgumentException(replacements[i]);
            study = study.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(dir.resolve("study.json"), study.getBytes(StandardCharsets.UTF_8));
        return StudyServer.start(0, dir);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("FlaskPreferences", Context.MODE_PRIVATE);
    }

    /** Host part done, the app's stored environment pointed at the server. */
    static Context prepare(StudyServer server) throws Exception {
        return prepare(server.baseUrl());
    }

    static Context prepare(String baseUrl) throws Exception {
        Context app = Host.prepare();
        prefs().edit()
                .putString("base_url", baseUrl)
                .putString("client_org", app.getString(R.string.lorvirix_organization))
                .putString("client_key", app.getString(R.string.lorvirix_client_key))
                .putString("study_id", app.getString(R.string.axon_study_id))
                .commit();
        return app;
    }

    private static ActivityController<NavActivity> launched;

    /** The launcher activity, started as the launcher does. */
    static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launched = Robolectric.buildActivity(NavActivity.class, launch).setup();
        return launched.get();
    }

    /** The participant leaves the app (Home) and comes back to it: Android stops and restarts the launched activity. */
    static Activity leaveAndReturn() throws InterruptedException {
        launched.pause().stop().restart().resume();
        return settle(launched.get());
    }

    /** Runs the main looper while the app works (its network calls answer on other threads), until nothing changes. */
    static Activity settle(Activity activity) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30_000;
        String last = "";
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3_000) {
            idle();
            activity = topActivity(activity);
            String state = activity.getClass().getName() + texts(activity);
            if (!state.equals(last)) {
                last = state;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return activity;
    }

    /** Runs the main looper until the shown screen holds the text (at most 30 s), then lets it settle. */
    static Activity await(Activity activity, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            idle();
            activity = topActivity(activity);
            if (texts(activity).contains(text)) return settle(activity);
            Thread.sleep(50);
        }
        throw new AssertionError("'" + text + "' not shown by " + activity.getClass().getSimpleName() + ":" + texts(activity));
    }

    /** Hands the finished activity's result to the activity that started it, as Android does, and runs the main looper until the screen settles. */
    static Activity result(Activity caller, Activity finished) throws InterruptedException {
        if (!finished.isFinishing()) throw new AssertionError(finished.getClass().getSimpleName() + " has not finished:" + texts(finished));
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return settle(caller);
    }

    /** Runs the main looper's due tasks; a looper that never runs dry (a task posting itself) fails the test instead of hanging it. */
    static void idle() {
        for (int i = 0; i < 100_000; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("the main looper never runs dry");
    }

    /** The activity Android would show now: the last one started, created as the system would. */
    static Activity topActivity(Activity activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(type, next).setup().get();
                if (!started.isFinishing()) activity = started; // one that finishes at once leaves its caller shown
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    /** The visible texts of the activity's window and of a dialog shown over it, one a line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append('\n').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static void printTexts(View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        for (String line : texts.toString().split("\n")) if (!line.trim().isEmpty()) System.out.println("  " + line);
    }

    static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity.getClass().getSimpleName());
        return view;
    }

    static Activity click(Activity activity, int id) throws InterruptedException {
        View v = view(activity, id);
        if (!v.performClick()) throw new AssertionError("not clickable: " + activity.getResources().getResourceEntryName(id));
        return settle(activity);
    }

    static void type(Activity activity, int id, String text) {
        Screens.<TextView>view(activity, id).setText(text);
        idle();
    }

    /** Taps the view whose text is the given one, in the activity or the dialog over it. */
    static Activity tap(Activity activity, String text) throws InterruptedException {
        View found = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (found == null && dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("'" + text + "' not shown:" + texts(activity));
        View clickable = found;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        if (!clickable.isEnabled()) throw new AssertionError("'" + text + "' is disabled");
        clickable.performClick();
        return settle(activity);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Screens() {
    }
}
