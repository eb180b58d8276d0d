/*
 * Starts AppServer and then Hosts on it, runs the Screen test in-process with JUnitCore, prints
 * the stack trace of each failure, stops both and exits with 0 on success and 1 otherwise. Screen
 * follows the activities started from the launcher intent until one starts no other, prints the
 * texts shown by that last screen and renders its decor view into a PNG.
 */
package com.elmenia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import appserver.AppServer;
import appserver.Hosts;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the program in its host, Robolectric. It starts the replacement servers,
 * launches the manifest's launcher activity through its launcher intent, follows the activities
 * it starts, prints the visible texts of the screen that comes up and saves a PNG of it.
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        AppServer server = AppServer.start(8780);
        Hosts hosts = Hosts.start(server);
        // JUnitCore runs Screen under its own RobolectricTestRunner, so the Android sandbox exists
        // only inside this call, and failures come back in the Result instead of being thrown.
        Result result = new JUnitCore().run(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Hosts is stopped before the server it was started with, the reverse of the start order.
        hosts.stop();
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // Each pass builds the activity the intent names, takes it through setup() to resumed
            // and visible, idles the main looper so that posted work runs, and then pops the next
            // activity it started. With a launcher A that starts B, and B starting nothing,
            // activity ends as B.
            while (intent != null) {
                // asSubclass throws a ClassCastException if the named component is not an
                // Activity.
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, intent).setup().get();
                ShadowLooper.idleMainLooper();
                intent = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes
            // draw() paint real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start-screen.png");
        }

        private static void printTexts(View view) {
            // isShown is false when the view or any ancestor is not visible, so a hidden subtree
            // is skipped whole.
            if (!view.isShown()) return;
            // Empty texts are skipped, and the rest print in depth-first order with a two-space
            // indent.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
