/*
 * Exercises the routes screen of the main activity under Robolectric: building a route from two
 * long presses on the map, starting navigation, address suggestions, the history list and its
 * swipe deletion, and a signed-in user's saved routes. Every test first calls openRoutes, which
 * sets the shared main field that pick, instructions, history and historyRows all read, so those
 * helpers only work after it. buildRoute blocks until the instruction list has entries. The
 * history tests reopen the screen so that the list shows the route just stored. The @After hook
 * signs the user out, so no test inherits another's session.
 */
package com.dalmeno.rc1.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Route;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.rc1.db.DBAdapter;
import com.dalmeno.rc1.models.NavigatorListObject;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.standin.StandInServer;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutesFragmentTest {
    // on Franka Street, at the extract's west edge, and on Hnatiuka Street, at its east edge
    private static final LatLong FROM = new LatLong(48.9127 - 2.5 * 0.00135, 24.7511 - 4.5 * 0.002);
    /**
     * FROM works out to latitude 48.909325, longitude 24.7421, and TO to latitude 48.914725,
     * longitude 24.7601; LatLong takes latitude first.
     */
    private static final LatLong TO = new LatLong(48.9127 + 1.5 * 0.00135, 24.7511 + 4.5 * 0.002);

    /**
     * Null until openRoutes runs; each helper below dereferences it.
     */
    private MainActivity_ main;

    @After
    public void signOut() {
        // Signing in is static state, so it is cleared after each test.
        User.signOut();
    }

    private void openRoutes() throws Exception {
        main = Screens.openMain();
        // The round route button on the main screen switches the current fragment, and the
        // assertion fails right away if the tap did not lead there.
        main.findViewById(R.id.main_activity_circle_route_button).performClick();
        assertTrue(main.getCurrentFragment() instanceof RoutesFragment);
    }

    /** A long press on the map, then the popup's button for the point. */
    private void pick(LatLong position, int button) {
        MapView mapView = (MapView) main.findViewById(R.id.mapview);
        mapView.getLayerManager().getLayers().get(0).onLongPress(position, null, null);
        main.findViewById(R.id.popup_from_here_layout_main_layout).findViewById(button).performClick();
    }

    private ListView instructions() {
        return (ListView) main.findViewById(R.id.navigator_activity_routes_navigator_listview);
    }

    private void buildRoute() throws Exception {
        pick(FROM, R.id.from_hear_button);
        pick(TO, R.id.to_hear_button);
        // Both checks are needed because the adapter stays null until the first route arrives and
        // then fills with the route's instructions.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> instructions().getAdapter() != null && instructions().getAdapter().getCount() > 0);
    }

    private RecyclerView history() {
        return (RecyclerView) main.findViewById(R.id.tab_history_listview);
    }

    @Test
    public void twoPointsGiveARouteWithInstructionsAndRatedStretches() throws Exception {
        openRoutes();
        buildRoute();
        // The count is reused below to check that the started route carries as many instructions
        // as the list shows.
        int count = instructions().getAdapter().getCount();
        assertEquals(4, ((NavigatorListObject) instructions().getAdapter().getItem(count - 1)).getSign());

        main.findViewById(R.id.route_activity_circle_start_route_button).performClick();
        // The start button starts a service whose intent carries the route as the serializable
        // extra "route"; getNextStartedService takes the oldest recorded start.
        Intent start = shadowOf(main.getApplication()).getNextStartedService();
        Route route = (Route) start.getSerializableExtra("route");
        assertEquals(count, route.getInstructions().length);
        assertTrue(route.getRatingIntervals().length > 0);
        // The last rating interval must end one past the final point. For a 50-point geometry its
        // end index is 50, so the intervals run to the route's end.
        assertEquals(route.getGeometry().getNumPoints() - 1, route.getRatingIntervals()[route.getRatingIntervals().length - 1].getEndIndex() - 1);
        // JTS coordinates are (x, y) = (longitude, latitude), so FROM is swapped; the first route
        // point must lie within 1e-4 degrees of the picked point.
        assertEquals(new Coordinate(FROM.longitude, FROM.latitude).distance(route.getGeometry().getCoordinateN(0)), 0, 1e-4);

        // the car mode rebuilds the route as the fastest
        Object before = instructions().getAdapter();
        main.findViewById(R.id.navigator_activity_car_toogle_btn).performClick();
        // The rebuilt route brings a new adapter, so the wait compares identity with the adapter
        // held in before rather than the count.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> instructions().getAdapter() != before);
        // Choosing car mode leaves the other mode's toggle unchecked.
        assertFalse(((ToggleButton) main.findViewById(R.id.navigator_activity_dalmeno_toogle_btn)).isChecked());
        main.findViewById(R.id.route_activity_circle_start_route_button).performClick();
        assertEquals("fastest", ((Route) shadowOf(main.getApplication()).getNextStartedService().getSerializableExtra("route")).getWeighting());
    }

    /** The routes the history table holds, read as the app reads them. */
    private int historyRows() {
        // Queries every row of the "routes" table through the app's own DBAdapter; the cursor is
        // closed so it is not left open across calls.
        Cursor cursor = DBAdapter.getInstance(main).openToRead().query("routes", null, null, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /** Opens the routes screen anew, with its history list laid out; returns the newest entry's view. */
    private View reopenWithHistory() throws Exception {
        openRoutes();
        // Waits until at least two children exist and the second has a nonzero width, so clicks
        // and touch coordinates taken from it land on a laid-out view.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> history().getChildCount() >= 2 && history().getChildAt(1).getWidth() > 0);
        return history().getChildAt(1);
    }

    @Test
    public void typedAddressIsOfferedFromTheGeocoder() throws Exception {
        openRoutes();
        // The first row of the address list holds the "from" field.
        RecyclerView addresses = (RecyclerView) main.findViewById(R.id.navigator_activity_listview);
        AutoCompleteTextView from = (AutoCompleteTextView) addresses.getChildAt(0).findViewById(R.id.navigator_autocomplete_textview);
        from.requestFocus();
        from.setText("Shevchenka");
        // Suggestions come back asynchronously, so the test polls until the adapter has entries
        // before reading the first.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> from.getAdapter().getCount() > 0);
        assertEquals("Shevchenka Street", ((SearchListObject) from.getAdapter().getItem(0)).getPrivateName());

        // a query that finds nothing offers nothing
        from.setText("Atlantis");
        // An unknown place must clear the earlier suggestions, so the wait is for the count to
        // fall to zero.
        Screens.waitUntil(main.getWindow().getDecorView(), () -> from.getAdapter().getCount() == 0);
    }

    @Test
    public void historyShowsAnHourAndFiveMinutesWithTwoDigitMinutes() {
        // 65 minutes is 3,900,000 ms, which is 1 hour 5 minutes; the minutes are padded to two
        // digits, giving "1.05" rather than "1.5".
        assertEquals("1.05 " + RuntimeEnvironment.getApplication().getString(R.string.hours_small),
                AppService.getTimeForListView(65 * 60 * 1000, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void builtRouteIsKeptInHistoryAndRebuiltFromIt() throws Exception {
        openRoutes();
        buildRoute();
        // Tapping the stored entry must build the route again, shown by the instruction list
        // filling once more.
        reopenWithHistory().performClick();
        Screens.waitUntil(main.getWindow().getDecorView(), () -> instructions().getAdapter() != null && instructions().getAdapter().getCount() > 0);
    }

    @Test
    public void historyEntrySwipedAwayIsDeleted() throws Exception {
        openRoutes();
        buildRoute();
        // The row count is taken before the swipe so the deletion can be checked as exactly one
        // fewer row.
        int rows = historyRows();
        View entry = reopenWithHistory();
        int shown = history().getChildCount();

        // getTop is relative to the RecyclerView, the same frame as the events sent to it, so y is
        // the vertical middle of the entry.
        float y = entry.getTop() + entry.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down at x 10, a move 50 ms later and an up at 100 ms, both 70% of the entry's width to
        // the right. For a 1000 px entry the finger goes from 10 to 710, which is a rightward
        // swipe.
        history().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        history().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10 + entry.getWidth() * 0.7f, y, 0));
        history().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 10 + entry.getWidth() * 0.7f, y, 0));

        // The swipe must remove the entry both from the screen and from the "routes" table.
        assertEquals(shown - 1, history().getChildCount());
        assertEquals(rows - 1, historyRows());
    }

    @Test
    public void signedInUsersSavedRoutesAreListed() throws Exception {
        StandInServer.start();
        // Signs in with a token loaded through Token.web(), after the server has been started.
        User.signIn(Token.web().load("olena-token").toDomain());
        RouteInfo saved = new RouteInfo();
        saved.setName("Home, work");
        saved.setVehicle("car");
        saved.setWeighting("roadrating");
        saved.addPoint(new RouteInfo.Point("Franka Street, Ivano-Frankivsk", new Coordinate(FROM.longitude, FROM.latitude)));
        saved.addPoint(new RouteInfo.Point("Hnatiuka Street, Ivano-Frankivsk", new Coordinate(TO.longitude, TO.latitude)));
        // Status 200 means the saved route was accepted, so the list below has at least one entry
        // to show.
        assertEquals(200, RouteInfo.web().save(saved).getStatusCode());

        openRoutes();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Tab 2 is the one whose list is tab_routes_recycleview; the list only becomes visible
        // once it is shown.
        RecyclerView myRoutes = (RecyclerView) main.findViewById(R.id.tab_routes_recycleview);
        Screens.waitUntil(main.getWindow().getDecorView(), () -> myRoutes.getVisibility() == View.VISIBLE);
        assertTrue(myRoutes.getChildCount() >= 1);
        // Deletes every saved route of this user so that saved routes do not pile up across runs.
        for (RouteInfo route : RouteInfo.web().load().toDomain())
            RouteInfo.web().delete(route);
    }
}
