package com.dalmeno.rc1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.standin.StandInServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests of the app's screens share: the stand-in server, the main screen, waiting for background work. */
public final class Screens {

    private Screens() {
    }

    /** Starts the stand-in server and opens the main screen as the splash does. */
    public static MainActivity_ openMain() throws Exception {
        StandInServer.start();
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /**
     * Lets background work and the main looper run, drawing frames as a display does, until the condition holds.
     */
    public static void waitUntil(View root, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (root.getWidth() > 0)
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }
}
