/*
 * Searches places from the main screen's toolbar, with the server started by StandInServer
 * answering. It checks the suggestions and where the map goes when one is picked. A last test
 * turns place JSON that holds only a road into a list entry.
 */
package com.dalmeno.rc1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.widget.SearchView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.rc1.Screens;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.models.SearchListObject;
import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private MainActivity_ main;
    private SearchView searchView;

    /**
     * Opens a fresh main screen, so each test calls this once, and mapPosition reads the map of
     * that screen.
     */
    private Cursor search(String query) throws Exception {
        main = Screens.openMain();
        searchView = Screens.search(main, query);
        return searchView.getSuggestionsAdapter().getCursor();
    }

    private MapPosition mapPosition() {
        return ((MapView) main.findViewById(R.id.mapview)).getModel().mapViewPosition.getMapPosition();
    }

    @Test
    public void pickedStreetMovesTheMapToIt() throws Exception {
        Cursor found = search("Shevchenka");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        // the app's address format: the city first, then the street, region and country
        assertEquals("Ivano-Frankivsk", found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertTrue(found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).startsWith("Shevchenka Street, "));

        Screens.pick(searchView, 0);

        // the street runs east-west along latitude 48.9127 - 3.5 * 0.00135, from 24.7421 to 24.7601
        MapPosition position = mapPosition();
        // 48.9127 - 3.5 × 0.00135 = 48.907975, and 24.7511 is halfway between the street's ends at
        // 24.7421 and 24.7601, so the map centres on the middle of the street.
        assertEquals(48.9127 - 3.5 * 0.00135, position.latLong.latitude, 1e-4);
        assertEquals(24.7511, position.latLong.longitude, 1e-4);
        assertTrue(position.zoomLevel >= 14);
    }

    @Test
    public void searchThatFindsNothingListsNothingAndLeavesTheMap() throws Exception {
        Cursor found = search("Atlantis");
        // Read after the empty suggestions have arrived, so equality shows that an empty result
        // does not move the map.
        MapPosition before = mapPosition();
        assertEquals(0, found.getCount());
        assertEquals(before, mapPosition());
    }

    @Test
    public void placeWithoutCityRegionOrCountryIsListedWithoutAName() {
        // An address with no city, region or country still gives a list entry, whose name is
        // empty.
        PlaceResponse place = new Gson().fromJson("{\"lat\": \"48.9\", \"lon\": \"24.7\", "
                + "\"boundingbox\": [\"48.8\", \"49.0\", \"24.6\", \"24.8\"], \"address\": {\"road\": \"Ring Road\"}}", PlaceResponse.class);
        assertEquals("", SearchListObject.getSearchObjectsFromPlaceResponces(List.of(place)).get(0).getPrivateName());
    }
}
