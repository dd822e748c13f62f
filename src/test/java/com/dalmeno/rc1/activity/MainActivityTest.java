/*
 * Checks three things. A saved access token signs the user in from the splash screen. The main
 * screen then shows the signed-in drawer and the avatar, its drawer opens SettingsFragment, and
 * back returns to MainFragment. An ImageLayout made in code places its children relative to
 * itself.
 */
package com.dalmeno.rc1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Toolbar;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.component.ImageLayout;
import com.dalmeno.rc1.fragment.SettingsFragment;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * User.current() is static state, so each test signs out to leave the next test signed out.
     */
    @After
    public void signOut() {
        User.signOut();
    }

    @Test
    public void savedTokenSignsInAndTheDrawerLeadsToEveryScreen() throws Exception {
        StandInServer.start();
        // The token is saved before the splash is built, so its start-up finds it.
        Preferences.of(RuntimeEnvironment.getApplication()).setDalmenoAccessToken("olena-token");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.waitUntil(splash.getWindow().getDecorView(), User::isSignedIn);
        assertEquals("Olena", User.current().getFirstName());

        MainActivity_ main = Screens.openMain();
        View root = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_menu_logged_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.left_menu_unlogged_layout).getVisibility());
        Screens.waitUntil(root, () -> ((DalmenoApplication) main.getApplication()).getAvatarBitmap() != null);

        View drawer = main.findViewById(R.id.main_drawer);
        ((Toolbar) main.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        main.findViewById(R.id.left_menu_settings_button).performClick();
        // Picking settings closes the drawer as well as opening SettingsFragment.
        assertEquals(View.GONE, drawer.getVisibility());
        assertTrue(main.getCurrentFragment() instanceof SettingsFragment);

        main.onBackPressed();
        assertTrue(main.getCurrentFragment() instanceof com.dalmeno.rc1.fragment.MainFragment);
    }

    @Test
    public void imageLayoutMadeInCodeLaysItsChildrenOutFromItsOwnCorner() {
        ImageLayout layout = new ImageLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        layout.addView(child);
        // Both specs of 0 mean UNSPECIFIED with size 0.
        layout.measure(0, 0);
        // The layout is placed at (10, 20), yet the child sits at (0, 0), because child positions
        // are relative to their parent.
        layout.layout(10, 20, 110, 120);
        assertEquals(0, child.getLeft());
        assertEquals(0, child.getTop());
    }
}
