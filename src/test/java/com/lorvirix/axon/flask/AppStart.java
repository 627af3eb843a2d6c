package com.lorvirix.axon.flask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvirix.axon.flask.ui.nav.NavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import stubserver.StudyServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host. Robolectric does what Android does at launch: it creates FlaskApplication from the
 * manifest; this runner starts the backend stand-in on this machine, points the app's stored environment at it,
 * launches the launcher activity, runs the main looper until the screen settles, then prints the texts on screen
 * and saves a screenshot to target/screenshot.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StudyServer server = StudyServer.start(0, Paths.get("stubs/server/seed"));
        try {
            Context app = Host.prepare();
            app.getSharedPreferences("FlaskPreferences", Context.MODE_PRIVATE).edit()
                    .putString("base_url", server.baseUrl())
                    .putString("client_org", app.getString(R.string.lorvirix_organization))
                    .putString("client_key", app.getString(R.string.lorvirix_client_key))
                    .putString("study_id", app.getString(R.string.axon_study_id))
                    .commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<NavActivity> controller = Robolectric.buildActivity(NavActivity.class, launch).setup();
            Activity shown = settle(controller.get());
            View root = shown.getWindow().getDecorView();
            System.out.println("Screen: " + shown.getClass().getSimpleName());
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper while the app works (its network calls answer on other threads), until nothing changes. */
    static Activity settle(Activity activity) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30_000;
        String last = "";
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3_000) {
            shadowOf(Looper.getMainLooper()).idle();
            activity = topActivity(activity);
            StringBuilder state = new StringBuilder(activity.getClass().getName());
            collect(activity.getWindow().getDecorView(), state);
            if (!state.toString().equals(last)) {
                last = state.toString();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return activity;
    }

    /** The activity Android would show now: the last one started, created as the system would. */
    private static Activity topActivity(Activity activity) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append('\n').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void printTexts(View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        for (String line : texts.toString().split("\n")) if (!line.trim().isEmpty()) System.out.println("  " + line);
    }
}
