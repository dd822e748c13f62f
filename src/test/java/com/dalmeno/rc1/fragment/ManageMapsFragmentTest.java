package com.dalmeno.rc1.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.ToggleButton;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Dalmeno;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.domain.Road;
import com.dalmeno.domain.Route;
import com.dalmeno.domain.RatingInterval;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.HostDownloads;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.rc1.models.DataStatus;
import com.dalmeno.rc1.service.OfflineDataService;
import com.dalmeno.rc1.service.OfflineDataServiceTest;
import com.dalmeno.rc1.utils.DalmenoDirectory;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.standin.StandInServer;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageMapsFragmentTest {
    private static final String CODE = "ua";
    // Lesi Ukrainky Street, the extract's northmost, rated before the server builds its package
    private static final double NORTH_STREET = 48.9127 + 4.5 * 0.00135;

    private MainActivity_ main;

    @Before
    public void signInWithoutOfflineData() throws Exception {
        StandInServer.start();
        User.signIn(Token.web().load("taras-token").toDomain());
        // The street is rated before the server is first asked for its package, so the package
        // carries this rating. The offline route check below depends on it.
        Road north = Road.web().searchByLngLat(24.7511, NORTH_STREET, 18).toDomain();
        Road.web().saveAssessments(5, north);
        // the server builds its package on the first ask, which takes longer than the app waits for an answer
        try (java.io.InputStream list = new java.net.URL("http://" + Dalmeno.getDefaultOfflineDataServerHost() + "/api/data").openStream()) {
            // The whole answer is read, so the package is finished before the app asks for it.
            list.readAllBytes();
        }
        // the data folder and the progress outlive a test: start each without the package
        DalmenoDirectory.getInstance().deleteOfflineData(CODE);
        // The activity must exist before OfflineDataProgress can be reached through it.
        main = Screens.openMain();
        OfflineDataProgress.of(main).setStatus(CODE, DataStatus.NOT_DOWNLOADED);
    }

    @After
    public void signOut() {
        User.signOut();
        // Offline mode is switched back off so a test that turned it on leaves it off.
        Preferences.of(main).setOffline(false);
    }

    /** The statuses the package went through, as the app saved them one after another. */
    private static List<DataStatus> statuses() throws Exception {
        List<DataStatus> statuses = new ArrayList<>();
        // Item 10 onward is the JSON after the 10-character "saving -> " prefix. Only saves that
        // mention CODE count, kept in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OfflineDataProgress"))
            if (item.msg.startsWith("saving -> ") && new JSONObject(item.msg.substring(10)).has(CODE))
                statuses.add(DataStatus.valueOf(new JSONObject(item.msg.substring(10)).getString(CODE)));
        return statuses;
    }

    /** Opens the offline maps screen from the drawer and waits for the country's row. */
    private static View country(MainActivity_ screen) throws Exception {
        screen.findViewById(R.id.left_menu_settings_button).performClick();
        screen.findViewById(R.id.settings_fragment_manage_maps_layout).performClick();
        RecyclerView countries = (RecyclerView) screen.findViewById(R.id.fragment_managemap_recycler_view);
        // The row is taken only once it is laid out and the available list is filled, so
        // getChildAt(0) is not null.
        Screens.waitUntil(screen.getWindow().getDecorView(), () -> countries.getChildCount() > 0 && !OfflineData.getAvailable().isEmpty());
        return countries.getChildAt(0);
    }

    /** Asks for the country's package on the offline maps screen; the download service fetches it; the app checks it. */
    private void download(java.util.function.UnaryOperator<byte[]> transfer) throws Exception {
        country(main).findViewById(R.id.country_listview_item_layout).performClick();
        // The status turns to DOWNLOADING on the click itself, before any byte is transferred.
        assertEquals(DataStatus.DOWNLOADING, OfflineDataProgress.of(main).getDataStatus(CODE));

        // Every pending download is finished with its bytes passed through transfer. This lets a
        // test alter the package in transit.
        HostDownloads.completeAll(main, transfer);
        Intent check = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(OfflineDataService.ACTION_CHECK_PACKAGES, check.getAction());
        // Finishing the download must start the check service with ACTION_CHECK_PACKAGES. That
        // service is run here until it stops itself.
        OfflineDataServiceTest.runUntilStopped(Robolectric.buildService(OfflineDataService.class, check).create().get(), check);
    }

    @Test
    public void downloadedPackageIsVerifiedUnpackedAndUsableOffline() throws Exception {
        download(bytes -> bytes);
        // Only membership is checked, not the order of these two statuses.
        assertTrue(statuses().containsAll(List.of(DataStatus.VERIFYING_PACKAGE, DataStatus.UNPACKING)));
        assertEquals(DataStatus.AVAILABLE, OfflineDataProgress.of(main).getDataStatus(CODE));
        assertTrue(new File(DalmenoDirectory.getInstance().getOfflineDataDirectory(CODE), "map").isFile());

        // offline: routes come from the package's graph, rated from its ratings
        Preferences.of(main).setOffline(true);
        OfflineDataProgress.of(main).setActiveCode(CODE);
        assertEquals(CODE, OfflineDataProgress.of(main).getActiveCode());
        // The route runs due east along NORTH_STREET, 0.014 degrees of longitude from 24.7441 to
        // 24.7581.
        Route route = new com.dalmeno.gh.web.dao.RouteWdao(new Route()).load(Locale.US.toString(), true, false, 0, "car", "fastest", -1, 0,
                new Coordinate(24.7441, NORTH_STREET), new Coordinate(24.7581, NORTH_STREET)).toDomain().get(0);
        // 0.014 degrees is 7 × 0.002. At 111195 m per degree and cos(48.9188°) ≈ 0.657, that gives
        // about 1023 m, checked to within 5 m.
        assertEquals(7 * 0.002 * 111195 * Math.cos(Math.toRadians(NORTH_STREET)), route.getDistance(), 5);
        boolean rated = false;
        for (RatingInterval interval : route.getRatingIntervals())
            rated |= interval.getRating() == 5;
        assertTrue(rated);

        // and the map is drawn from its map file
        MainActivity_ offline = Screens.openMain();
        MapView map = (MapView) offline.findViewById(R.id.mapview);
        // A TileRendererLayer at index 0 means tiles are rendered from the local map file.
        assertTrue(map.getLayerManager().getLayers().get(0) instanceof TileRendererLayer);

        // and places come from its POI file; a picked one is shown on the map
        SearchView search = Screens.search(offline, "Pasichna");
        Cursor found = search.getSuggestionsAdapter().getCursor();
        // Exactly one suggestion must match.
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertTrue(found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).startsWith("Pasichna"));
        Screens.pick(search, 0);
        // the suburb's node in the extract
        assertEquals(48.91773, map.getModel().mapViewPosition.getCenter().latitude, 1e-5);
        assertEquals(24.75850, map.getModel().mapViewPosition.getCenter().longitude, 1e-5);

        // deleting the last country's data turns offline mode off, in the drawer too
        ToggleButton offlineSwitch = (ToggleButton) offline.findViewById(R.id.left_menu_offline_layout_toggleBtn);
        assertTrue(offlineSwitch.isChecked());
        country(offline).findViewById(R.id.country_listview_item_layout_delete_btn).performClick();
        Screens.waitUntil(offline.getWindow().getDecorView(), () -> !Preferences.of(offline).isOffline()
                && !((ToggleButton) offline.findViewById(R.id.left_menu_offline_layout_toggleBtn)).isChecked());
    }

    @Test
    public void corruptedPackageIsThrownAway() throws Exception {
        download(bytes -> {
            // Flipping the lowest bit of the middle byte keeps the size but changes the content.
            bytes[bytes.length / 2] ^= 1;
            return bytes;
        });
        assertTrue(statuses().contains(DataStatus.VERIFYING_PACKAGE));
        assertEquals(DataStatus.NOT_DOWNLOADED, OfflineDataProgress.of(main).getDataStatus(CODE));
        // Neither the partial download nor the unpacked data may be left behind.
        assertFalse(new File(DalmenoDirectory.getInstance().getPath(), CODE + ".zip.part").exists());
        assertFalse(DalmenoDirectory.getInstance().isAvailableOfflineDataExists(CODE));
    }
}
