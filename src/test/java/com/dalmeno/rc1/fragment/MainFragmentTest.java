/*
 * Works the main screen's map against the server that StandInServer starts. Taps on the tile layer
 * select and unselect roads, and the rate button rates every selected road at once. A refused
 * rating shows a toast, and a long press opens the road info popup. Road.web() lookups at zoom 18
 * read the server back to check that a rating reached it. Each test opens a fresh main screen and
 * sets the map to zoom 18 first.
 */
package com.dalmeno.rc1.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Road;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.rc1.utils.SetRoadRateAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    // streets of the stand-in server's extract
    private static final LatLong CHORNOVOLA = new LatLong(48.9127 + 2.5 * 0.00135, 24.7521);
    /**
     * 48.9127 - 0.5 × 0.00135 = 48.912025; TYCHYNY shares this longitude, since 24.7511 + 1.5 ×
     * 0.002 = 24.7541, and lies at 48.91337.
     */
    private static final LatLong HRUSHEVSKOHO = new LatLong(48.9127 - 0.5 * 0.00135, 24.7541);
    private static final LatLong TYCHYNY = new LatLong(48.9127 + 0.00067, 24.7511 + 1.5 * 0.002);

    private MainActivity_ activity;
    private MainFragment fragment;
    private MapView mapView;

    @Before
    public void openMap() throws Exception {
        activity = Screens.openMain();
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        mapView = (MapView) activity.findViewById(R.id.mapview);
        mapView.getModel().mapViewPosition.setZoomLevel((byte) 18);
    }

    private Layer tiles() {
        // Layer 0 receives the taps and long presses.
        return mapView.getLayerManager().getLayers().get(0);
    }

    /**
     * Child 0 of the holder opens the rating popup, and child 1 shows how many roads are selected.
     */
    private ViewGroup rateButton() {
        return (ViewGroup) activity.findViewById(R.id.main_activity_circle_rate_button_holder);
    }

    private void tap(LatLong position, int expectedCount) throws Exception {
        tiles().onTap(position, null, null);
        // Waits until the count reads expectedCount, so a tap that fails to change the selection
        // fails the test on the wait's timeout.
        Screens.waitUntil(activity.getWindow().getDecorView(),
                () -> String.valueOf(expectedCount).equals(((TextView) rateButton().getChildAt(1)).getText().toString()));
    }

    @Test
    public void tappedRoadsAreSelectedAndRatedTogether() throws Exception {
        tap(CHORNOVOLA, 1);
        tap(HRUSHEVSKOHO, 2);
        assertEquals(View.VISIBLE, rateButton().getVisibility());
        // Four layers with two roads selected, against two once the only selected road is tapped
        // again.
        assertEquals(4, mapView.getLayerManager().getLayers().size());
        // Read from the server before rating, so the check below shows exactly one new assessment.
        int before = Road.web().searchByLngLat(CHORNOVOLA.longitude, CHORNOVOLA.latitude, 18).toDomain().getAssessmentsNumber();

        rateButton().getChildAt(0).performClick();
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Picks four stars, then OK; the sharing layout appearing marks the end of the rating.
        popup.findViewById(R.id.popup_rate_star4_btn).performClick();
        popup.findViewById(R.id.popup_rate_ok_btn).performClick();
        Screens.waitUntil(activity.getWindow().getDecorView(),
                () -> activity.findViewById(R.id.activity_main_sharing_layout).getVisibility() == View.VISIBLE);

        Road rated = Road.web().searchByLngLat(CHORNOVOLA.longitude, CHORNOVOLA.latitude, 18).toDomain();
        assertEquals(before + 1, rated.getAssessmentsNumber());
        assertEquals(4, rated.getRating());
        // Both selected roads got the rating, and the selection was cleared.
        assertEquals(4, Road.web().searchByLngLat(HRUSHEVSKOHO.longitude, HRUSHEVSKOHO.latitude, 18).toDomain().getRating());
        assertEquals(View.GONE, rateButton().getVisibility());
    }

    @Test
    public void tappingASelectedRoadAgainUnselectsIt() throws Exception {
        tap(CHORNOVOLA, 1);
        tap(CHORNOVOLA, 0);
        assertEquals(View.GONE, rateButton().getVisibility());
        assertEquals(2, mapView.getLayerManager().getLayers().size());
    }

    @Test
    public void ratingTheServerRefusesShowsTheError() throws Exception {
        Road unknown = new Road();
        // The server refuses this token, so the task's failure path shows error_road_rate_message
        // as a toast.
        unknown.setToken("road-0");
        new SetRoadRateAsyncTask(activity, fragment, 4).execute(unknown);
        Screens.waitUntil(activity.getWindow().getDecorView(), () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_road_rate_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsTheRoadsInfo() throws Exception {
        // The popup's road name and its "All ratings: " line are checked only once the popup
        // layout exists.
        tiles().onLongPress(TYCHYNY, null, null);
        Screens.waitUntil(activity.getWindow().getDecorView(), () -> activity.findViewById(R.id.popup_road_info_layout) != null);
        assertEquals("Tychyny Street", ((TextView) activity.findViewById(R.id.popup_road_info_roadname_tv)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.popup_road_info_all_rates_tv)).getText().toString().startsWith("All ratings: "));
    }
}
