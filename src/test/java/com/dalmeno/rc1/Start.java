/*
 * Walks the app under Robolectric from its launch intent through at most five screens, after
 * starting the server that StandInServer provides. Each screen's activity is built from the intent
 * that started it, and the services it starts are run until they stop themselves. Its window is
 * then drawn for about three seconds of frames, and a PNG and a text outline of its visible views
 * are written to target/start. The next screen is whatever activity the current one starts within
 * five more seconds of looper time; the walk ends when none is started.
 */
package com.dalmeno.rc1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeno.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in server, then the app as the launcher does, with Robolectric as its host: runs the services each screen starts, follows
 * each screen to the next one it starts, and writes a screenshot and an outline of every screen under target/start/.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        StandInServer.start();
        OUT.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The walk stops after screen 5 even if screens keep starting others, so two screens that
        // start each other cannot loop forever.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            System.out.println("start: " + intent);
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            runStartedServices(activity);
            for (int i = 0; i < 30; i++) { // the map's tiles load and draw on their own threads, between frames shown
                TimeUnit.MILLISECONDS.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                draw(activity.getWindow().getDecorView());
            }
            // Files are named by screen number and the activity's simple class name, so two visits
            // to one activity get separate files.
            record(activity, screen + "-" + activity.getClass().getSimpleName());
            intent = null;
            // Up to ten 500 ms idles, five seconds of looper time, for this screen to start
            // another; any services started meanwhile are run too.
            for (int waited = 0; intent == null && waited < 10; waited++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                runStartedServices(activity);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void runStartedServices(Activity activity) throws Exception {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("start service: " + intent);
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().get();
            // Flags 0 and start id 1 are passed, as for a first plain start.
            service.onStartCommand(intent, 0, 1);
            // Waits up to 1000 × 10 ms, about ten seconds, for stopSelf; after that the loop moves
            // on to the next started service.
            for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
                TimeUnit.MILLISECONDS.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Draws the screen as the display does for each frame. */
    private static Bitmap draw(View root) {
        // createBitmap rejects a zero width or height, which a view not yet laid out has, so the
        // bitmap is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void record(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = draw(root);
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(OUT, name + ".txt"))) {
            outline(root, "", out);
        }
        System.out.println("start: wrote " + new File(OUT, name + ".png") + " and its outline");
    }

    private static void outline(View view, String indent, PrintWriter out) {
        // Hidden and gone views are left out together with all of their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName();
        // Only ids above 0x7f000000, the app's own resource range, are written by name; framework
        // ids such as android:id/content are not.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000)
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line += " \"" + ((TextView) view).getText() + "\"";
        out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                outline(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
}
