package com.lorvirix.axon.flask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StudyServer;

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
        StudyServer server = Screens.server();
        try {
            Screens.prepare(server);
            Activity shown = Screens.settle(Screens.launch());
            View root = shown.getWindow().getDecorView();
            System.out.println("Screen: " + shown.getClass().getSimpleName());
            Screens.printTexts(root);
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
}
