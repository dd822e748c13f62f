/*
 * Checks how the splash screen hands over. It shows the version and starts OfflineDataService with
 * ACTION_CHECK. It starts MainActivity_ 1500 ms after the check has run, a further 1500 ms later
 * when the check has not answered, and not at all when the splash is destroyed first.
 */
package com.dalmeno.rc1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.rc1.service.OfflineDataService;
import com.dalmeno.rc1.service.OfflineDataServiceTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void checksOfflineDataThenHandsOverToTheMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("v1.9.10", ((TextView) splash.get().findViewById(R.id.splash_version_textview)).getText().toString());

        // The first service the splash starts is the offline data check.
        Intent check = shadowOf(splash.get()).getNextStartedService();
        assertEquals(OfflineDataService.ACTION_CHECK, check.getAction());
        // Runs the check service to its end, so it answers the splash before the first delay
        // passes.
        OfflineDataServiceTest.runUntilStopped(Robolectric.buildService(OfflineDataService.class, check).create().get(), check);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void waitsAnotherDelayWhenTheCheckHasNotAnswered() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // No service was run, so nothing has started at 1500 ms; at 3000 ms the main screen has.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity_.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leftBeforeTheDelayStartsNoMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed straight after setup; 3000 ms covers both delays, yet no screen
        // is started.
        splash.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
