/*
 * Checks the settings screen: its seek bars store their values in Preferences and are held to
 * lower bounds, and its exit row signs the user out and returns to the main screen. openSettings
 * opens the main activity, taps the settings entry of the left menu and asserts that
 * SettingsFragment is current before a test touches its views. The @After hook signs out so that
 * the signed-in test leaves no session behind.
 */
package com.dalmeno.rc1.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void signOut() {
        User.signOut();
    }

    private static MainActivity_ openSettings() throws Exception {
        MainActivity_ main = Screens.openMain();
        main.findViewById(R.id.left_menu_settings_button).performClick();
        assertTrue(main.getCurrentFragment() instanceof SettingsFragment);
        return main;
    }

    @Test
    public void seekBarsKeepTheirSettingsAndTheirLowerBounds() throws Exception {
        MainActivity_ main = openSettings();
        ((SeekBar) main.findViewById(R.id.settings_fragment_sec_before_instruction_seekBar)).setProgress(0);
        // Progress 0 is stored as 1, so the delay before an instruction never drops below one
        // second, and the label shows "1 s.".
        assertEquals(1, Preferences.of(main).getSecondsBeforeInstruction());
        assertEquals("1 s.", ((TextView) main.findViewById(R.id.settings_fragment_sec_before_instruction_textview)).getText().toString());

        ((SeekBar) main.findViewById(R.id.settings_fragment_distance_for_continue_seekBar)).setProgress(25);
        // A value above the floor is kept as set: 25 stays 25.
        assertEquals(25, Preferences.of(main).getDistanceForContinueNotification());
        ((SeekBar) main.findViewById(R.id.settings_fragment_distance_for_continue_seekBar)).setProgress(3);
        // Progress 3 is raised to the floor of 10, so distances below 10 are never stored.
        assertEquals(10, Preferences.of(main).getDistanceForContinueNotification());
    }

    @Test
    public void signingOutForgetsTheTokenAndTheDrawerShowsSignedOut() throws Exception {
        StandInServer.start();
        User.signIn(Token.web().load("olena-token").toDomain());
        MainActivity_ main = openSettings();
        // The token is put in Preferences after the screen opens, so the exit has a stored token
        // to clear.
        Preferences.of(main).setDalmenoAccessToken("olena-token");
        assertEquals("Olena Koval", ((TextView) main.findViewById(R.id.settings_fragment_name_textview)).getText().toString());

        main.findViewById(R.id.setting_fragment_exit_layout).performClick();
        assertNull(Preferences.of(main).getDalmenoAccessToken());
        assertEquals(false, User.isSignedIn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_menu_unlogged_layout).getVisibility());
        // After signing out, the drawer shows its signed-out layout and the main fragment replaces
        // settings.
        assertTrue(main.getCurrentFragment() instanceof MainFragment);
    }
}
