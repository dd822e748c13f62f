/*
 * Checks the statistics screen, which holds one child page per statistic type, a general one and
 * the user's own. Each test signs in, posts a rating with Road.web().saveAssessments, and reads
 * the expected totals straight from StatisticWdao. It then opens the screen from the left menu and
 * compares each page's "Total ratings" line with them. page finds a child page by type,
 * totalRatings waits for that page's line to fill, and ratings sums the buckets of a Statistic.
 */
package com.dalmeno.rc1.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Road;
import com.dalmeno.domain.Statistic;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.rc1.utils.AppConstants;
import com.dalmeno.standin.StandInServer;
import com.dalmeno.web.dao.StatisticWdao;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticNewFragmentTest {

    @After
    public void signOut() {
        User.signOut();
    }

    private static StatisticFragment page(MainActivity_ main, int type) {
        StatisticNewFragment screen = (StatisticNewFragment) main.getCurrentFragment();
        // Stays null when no child has the type, and the last match wins. The cast assumes every
        // child fragment is a StatisticFragment.
        StatisticFragment page = null;
        for (Fragment fragment : screen.getChildFragmentManager().getFragments())
            if (((StatisticFragment) fragment).getType() == type)
                page = (StatisticFragment) fragment;
        return page;
    }

    /** The "Total ratings" line of the page of the given type, once its statistic has arrived. */
    private static String totalRatings(MainActivity_ main, int type) throws Exception {
        TextView total = (TextView) page(main, type).getView().findViewById(R.id.activity_statistic_bottom_all_rates_tv);
        // The line is empty until the page's statistic has arrived, so a nonempty text marks the
        // load as done.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> total.getText().length() > 0);
        return total.getText().toString();
    }

    @Test
    public void pagesShowWhatTheServerSummedAndTheUsersOwnRatings() throws Exception {
        StandInServer.start();
        User.signIn(Token.web().load("taras-token").toDomain());
        // The user's own count is taken before the new rating, so the page is expected to show
        // mine + 1 afterwards.
        int mine = ratings(new StatisticWdao(new Statistic()).personalStatistic(User.current().getToken()).toDomain());
        // Looks up the road at longitude 24.7561 (24.7511 + 0.005) and latitude 48.913 (48.9127 +
        // 0.0003).
        Road road = Road.web().searchByLngLat(24.7511 + 2.5 * 0.002, 48.9127 + 0.0003, 18).toDomain();
        assertEquals("Melnyka Street", road.getName());
        assertEquals(200, Road.web().saveAssessments(2, road).getStatusCode());
        // Read after the rating is posted, so the general total already includes it.
        int worldRatings = ratings(new StatisticWdao(new Statistic()).statistic().toDomain());
        assertTrue(worldRatings > 0);

        MainActivity_ main = Screens.openMain();
        main.findViewById(R.id.left_menu_statistic_button).performClick();
        assertTrue(main.getCurrentFragment() instanceof StatisticNewFragment);

        // The expected line is the overall_rate string, a space, then the number. With 12 ratings
        // in total it reads the label followed by " 12".
        String overall = main.getString(R.string.overall_rate) + " ";
        assertEquals(overall + worldRatings, totalRatings(main, AppConstants.STATISTIC_GENERAL_FLAG));
        assertEquals(overall + (mine + 1), totalRatings(main, AppConstants.STATISTIC_MY_FLAG));
    }

    @Test
    public void aUserWithoutRatingsSeesEmptyBarsAndMayTapThemEarly() throws Exception {
        StandInServer.start();
        User.signIn(Token.web().load("taras-token").toDomain());
        // Another user rates a road first so the general statistic has data, then the session
        // switches to a user with no ratings of their own.
        Road.web().saveAssessments(4, Road.web().searchByLngLat(24.7511, 48.9127 + 0.0003, 18).toDomain());
        User.signIn(Token.web().load("mykola-token").toDomain());
        MainActivity_ main = Screens.openMain();
        main.findViewById(R.id.left_menu_statistic_button).performClick();

        // a tap on a bar before the statistic has arrived
        ProgressBar mine = (ProgressBar) page(main, AppConstants.STATISTIC_MY_FLAG).getView().findViewById(R.id.statistic_activity_rate1_progressbar);
        // The tap comes before any data has arrived; the page must still go on to show a total of
        // 0.
        mine.performClick();
        assertEquals(main.getString(R.string.overall_rate) + " 0", totalRatings(main, AppConstants.STATISTIC_MY_FLAG));

        // the world's longest bar fills; the user's, all of no length, stay empty
        View world = page(main, AppConstants.STATISTIC_GENERAL_FLAG).getView();
        int[] bars = {R.id.statistic_activity_rate1_progressbar, R.id.statistic_activity_rate2_progressbar, R.id.statistic_activity_rate3_progressbar,
                R.id.statistic_activity_rate4_progressbar, R.id.statistic_activity_rate5_progressbar};
        // The general page's longest bar is scaled to 100, so the wait ends once any one of the
        // five bars reaches it.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> Arrays.stream(bars).anyMatch(id -> ((ProgressBar) world.findViewById(id)).getProgress() == 100));
        // With every bucket at zero, the user's bars keep a progress of 0.
        assertEquals(0, mine.getProgress());
    }

    private static int ratings(Statistic statistic) {
        // Adds up getAssessmentsNumber over all buckets; an empty statistic gives 0.
        int ratings = 0;
        for (Statistic.Bucket bucket : statistic.getStatistic())
            ratings += bucket.getAssessmentsNumber();
        return ratings;
    }
}
