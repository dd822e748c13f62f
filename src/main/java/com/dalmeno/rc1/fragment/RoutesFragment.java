/*
 * Runs a route planner screen on a Mapsforge map. The user picks start, destination and waypoints
 * by long-pressing the map, from the current location, or from stored history and server routes,
 * and the fragment requests a route for those points and shows it. The list points is the shared
 * state: newPoint, drag-and-drop and the history builders change it, then updatePoints turns its
 * coordinates into markers and starts a GetRouteAssyncTask whose result arrives in
 * getRouteHandling. Map layers keep a fixed order, with the base tile layer at index 0 and the
 * route line at index 2, and both modeChanged and setRouteLayer rely on it. Switching between
 * online and offline mode swaps the base layer between downloaded tiles and tiles rendered from a
 * local map file.
 */
package com.dalmeno.rc1.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Geocode;
import com.dalmeno.domain.Instruction;
import com.dalmeno.domain.Route;
import com.dalmeno.domain.RouteInfo;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.activity.NavigatorActivity;
import com.dalmeno.rc1.adapter.AddressRecycleViewAdapter;
import com.dalmeno.rc1.adapter.RouteHistoryRecycleViewAdapter;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.error.NetworkError;
import com.dalmeno.rc1.bean.NominatimBeanPresenter;
import com.dalmeno.rc1.bean.NominatimBeanPresenter_;
import com.dalmeno.rc1.bean.OnResultNominatim;
import com.dalmeno.rc1.db.DBAdapter;
import com.dalmeno.rc1.interfaces.BackPressListener;
import com.dalmeno.rc1.interfaces.DrawerListener;
import com.dalmeno.rc1.interfaces.GetAddressForRouteHandling;
import com.dalmeno.rc1.interfaces.GetReverseGeoCodeHandling;
import com.dalmeno.rc1.interfaces.GetRouteHandling;
import com.dalmeno.rc1.interfaces.InternalLocationListener;
import com.dalmeno.rc1.interfaces.Offlinable;
import com.dalmeno.rc1.mapsforge.MapViewFragmentTemplate;
import com.dalmeno.rc1.models.NavigatorListAdapter;
import com.dalmeno.rc1.models.NavigatorListObject;
import com.dalmeno.rc1.models.RouteHistoryListViwObject;
import com.dalmeno.rc1.models.RouteHistoryObject;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.models.ToolbarOptionsClickListener;
import com.dalmeno.rc1.recycleviewhelper.SimpleItemTouchHelperCallback;
import com.dalmeno.rc1.service.NavigationService;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GetAllRoutesFromDBAsyncTask;
import com.dalmeno.rc1.utils.GetRouteAssyncTask;
import com.dalmeno.rc1.utils.DalmenoMapnik;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.SaveRouteAsyncTask;
import com.dalmeno.rc1.utils.Searchable;
import com.dalmeno.rc1.utils.location.LocationHelper;
import com.dalmeno.rc1.utils.location.LocationHelperNative;
import com.dalmeno.rc1.utils.location.LocationServiceAvailabilityListener;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.util.MapPositionUtil;

/**
 * this is fragment object for MapView of Routes Activity that implements Mapsforge functionality.
 */
public class RoutesFragment extends MapViewFragmentTemplate
        implements OnResultNominatim, GetAddressForRouteHandling,
        Offlinable, GetRouteHandling, GetReverseGeoCodeHandling, ToolbarOptionsClickListener,
        XmlRenderThemeMenuCallback,
        Searchable,
        BackPressListener,
        DrawerListener, InternalLocationListener, LocationServiceAvailabilityListener {

    /**
     * Holds the online download layer that modeChanged creates, so onPause and onResume can pause
     * and resume it together with the fragment. modeChanged destroys and clears these entries
     * before it adds a new one.
     */
    protected List<TileDownloadLayer> downloadLayers = new ArrayList<TileDownloadLayer>();

    // vehicle name.
    private String vehicle;

    // weighting name.
    private String weighting;

    // active route in builder.
    private Route activeRoute;

    // toggles selecting the routing mode.
    private ToggleButton dalmenoTogBtn;
    private ToggleButton carTogBtn;
    private ToggleButton footTogBtn;

    // views used to set time and distance of route after its built in builder.
    private TextView timeOfRouteTV;
    private TextView distanceOfRoutTV;

    // this is a layout that contains all button and MapView fragment.
    private RelativeLayout routeMainLayout;

    // TabHost objects.
    private TabHost tabHost;
    private static final int TOUCH_RADIUS = 16;
    /**
     * These tags tie each tab spec to the checks in the tab-change listener. The tabs are added in
     * the order history, map, server routes, and the other code relies on that order when it calls
     * setCurrentTab(1) and getChildAt(2).
     */
    private static final String HISTORY_TAB_TAG = "tag1";
    private static final String MAP_TAB_TAG = "tag2";
    private static final String ROUTES_TAB_TAG = "tag3";
    private LinearLayout tabHistoryEmptyLayout;

    // list of route instructions.
    private ListView navigatorListView;

    // empty-state layout of the routes tab.
    private LinearLayout tabRoutesEmptyLayout;

    // RecycleViews objects with it Adapter and functionality view imitation of TableView with swiping.
    private RecyclerView addressRecycleView;
    private RecyclerView historyRecycleView;
    private RecyclerView myRoutesRecycleView;
    private RouteHistoryRecycleViewAdapter routeHistoryRecycleViewAdapter;
    /**
     * Backing list shared by the history list and the server-route list. Each tab callback
     * replaces it with a newly built list before handing it to the adapter.
     */
    private List<RouteHistoryListViwObject> listForHistoryListView = new ArrayList<RouteHistoryListViwObject>(0);

    // popup types for results reaction in callbacks of AsyncTask.
    private static final int TO_HERE_BUTTON = 100;
    /**
     * Distinct codes for the popup buttons. PopupClickListener passes them to newPoint, which
     * compares them to decide which slot of points to fill.
     */
    private static final int FROM_HERE_BUTTON = 101;
    private static final int THROUGH_BUTTON = 103;

    // route points: the first is the start, the last is the destination, the rest are waypoints.
    private List<SearchListObject> points = new ArrayList<SearchListObject>() {{
        // The two initial entries act as the start and destination slots, so newPoint can replace
        // index 0 and the last index before any point has been chosen.
        add(new SearchListObject());
        add(new SearchListObject());
    }};

    // adapter for the list of route instructions.
    private NavigatorListAdapter navigatorListAdapter;

    // filler for list of route instructions
    private List<NavigatorListObject> listForNavigatorListView = new ArrayList<>();

    // this is custom adapter for AddressRecycleView with it custom objects.
    private AddressRecycleViewAdapter addressRecycleViewAdapter;

    // those are drag-n-drop functionality objects for RecycleViews.
    private SimpleItemTouchHelperCallback callback;
    private SimpleItemTouchHelperCallback routeHistoryRecycleViewCallback;
    private ItemTouchHelper mItemTouchHelper;
    private ItemTouchHelper routeRecycleViewItemTouchHelper;

    // those are button to start navigation and
    // to save route for a signed-in user.
    private ImageButton startNavigatorBtn;
    private ImageButton saveRouteBtn;

    // progress dialog for long running requests and queries.
    private ProgressDialog waitProgressDialog;

    // helper to get location of user and it current status and coordinate.
    private LocationHelper locationHelper;

    // markers of the route points shown on the map.
    private List<Marker> routeMarkers;

    // line of the built route.
    private Polyline path;

    // boolean for route to add record into history tab stories or this is route that we
    // choose from history tab. true -not add, false - add.
    private boolean isSavedRoute = false;

    /**
     * Sets a route point at the given position, depending on the pressed popup button.
     */
    private void newPoint(int listenerId, final LatLong latLong) {
        // Closes the point popup first, because the user has already made a choice in it.
        destroyFromHerePopup();
        SearchListObject newPoint = new SearchListObject();
        // Names the point by its coordinates until reverse geocoding supplies an address.
        // Locale.ENGLISH keeps the decimal separator a dot on every device, so a latitude of
        // 50.123456 becomes "50.1235".
        newPoint.setPrivateName(String.format(Locale.ENGLISH, "%.4f", latLong.latitude) + ", " + String.format(Locale.ENGLISH, "%.4f",
                latLong.longitude));
        // JTS coordinates take x as longitude and y as latitude. Every later conversion back to
        // LatLong in this class reverses that order.
        newPoint.setCoordinate(new Coordinate(latLong.longitude, latLong.latitude));
        // A start point replaces index 0, and is appended instead when the list is empty.
        if (listenerId == FROM_HERE_BUTTON) {
            if (points.size() > 0) {
                points.set(0, newPoint);
            } else {
                points.add(newPoint);
            }
        } else if (listenerId == TO_HERE_BUTTON) {
            // A destination replaces the last entry only when there are at least two entries. With
            // a single entry, which is the start, the destination is appended after it.
            if (points.size() > 1) {
                points.set(points.size() - 1, newPoint);
            } else {
                points.add(newPoint);
            }
        } else if (listenerId == THROUGH_BUTTON) {
            // A waypoint is inserted just before the destination, so [A, B] with through point C
            // becomes [A, C, B]. With fewer than two entries the waypoint is dropped.
            if (points.size() >= 2) {
                points.add(points.size() - 1, newPoint);
            }
        }
        // Rebuilds the markers and the route from the changed list, then redraws the address rows.
        updatePoints();
        addressRecycleViewAdapter.notifyDataSetChanged();
        NominatimBeanPresenter reverseGeoBean = NominatimBeanPresenter_.getInstance_(getActivity());
        reverseGeoBean.setOnResultNominatim(this);
        // Reverse geocoding runs only when the device is online. Its result comes back in
        // onSuccessReverse, which renames this same newPoint object in place; when offline, the
        // point keeps its coordinate name.
        if (AppService.isOnline(getActivity(), getActivity(), false)) {
            reverseGeoBean.reverse(newPoint,
                    String.valueOf(latLong.latitude),
                    String.valueOf(latLong.longitude));
        }
    }

    @Override
    protected XmlRenderTheme getRenderTheme() {
        try {
            // Loads the render theme from the app assets and registers this fragment as the theme
            // menu callback, so getCategories decides which categories are drawn. On any failure
            // the error is logged and null is returned.
            return new AssetsRenderTheme(getActivity().getAssets(), "", "renderthemes/roadrating.xml", this);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    @Override
    protected MapPosition getInitialPosition() {
        // Uses a fixed start view at zoom 5, unless offline mode is on and an offline region code
        // is active; in that case the base class supplies the position.
        return !Preferences.of(getActivity()).isOffline() || OfflineDataProgress.of(getActivity()).getActiveCode() == null ?
                new MapPosition(new LatLong(48.912671020816695, 24.751081466674805), (byte) 5)
                : super.getInitialPosition();
    }

    @Override
    protected void createLayers() {
        // Adds the base tile layer at index 0 first. That way the two empty layers added next land
        // at indexes 1 and 2, and setRouteLayer later swaps the route line in and out at index 2.
        modeChanged(Preferences.of(getActivity()).isOffline());

        // The zoom bounds of both the view position and the zoom controls come from the same tile
        // source, so gestures and buttons stop at the same levels.
        mapView.setBuiltInZoomControls(false);
        mapView.getModel().mapViewPosition.setZoomLevelMin(DalmenoMapnik.BOTH.getZoomLevelMin());
        mapView.getModel().mapViewPosition.setZoomLevelMax(DalmenoMapnik.BOTH.getZoomLevelMax());
        mapView.getMapZoomControls().setZoomLevelMin(DalmenoMapnik.BOTH.getZoomLevelMin());
        mapView.getMapZoomControls().setZoomLevelMax(DalmenoMapnik.BOTH.getZoomLevelMax());

        // Empty placeholder layers reserve positions in the layer list and draw nothing.
        Layer selectedLocationLayer = new Layer() {
            @Override
            public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
            }
        };
        mapView.getLayerManager().getLayers().add(selectedLocationLayer);
        selectedLocationLayer = new Layer() {
            @Override
            public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
            }
        };
        mapView.getLayerManager().getLayers().add(selectedLocationLayer);

        final DalmenoApplication application = ((DalmenoApplication) getActivity().getApplication());
        // Every map move stores the current position and the visible bounding box in the
        // application object. createControls and modeChanged read this position back to restore
        // the view.
        mapView.getModel().mapViewPosition.addObserver(new Observer() {
            @Override
            public void onChange() {
                application.setMapPosition(mapView.getModel().mapViewPosition.getMapPosition());
                BoundingBox boundingBox = MapPositionUtil.getBoundingBox(application.getMapPosition(), mapView.getDimension(),
                        mapView.getModel().displayModel.getTileSize());
                application.setBoundingBox(boundingBox);
            }
        });
    }

    @Override
    protected void createTileCaches() {
        // Cache 0 serves online tiles and is created as persistent. Cache 1, added by
        // changeSecondTileCache, serves tiles rendered from offline data.
        tileCaches.add(AndroidUtil.createTileCache(getActivity(), "online",
                mapView.getModel().displayModel.getTileSize(),
                getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor(),
                true));
        changeSecondTileCache();
    }

    private void changeSecondTileCache() {
        // Nothing changes when no offline region is active, so in that case cache 1 may not exist.
        String activeCode = OfflineDataProgress.of(getActivity()).getActiveCode();
        if (activeCode != null) {
            // The cache name includes the region code, so each region keeps its rendered tiles
            // separate.
            TileCache secondTileCache = AndroidUtil.createTileCache(getActivity(), "offline-" + activeCode,
                    mapView.getModel().displayModel.getTileSize(),
                    getScreenRatio(), mapView.getModel().frameBufferModel.getOverdrawFactor());
            // Appends the cache when only the online one exists, and otherwise replaces slot 1.
            // This keeps the online cache at index 0 and limits the list to two caches.
            if (tileCaches.size() == 1)
                tileCaches.add(secondTileCache);
            else
                tileCaches.set(1, secondTileCache);
        }
    }

    @Override
    public void onPause() {
        // Download layers are paused before the base class pauses, so they stop fetching tiles
        // while the map is paused.
        for (TileDownloadLayer tileDownloadLayer : downloadLayers)
            tileDownloadLayer.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The menu offers "map" instead of "instructions" when the instruction list is showing,
        // which matches the switch that onOptionClick would perform.
        super.onResume();
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                R.string.menu_option_search,
                navigatorListView.getVisibility() == View.VISIBLE ? R.string.menu_option_map : R.string.menu_option_instructions,
                R.string.menu_option_statistic
        });
        ((ToolbarListener) getActivity()).changeTitle(R.string.actionbar_navigator_route);
        ((ToolbarListener) getActivity()).setCurrentFragment(this);
        // Download layers resume only after the base class has resumed the map view.
        for (TileDownloadLayer tileDownloadLayer : downloadLayers)
            tileDownloadLayer.onResume();
    }

    /**
     * Looks views up inside this fragment's own layout, as returned by getLayout.
     */
    private View findViewById(int id) {
        return getLayout().findViewById(id);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_routes;
    }

    @Override
    protected int getMapViewId() {
        return R.id.mapview;
    }

    @Override
    protected void createControls() {
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                R.string.menu_option_search,
                R.string.menu_option_instructions,
                R.string.menu_option_statistic
        });
        ((ToolbarListener) getActivity()).changeTitle(R.string.actionbar_navigator_route);

        // The default routing mode matches the Dalmeno toggle: the car vehicle with roadrating
        // weighting.
        vehicle = "car";
        weighting = "roadrating";

        // instructions
        navigatorListView = (ListView) findViewById(R.id.navigator_activity_routes_navigator_listview);
        // Tapping an instruction switches back to the map, fits the view to that instruction's
        // geometry, and shows the instruction text at its first coordinate.
        navigatorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                NavigatorListObject navigatorListObject = (NavigatorListObject) adapterView.getItemAtPosition(i);
                Coordinate point = navigatorListObject.getInstruction().getGeometry().getCoordinateN(0);

                Instruction instruction = navigatorListObject.getInstruction();

                Envelope envelope = navigatorListObject.getInstruction().getGeometry().getEnvelopeInternal();

                navigatorListView.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                        R.string.menu_option_search,
                        R.string.menu_option_instructions,
                        R.string.menu_option_statistic
                });

                // Converts the JTS envelope, where Y is latitude and X is longitude, into a
                // Mapsforge box ordered min latitude, min longitude, max latitude, max longitude.
                BoundingBox boundingBox = new BoundingBox(envelope.getMinY(), envelope.getMinX(), envelope.getMaxY(), envelope.getMaxX());

                byte zoomLevel = LatLongUtils.zoomForBounds(mapView.getDimension(),
                        boundingBox,
                        mapView.getModel().displayModel.getTileSize());
                // A negative zoom level from zoomForBounds is replaced by 22.
                if (zoomLevel < 0) {
                    zoomLevel = 22;
                }
                // Sets the center and zoom first; animateTo then moves to the instruction's first
                // coordinate at that zoom.
                mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), zoomLevel));

                mapView.getModel().mapViewPosition.animateTo(new LatLong(point.y, point.x));

                showInstructionInfoWindow(instruction.getText(), new LatLong(point.y, point.x));
            }
        });

        // Here we initialize objects for tabs.
        waitProgressDialog = new ProgressDialog(getActivity());
        // The dialog cannot be cancelled, so the user cannot dismiss it while a route or list is
        // loading. Each result callback dismisses it.
        waitProgressDialog.setCancelable(false);
        waitProgressDialog.setCanceledOnTouchOutside(false);
        // The recycler views and the empty-state layouts are set up before initTabHost, because
        // initTabHost starts a history load at once and its result fills them.
        initHistoryRecycleViews();
        tabHistoryEmptyLayout = (LinearLayout) findViewById(R.id.tab_history_empty_layout);
        tabRoutesEmptyLayout = (LinearLayout) findViewById(R.id.tab_routes_empty_layout);
        initAddressRecycleView();
        initTabHost();

        // layout with the route controls.
        routeMainLayout = (RelativeLayout) findViewById(R.id.routes_main_layout);

        // routing mode toggles.
        dalmenoTogBtn = (ToggleButton) findViewById(R.id.navigator_activity_dalmeno_toogle_btn);
        carTogBtn = (ToggleButton) findViewById(R.id.navigator_activity_car_toogle_btn);
        footTogBtn = (ToggleButton) findViewById(R.id.navigator_activity_footmode_toogle_btn);
        // All three toggles share toggleListener, which tells them apart by view id.
        dalmenoTogBtn.setOnClickListener(toggleListener);
        carTogBtn.setOnClickListener(toggleListener);
        footTogBtn.setOnClickListener(toggleListener);

        // those objects are responsible for time and distance values of the route.
        timeOfRouteTV = (TextView) findViewById(R.id.navigator_act_time_textview);
        distanceOfRoutTV = (TextView) findViewById(R.id.navigator_act_distance_textview);

        // start navigation and save route buttons.
        startNavigatorBtn = (ImageButton) findViewById(R.id.route_activity_circle_start_route_button);
        // The start and save buttons stay hidden until getRouteHandling receives a usable route.
        startNavigatorBtn.setVisibility(View.GONE);
        startNavigatorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The route is passed to the navigation service as an intent extra.
                // savePointsEntry stores the endpoint names in the application object before the
                // navigator screen opens, and finishing the activity removes this screen from the
                // back stack.
                getActivity().startService(new Intent(getActivity(), NavigationService.class)
                        .setAction(NavigationService.ACTION_START)
                        .putExtra("route", activeRoute));
                Intent intent = new Intent(getActivity(), NavigatorActivity.class);
                savePointsEntry();
                startActivity(intent);
                getActivity().finish();
            }
        });
        saveRouteBtn = (ImageButton) findViewById(R.id.route_activity_circle_save_route_button);
        saveRouteBtn.setVisibility(View.GONE);
        saveRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a signed-in user and a connection. The task reports back through
                // saveRouteHandling.
                if (User.isSignedIn()) {
                    if (AppService.isOnline(getActivity(), getActivity()))
                        new SaveRouteAsyncTask(points, RoutesFragment.this, activeRoute).execute();
                }
            }
        });

        Location currentLocation = ((DalmenoApplication) getActivity().getApplication()).getCurrentLastLocation();
        MapPosition mapPosition = ((DalmenoApplication) getActivity().getApplication()).getMapPosition();
        // Restores the last stored map position when isInMap accepts it. Otherwise it centers on
        // the last known location at zoom 14, and it keeps the initial position when neither is
        // available.
        if (mapPosition != null && isInMap(mapPosition.latLong)) {
            mapView.setCenter(mapPosition.latLong);
            mapView.setZoomLevel(mapPosition.zoomLevel);
        } else if (currentLocation != null) {
            LatLong latLong = new LatLong(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (isInMap(latLong)) {
                mapView.setCenter(latLong);
                mapView.setZoomLevel((byte) 14);
            }
        }
    }

    private void showProgressDialog(String msg) {
        waitProgressDialog.setMessage(msg);
        waitProgressDialog.show();
    }

    /**
     * Adds the popup as a child of the map, anchored at the given position by its bottom center,
     * so it stays over that point while the map moves.
     */
    private void showInstructionInfoWindow(String text, LatLong latLong) {
        View popup = LayoutInflater.from(getContext()).inflate(R.layout.popup_instruction_layout, mapView, false);
        ((TextView) popup.findViewById(R.id.popup_instruction_textview)).setText(text);
        mapView.addView(popup, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, latLong, MapView.LayoutParams.Alignment.BOTTOM_CENTER));
    }

    public boolean destroyInstructionInfoPopup() {
        boolean result = false;
        // After a child is removed the index steps back, because the later children shift down by
        // one and would otherwise be skipped. Returns true if at least one instruction popup was
        // removed.
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getId() == R.id.popup_instruction_main_layout) {
                mapView.removeViewAt(i);
                i--;
                result = true;
            }
        }
        return result;
    }

    /**
     * Stores the names of the first and last entries of points, the start and destination, in the
     * application object for the navigation screen. points must hold at least one entry.
     */
    private void savePointsEntry() {
        ((DalmenoApplication) getActivity().getApplication()).setServiceLayoutFromTopTVText(points.get(0).getPrivateName());
        ((DalmenoApplication) getActivity().getApplication()).setServiceLayoutFromBottomTVText(points.get(0).getSecondaryName());
        ((DalmenoApplication) getActivity().getApplication()).setServiceLayoutToTopTVText(points.get(points.size() - 1).getPrivateName());
        ((DalmenoApplication) getActivity().getApplication()).setServiceLayoutToBottomTVText(points.get(points.size() - 1).getSecondaryName());
    }

    @Override
    public void onDestroyView() {
        // Removes the popups before the base class tears the view down.
        clearPopupWindows();
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false after closing a point popup or, if none was open, an instruction popup, so
        // each back press closes one popup. Returns true only when neither kind was open.
        if (destroyFromHerePopup())
            return false;
        else if (destroyInstructionInfoPopup())
            return false;
        return true;
    }

    private void clearPopupWindows() {
        destroyFromHerePopup();
        destroyInstructionInfoPopup();
    }

    /**
     * Shows the long-press popup with "to here" and "from here" buttons. The "through" button is
     * added only once at least two route points have coordinates, as counted by getCoordinateList.
     */
    private void showFromHerePopup(LatLong latLong) {
        View popup = LayoutInflater.from(getContext()).inflate(R.layout.popup_from_hear_layout, mapView, false);
        Button toHear = (Button) popup.findViewById(R.id.to_hear_button);
        Button fromHear = (Button) popup.findViewById(R.id.from_hear_button);
        if (getCoordinateList().size() >= 2) {
            Button through = (Button) popup.findViewById(R.id.through_button);
            through.setVisibility(View.VISIBLE);
            through.setEnabled(true);
            // Each button gets its own listener, which carries the button code and the tapped
            // position to newPoint.
            PopupClickListener throughClickListener = new PopupClickListener(THROUGH_BUTTON, latLong);
            through.setOnClickListener(throughClickListener);
        }

        PopupClickListener toClickListener = new PopupClickListener(TO_HERE_BUTTON, latLong);
        PopupClickListener fromClickListener = new PopupClickListener(FROM_HERE_BUTTON, latLong);
        toHear.setOnClickListener(toClickListener);
        fromHear.setOnClickListener(fromClickListener);
        mapView.addView(popup, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, latLong, MapView.LayoutParams.Alignment.BOTTOM_CENTER));
    }

    public boolean destroyFromHerePopup() {
        boolean result = false;
        // Uses the same step-back removal as destroyInstructionInfoPopup, matching children by the
        // point popup's root id.
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getId() == R.id.popup_from_here_layout_main_layout) {
                mapView.removeViewAt(i);
                i--;
                result = true;
            }
        }
        return result;
    }

    /**
     * Initializes tabHost to place custom RecycleView's on tabContent.
     */
    private void initTabHost() {
        // this is TabWidget of TabHost whis contains tabs and it content.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab when the TabHost is looked up by id rather than hosted by a
        // TabActivity.
        tabHost.setup();

        // first tab, contains history of routes.
        TabHost.TabSpec spec = tabHost.newTabSpec(HISTORY_TAB_TAG);
        spec.setContent(R.id.tab1);
        spec.setIndicator(getResources().getString(R.string.tab_history));
        tabHost.addTab(spec);

        // second tab, contains mpa and address.
        spec = tabHost.newTabSpec(MAP_TAB_TAG);
        spec.setContent(R.id.tab2);
        spec.setIndicator(getResources().getString(R.string.tab_mpa));
        tabHost.addTab(spec);

        //third tab, contains routes from server.
        spec = tabHost.newTabSpec(ROUTES_TAB_TAG);
        spec.setContent(R.id.tab3);
        spec.setIndicator(getResources().getString(R.string.tab_routes));
        tabHost.addTab(spec);

        // this loop is for styling tabs and it contents.
        TabWidget tabWidget = tabHost.getTabWidget();
        // Gives every tab the shared background selector and centers its title text.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View layout = tabWidget.getChildAt(i);
            layout.setBackgroundResource(R.drawable.tabs_selector_state_list);
            final View title = layout.findViewById(android.R.id.title);
            if (title instanceof TextView) {
                ((TextView) title).setGravity(Gravity.CENTER);
            }
        }

        // History is selected before the listener is attached. The history list itself is loaded
        // by the call at the end of this method.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Any tab switch hides the keyboard and closes the point popup.
                hideKeyboard();
                destroyFromHerePopup();
                if (HISTORY_TAB_TAG.equals(tabId)) {
                    showProgressDialog(getResources().getString(R.string.wait_please));
                    // Get list of History from DB.
                    new GetAllRoutesFromDBAsyncTask(RoutesFragment.this, getActivity()).execute();
                } else if (ROUTES_TAB_TAG.equals(tabId)) {
                    // Server routes load only when there is a connection. When offline, the tab
                    // keeps whatever it showed before.
                    if (AppService.isOnline(getActivity(), getActivity())) {
                        showProgressDialog(getResources().getString(R.string.wait_please));
                        new AsyncTask<Void, Void, List<RouteInfo>>() {
                            @Override
                            protected List<RouteInfo> doInBackground(Void... params) {
                                // Runs on a background thread and fetches the route list from the
                                // web API.
                                return RouteInfo.web().load().toDomain();
                            }

                            @Override
                            protected void onPostExecute(List<RouteInfo> list) {
                                // Turns each server route into a list row. Distance and time use
                                // the same formatting as the local history rows.
                                List<RouteHistoryObject> routeHistoryObjects = new ArrayList<RouteHistoryObject>(list.size());
                                for (RouteInfo routeInfo : list) {
                                    RouteHistoryObject routeHistoryObject = new RouteHistoryObject();
                                    routeHistoryObject.setDistance(AppService.getDistanceForListView(routeInfo.getDistance(), getActivity()));
                                    routeHistoryObject.setTime(AppService.getTimeForListView(routeInfo.getTime(), getActivity()));
                                    routeHistoryObject.setVehicle(routeInfo.getVehicle());
                                    routeHistoryObject.setWeighting(routeInfo.getWeighting());
                                    routeHistoryObject.setId((int) routeInfo.getId());

                                    // Point names are split at the first comma, so "Main St 5,
                                    // Springfield" gives the top text "Main St 5" and the bottom
                                    // text "Springfield".
                                    String point = routeInfo.getPoints().get(0).getName();
                                    routeHistoryObject.setFromTopText(point.substring(0, point.indexOf(',')).trim());
                                    routeHistoryObject.setFromBottomText(point.substring(point.indexOf(',') + 1).trim());
                                    point = routeInfo.getPoints().get(routeInfo.getPoints().size() - 1).getName();
                                    routeHistoryObject.setToTopText(point.substring(0, point.indexOf(',')).trim());
                                    routeHistoryObject.setToBottomText(point.substring(point.indexOf(',') + 1).trim());
                                    routeHistoryObject.setListOfPoints(routeInfo.getPoints());
                                    routeHistoryObjects.add(routeHistoryObject);
                                }
                                // Replaces the shared list. An empty result leaves the empty-state
                                // layout showing.
                                listForHistoryListView = AppService.initListOfRoutesFromServer(routeHistoryObjects);
                                if (listForHistoryListView.size() != 0) {
                                    tabRoutesEmptyLayout.setVisibility(View.GONE);
                                    myRoutesRecycleView.setVisibility(View.VISIBLE);
                                    routeHistoryRecycleViewAdapter.updateAdapter(listForHistoryListView, RouteHistoryRecycleViewAdapter.MY_ROUTES_LIST_MODE);
                                }
                                waitProgressDialog.dismiss();
                            }
                        }.execute();
                    }
                }
            }
        });

        // the routes tab is shown to signed-in users only.
        if (User.isSignedIn()) {
            // The routes tab at index 2 is shown only to signed-in users. INVISIBLE keeps its
            // space in the tab bar.
            tabWidget.getChildAt(2).setVisibility(View.VISIBLE);
        } else {
            tabWidget.getChildAt(2).setVisibility(View.INVISIBLE);
        }
        // Starts the initial history load; the result arrives in handleGetListFromDB.
        new GetAllRoutesFromDBAsyncTask(RoutesFragment.this, getActivity()).execute();
    }

    /**
     * Initialize two RecycleViews in tabContent for tabHistory and tabRoutes
     * and uses one adapter for them.
     */
    private void initHistoryRecycleViews() {
        // RecycleViews initialization and setting its ListView properties.
        historyRecycleView = (RecyclerView) findViewById(R.id.tab_history_listview);
        historyRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyRecycleView.setHasFixedSize(true);
        myRoutesRecycleView = (RecyclerView) findViewById(R.id.tab_routes_recycleview);
        myRoutesRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        myRoutesRecycleView.setHasFixedSize(true);
        // One adapter serves both lists, and the mode passed to updateAdapter tells it which kind
        // of rows the shared list holds.
        routeHistoryRecycleViewAdapter = new RouteHistoryRecycleViewAdapter(getActivity(), this, listForHistoryListView);
        historyRecycleView.setAdapter(routeHistoryRecycleViewAdapter);
        myRoutesRecycleView.setAdapter(routeHistoryRecycleViewAdapter);

        // swipe helpers for both recycleViews from tabHost.
        routeHistoryRecycleViewCallback = new SimpleItemTouchHelperCallback(routeHistoryRecycleViewAdapter);
        routeHistoryRecycleViewCallback.setIsSwipeEnabled(true);
        routeHistoryRecycleViewCallback.setIsLongPressDragEnabled(false);
        routeRecycleViewItemTouchHelper = new ItemTouchHelper(routeHistoryRecycleViewCallback);
        routeRecycleViewItemTouchHelper.attachToRecyclerView(historyRecycleView);
        new ItemTouchHelper(routeHistoryRecycleViewCallback).attachToRecyclerView(myRoutesRecycleView);
    }

    /**
     * initialize address listView with drag-n-drop functionality
     */
    private void initAddressRecycleView() {
        // instance RecycleView parameters and its dependencies.
        addressRecycleView = (RecyclerView) findViewById(R.id.navigator_activity_listview);
        // The address adapter receives this fragment. Drags are started through onStartDrag, which
        // uses the touch helper attached below.
        addressRecycleViewAdapter = new AddressRecycleViewAdapter(this);
        addressRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        addressRecycleView.setHasFixedSize(false);
        addressRecycleView.setAdapter(addressRecycleViewAdapter);

        // drag-n-drop helper; swiping is disabled for addresses.
        callback = new SimpleItemTouchHelperCallback(addressRecycleViewAdapter);
        // Addresses can only be reordered by dragging; swiping is turned off for them.
        callback.setIsSwipeEnabled(false);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(addressRecycleView);
    }

    /**
     * Hides the soft keyboard if it is shown.
     */
    private boolean hideKeyboard() {
        // Returns true only when a view had focus and the input method reported that the keyboard
        // was hidden. Any exception is logged and the method returns false.
        boolean keyboardHidden = false;
        try {
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null)
                if (mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0))
                    keyboardHidden = true;

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return keyboardHidden;
    }

    /**
     * Get all points stored in points object list point and get its coordinates and build list of coordinates.
     * Points without coordinates are skipped.
     */
    public List<Coordinate> getCoordinateList() {
        // Keeps the order of points, so the first coordinate is the start and the last is the
        // destination. Entries without a coordinate are left out, so the result can be shorter
        // than points.
        List<Coordinate> coordinateList = new ArrayList<Coordinate>(points.size());
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getCoordinate() != null)
                coordinateList.add(points.get(i).getCoordinate());
        }
        return coordinateList;
    }

    /**
     * Clears the current route, redraws the point markers and builds a new route
     * when at least two points are set.
     */
    public void updatePoints() {
        // Removes the previous route line first, so an old route never stays on the map while a
        // new one is requested or after fewer than two points remain.
        setRouteLayer(null);
        // get Coordinate list
        List<Coordinate> coordinates = getCoordinateList();

        // Dismisses any open progress dialog. A new one is shown below if a route is requested.
        if (waitProgressDialog.isShowing())
            waitProgressDialog.dismiss();

        // Both buttons come back only after getRouteHandling receives a valid route.
        startNavigatorBtn.setVisibility(View.GONE);
        saveRouteBtn.setVisibility(View.GONE);

        // hide keyboard
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null)
            mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

        // While the tabs are shown, only the point popup is closed. In the route view, the
        // instruction popup and the instruction list are cleared as well, because they belong to
        // the old route.
        if (tabHost.getVisibility() == View.VISIBLE) {
            destroyFromHerePopup();
        } else {
            destroyInstructionInfoPopup();
            destroyFromHerePopup();
            clearNavigatorListView();
        }

        setMarkersForMapViews(coordinates);

        // Two or more coordinates switch to the route view and request a route with the current
        // vehicle and weighting. The request is made in offline mode, or online when a connection
        // is found.
        if (coordinates.size() >= 2) {
            tabHost.setVisibility(View.GONE);
            routeMainLayout.setVisibility(View.VISIBLE);

            // check is web API accessible
            if (Preferences.of(getActivity()).isOffline() || AppService.isOnline(getActivity(), getActivity())) {
                showProgressDialog(getResources().getString(R.string.looking_for_route));
                new GetRouteAssyncTask((DalmenoApplication) getActivity().getApplication(),
                        this, vehicle, weighting, -1.0,
                        coordinates, getActivity()).execute();
            }
        } else if (coordinates.size() > 0) {
            // Exactly one coordinate moves the map to it at zoom 16, without routing.
            Coordinate c = coordinates.get(0);
            // animate to new place
            mapView.getModel().mapViewPosition.animateTo(new LatLong(c.y, c.x));
            mapView.getModel().mapViewPosition.setZoomLevel((byte) 16);
        }
    }

    /**
     * Returns the route points.
     */
    public List<SearchListObject> getPoints() {
        // Returns the field itself rather than a copy, so any change a caller makes alters the
        // route points directly.
        return points;
    }

    @Override
    public void handleGetListFromDB(List<RouteHistoryObject> list) {
        // Dismisses the progress dialog that the history tab switch showed.
        if (waitProgressDialog.isShowing()) {
            waitProgressDialog.dismiss();
        }
        // An empty list leaves the empty-state layout and the previous list contents unchanged.
        if (list.size() == 0) {
            return;
        }
        // Rows built here can include headers, which both buildRoute methods ignore through
        // getIsHeader.
        listForHistoryListView = AppService.initListForHistoryListView(list);

        if (listForHistoryListView.size() != 0) {
            tabHistoryEmptyLayout.setVisibility(View.GONE);
            historyRecycleView.setVisibility(View.VISIBLE);
            routeHistoryRecycleViewAdapter.updateAdapter(listForHistoryListView, RouteHistoryRecycleViewAdapter.HISTORY_LIST_MODE);
        }

    }

    @Override
    public void setAddressInCenter(LatLong latLong) {
        // Pans the map to the given position without changing the zoom.
        mapView.getModel().mapViewPosition.animateTo(latLong);
    }

    @Override
    public void getGPSLocation() {
        // A cached last location is used at once as the start point. Otherwise the first call
        // creates a location helper with this fragment as its listeners, and later calls restart
        // coarse updates on that helper.
        Location currentGPSLocation = ((DalmenoApplication) getActivity().getApplication()).getCurrentLastLocation();
        if (currentGPSLocation == null) {
            if (locationHelper == null)
                locationHelper = LocationHelper.of(((DalmenoApplication) getActivity().getApplication()), this, this);
            else
                locationHelper.startLocationUpdatesCoarse();

        } else
            onLocationChanged(currentGPSLocation);
    }

    private void setMarkersForMapViews(List<Coordinate> coordinates) {
        // Switches to the map tab, index 1, so the new markers are visible.
        tabHost.setCurrentTab(1);
        // The marker list is created on first use. Later calls remove the old markers from the map
        // before drawing new ones, so markers never pile up.
        if (routeMarkers == null)
            routeMarkers = new ArrayList<>(coordinates.size());
        else {
            for (Marker marker : routeMarkers)
                mapView.getLayerManager().getLayers().remove(marker);
            routeMarkers.clear();
        }
        for (int i = 0; i < coordinates.size(); i++) {
            if (coordinates.get(i) != null) {
                Marker marker;
                // The first coordinate gets a green marker, the last an orange one, and the rest
                // blue. With a single coordinate it counts as the first, so its marker is green.
                if (i == 0)
                    marker = createMarker(new LatLong(coordinates.get(i).y, coordinates.get(i).x),
                            R.drawable.marker_map_green_normal);
                else if (i == coordinates.size() - 1)
                    marker = createMarker(new LatLong(coordinates.get(i).y, coordinates.get(i).x),
                            R.drawable.marker_map_orange_normal);
                else
                    marker = createMarker(new LatLong(coordinates.get(i).y, coordinates.get(i).x),
                            R.drawable.marker_map_blue_normal);
                // Markers are appended to the layer list, which places them above the route line
                // at index 2.
                mapView.getLayerManager().getLayers().add(marker);
                routeMarkers.add(marker);
            }
        }
    }


    private Marker createCircleMarker(LatLong latLong, int res) {
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(res));
        return new Marker(
                latLong,
                bitmap,
                0, bitmap.getHeight());
    }

    /**
     * A negative vertical offset of half the bitmap height raises the image, so its bottom edge
     * sits on the position instead of its center.
     */
    private Marker createMarker(LatLong latLong, int res) {
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(res));
        return new Marker(
                latLong,
                bitmap,
                0, -bitmap.getHeight() / 2);
    }

    /**
     * deactivate navigatorListView
     */
    private void clearNavigatorListView() {
        // Puts a new adapter over the now-empty list and returns the screen to the map, with
        // "instructions" offered in the menu.
        listForNavigatorListView.clear();
        navigatorListAdapter = new NavigatorListAdapter(getActivity(), getActivity(),
                R.layout.navigator_listview_item, listForNavigatorListView);
        navigatorListView.setAdapter(navigatorListAdapter);
        navigatorListView.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                R.string.menu_option_search,
                R.string.menu_option_instructions,
                R.string.menu_option_statistic
        });
    }

    @Override
    public void getReverseGeoCodeHandle(SearchListObject undefinedPlace, List<Geocode> listOfAddreses, int statusCode) {
        // Splits the first geocode address at its first comma into a main name and a secondary
        // name, then redraws the address list. A null or empty result leaves the point named by
        // its coordinates.
        if (listOfAddreses != null) {
            if (listOfAddreses.size() > 0) {
                String address = listOfAddreses.get(0).getAddress();
                undefinedPlace.setPrivateName(address.substring(0, address.indexOf(',')));
                undefinedPlace.setSecondaryName(address.substring(address.indexOf(',') + 1));
                addressRecycleViewAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setRouteLayer(Polyline layer) {
        // Index 2 is the slot reserved in createLayers. Whatever sits there is removed, and the
        // new layer goes back into the same slot, or an empty placeholder does when the argument
        // is null.
        mapView.getLayerManager().getLayers().remove(2);
        if (layer == null) {
            Layer placeholder = new Layer() {
                @Override
                public void draw(BoundingBox boundingBox, byte b, Canvas canvas, Point point) {

                }
            };
            // When two or fewer layers remain after the removal, the layer is appended instead.
            // With exactly two remaining, appending also places it at index 2.
            if (mapView.getLayerManager().getLayers().size() > 2) {
                mapView.getLayerManager().getLayers().add(2, placeholder);
            } else {
                mapView.getLayerManager().getLayers().add(placeholder);
            }
        } else {
            if (mapView.getLayerManager().getLayers().size() > 2) {
                mapView.getLayerManager().getLayers().add(2, layer);
            } else {
                mapView.getLayerManager().getLayers().add(layer);
            }
        }
    }

    @Override
    public void getRouteHandling(Route route) {
        // Every result, good or bad, ends the "looking for route" dialog.
        waitProgressDialog.dismiss();
        hideKeyboard();
        // A missing route or geometry resets everything tied to a route: the instructions, the
        // buttons and the line. It also clears isSavedRoute, so the next route is recorded in
        // history again.
        if (route == null || route.getGeometry() == null) {
            Toast.makeText(getActivity(), R.string.cannot_build_route, Toast.LENGTH_SHORT).show();

            listForNavigatorListView.clear();
            navigatorListAdapter = new NavigatorListAdapter(getActivity(), getActivity(),
                    R.layout.navigator_listview_item, listForNavigatorListView);
            navigatorListView.setAdapter(navigatorListAdapter);
            navigatorListView.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);
            ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                    R.string.menu_option_search,
                    R.string.menu_option_instructions,
                    R.string.menu_option_statistic
            });
            startNavigatorBtn.setVisibility(View.GONE);
            saveRouteBtn.setVisibility(View.GONE);

            setRouteLayer(null);
            isSavedRoute = false;
            return;
        }
        // The save button appears only for signed-in users, matching the check in its click
        // handler.
        startNavigatorBtn.setVisibility(View.VISIBLE);
        if (User.isSignedIn())
            saveRouteBtn.setVisibility(View.VISIBLE);
        // add instructions to list
        Instruction[] instructions = route.getInstructions();
        // Rebuilds the instruction rows for this route and sets a new adapter over them.
        listForNavigatorListView.clear();
        for (Instruction instruction : instructions) {
            listForNavigatorListView.add(new NavigatorListObject(instruction, getActivity()));
        }
        navigatorListAdapter = new NavigatorListAdapter(getActivity(), getActivity(),
                R.layout.navigator_listview_item, listForNavigatorListView);
        navigatorListView.setAdapter(navigatorListAdapter);

        // Styles the route line as a blue stroke 6 pixels wide.
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(6);

        // Removes the previous line by reference before the new line is placed at index 2.
        if (path != null)
            mapView.getLayerManager().getLayers().remove(path);

        path = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
        setRouteLayer(path);

        // Fills the polyline's own point list, converting each JTS coordinate as y to latitude and
        // x to longitude.
        List<LatLong> latLongs = path.getLatLongs();

        latLongs.clear();

        for (Coordinate coordinate : route.getGeometry().getCoordinates()) {
            latLongs.add(new LatLong(coordinate.y, coordinate.x));
        }

        if (tabHost.getVisibility() == View.VISIBLE) {
            destroyFromHerePopup();
        } else {
            destroyInstructionInfoPopup();
            destroyFromHerePopup();
            activeRoute = null;
        }

        // Redraws the markers from the current points once the route has arrived.
        setMarkersForMapViews(getCoordinateList());

        activeRoute = route;
        // Set distance of route
        BigDecimal bd = new BigDecimal(route.getDistance() / 1000.0).setScale(2, RoundingMode.HALF_UP);
        // Converts meters to kilometers with two decimals, rounding half up, so 7256 m gives 7.26.
        // doubleValue drops trailing zeros, so 1500 m shows as 1.5.
        distanceOfRoutTV.setText(String.valueOf(bd.doubleValue())
                + getResources().getString(R.string.popup_rate_km_tv_text));

        // set time of route
        long time = route.getTime();
        // The route time is in milliseconds. For 5,430,000 ms, hours is 1 and minutes is 90 % 60 =
        // 30, shown as hours then minutes. Below an hour only minutes are shown, so 45,000 ms
        // shows 0 minutes.
        long minutes = time / 60000 % 60;
        long hours = time / 3600000;
        String formatedTime;
        if (hours > 0)
            formatedTime = String.valueOf(hours) + getResources().getString(R.string.hours) + " " + String.valueOf(minutes) + getResources().getString(R.string.minutes);
        else
            formatedTime = String.valueOf(minutes) + getResources().getString(R.string.minutes);
        timeOfRouteTV.setText("- " + formatedTime);

        // Shows the map rather than the instruction list, with "instructions" offered in the menu.
        navigatorListView.setVisibility(View.GONE);
        mapView.setVisibility(View.VISIBLE);
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                R.string.menu_option_search,
                R.string.menu_option_instructions,
                R.string.menu_option_statistic
        });

        // Fits the whole route on screen using its envelope.
        Envelope envelope = route.getEnvelope();
        BoundingBox boundingBox = new BoundingBox(envelope.getMinY(), envelope.getMinX(), envelope.getMaxY(), envelope.getMaxX());
        byte zoomLevel = LatLongUtils.zoomForBounds(mapView.getDimension(),
                boundingBox,
                mapView.getModel().displayModel.getTileSize());
        Log.e("ZOOM FOR BB", "zoom: " + zoomLevel);

        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), zoomLevel));
        // A newly built route is written to local history with the current points, mode, formatted
        // distance and time, and the current timestamp. A route opened from history or server
        // routes is not written again; instead it syncs the mode toggles with its weighting.
        if (!isSavedRoute) {
            RouteHistoryObject routeHistoryObject = new RouteHistoryObject(getActivity(),
                    points,
                    vehicle,
                    weighting,
                    AppService.getDistanceForListView(route.getDistance(), getActivity()),
                    AppService.getTimeForListView(route.getTime(), getActivity()),
                    System.currentTimeMillis(),
                    "");
            routeHistoryObject.writeToDB(points);
        } else {
            tabHost.setVisibility(View.GONE);
            routeMainLayout.setVisibility(View.VISIBLE);
            // Weighting names map to toggles: roadrating to the Dalmeno toggle, fastest to car,
            // shortest to foot. Any other value leaves the toggles as they were.
            if (activeRoute.getWeighting().equals("roadrating")) {
                dalmenoTogBtn.setPressed(true);
                dalmenoTogBtn.setChecked(true);
                carTogBtn.setChecked(false);
                footTogBtn.setChecked(false);

            }
            if (activeRoute.getWeighting().equals("fastest")) {
                carTogBtn.setPressed(true);
                carTogBtn.setChecked(true);
                dalmenoTogBtn.setChecked(false);
                footTogBtn.setChecked(false);
            }
            if (activeRoute.getWeighting().equals("shortest")) {
                footTogBtn.setPressed(true);
                footTogBtn.setChecked(true);
                carTogBtn.setChecked(false);
                dalmenoTogBtn.setChecked(false);
            }
        }

        // Reset here so that later rebuilds, for example from the mode toggles, are recorded as
        // new history entries.
        isSavedRoute = false;
    }

    @Override
    public void saveRouteHandling(boolean isSaved) {
        // On success the save button hides, so the same route cannot be saved twice from this
        // view. On failure it stays visible for another try.
        if (isSaved) {
            Toast.makeText(getActivity(), "Route was saved", Toast.LENGTH_SHORT).show();
            saveRouteBtn.setVisibility(View.GONE);
        } else {
            Toast.makeText(getActivity(), "Route wasn't saved", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOptionClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_instructions:
                // The switch between instructions and map applies only in the route view; while
                // the tabs are shown, these options do nothing.
                if (tabHost.getVisibility() == View.VISIBLE)
                    return;
                destroyFromHerePopup();
                destroyInstructionInfoPopup();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null)
                    mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                        R.string.menu_option_search,
                        R.string.menu_option_map,
                        R.string.menu_option_statistic
                });
                // Hides the map and shows the instruction list. The menu now offers "map" to
                // switch back.
                mapView.setVisibility(View.GONE);
                navigatorListView.setVisibility(View.VISIBLE);
                break;
            case R.id.action_map:
                if (tabHost.getVisibility() == View.VISIBLE)
                    return;
                ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{
                        R.string.menu_option_search,
                        R.string.menu_option_instructions,
                        R.string.menu_option_statistic
                });
                mapView.setVisibility(View.VISIBLE);
                navigatorListView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onSearch(SearchListObject searchListObject) {
        // Fits the search result's envelope on the map, moving to the map tab first when the tabs
        // are shown.
        Envelope envelope = searchListObject.getEnvelope();
        BoundingBox boundingBox = new BoundingBox(envelope.getMinY(), envelope.getMinX(), envelope.getMaxY(), envelope.getMaxX());
        if (tabHost.getVisibility() == View.VISIBLE) {
            tabHost.setCurrentTab(1);
        }
        byte zoomLevel = LatLongUtils.zoomForBounds(mapView.getDimension(),
                boundingBox,
                mapView.getModel().displayModel.getTileSize());
        // In offline mode with no connection, the computed zoom is replaced by 12.
        if (Preferences.of(getActivity()).isOffline() && !AppService.isOnline(getActivity(), getActivity(), false)) {
            zoomLevel = 12;
        }
        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(boundingBox.getCenterPoint(), zoomLevel));
    }

    /**
     * Uses the current location as the start point of the route.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Each location fix becomes the start point by the same path as the "from here" button, so
        // it also rebuilds the route and asks for reverse geocoding.
        newPoint(FROM_HERE_BUTTON, new LatLong(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void available(LocationHelper helper) {
        // Coarse location updates start once the helper reports that location services are
        // available.
        helper.startLocationUpdatesCoarse();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the location helper when one exists.
        if (locationHelper != null)
            locationHelper.consumeActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void unavailable(LocationHelper helper) {
        // Falls back from the "google-play" helper to the native one and turns GPS on for it.
        // Helpers of any other type are left alone.
        if (helper.type().equals("google-play")) {
            if (locationHelper != null)
                locationHelper.destroy();
            locationHelper = LocationHelper.of((DalmenoApplication) getActivity().getApplication(), LocationHelper.NATIVE, this, this);
            if (locationHelper.type().equals(LocationHelper.NATIVE))
                ((LocationHelperNative) locationHelper).enableGPS();
        }
    }

    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag in the address list through the helper attached in initAddressRecycleView.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Called when dragging of an address item is finished; rebuilds the route.
     */
    public void onFinishDrag() {
        // Rebuilds the markers and the route from points in their current order, then redraws the
        // address list.
        updatePoints();
        addressRecycleViewAdapter.notifyDataSetChanged();
    }

    /**
     * Build route if user select one in MyRoutes tab content
     *
     * @param routeHistoryObject route obj.
     */
    public void buildRouteFromMyRoutesRecycleView(RouteHistoryListViwObject routeHistoryObject) {
        // Header rows are ignored. A route row replaces points with the server route's points and
        // its mode, switches to the route view and builds the route. isSavedRoute is set so the
        // result is not written to history.
        if (!routeHistoryObject.getIsHeader()) {
            showProgressDialog(getResources().getString(R.string.looking_for_route));
            points.clear();
            points = AppService.initListOfAddressObjectFromServer(routeHistoryObject.getRoute().getListOfPoints());
            vehicle = routeHistoryObject.getRoute().getVehicle();
            weighting = routeHistoryObject.getRoute().getWeighting();
            tabHost.setVisibility(View.GONE);
            routeMainLayout.setVisibility(View.VISIBLE);
            isSavedRoute = true;
            updatePoints();
            addressRecycleViewAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Build route if user select one in History tab content
     *
     * @param routeHistoryObject route obj.
     */
    public void buildRouteFromHistoryRecycleView(RouteHistoryListViwObject routeHistoryObject) {
        // Works like the server-route case, except that the points are read from the local
        // database by the route's id.
        if (!routeHistoryObject.getIsHeader()) {
            showProgressDialog(getResources().getString(R.string.looking_for_route));
            points.clear();
            points = AppService.initListOfAddressObjects(routeHistoryObject.getRoute().getId(), getActivity());
            vehicle = routeHistoryObject.getRoute().getVehicle();
            weighting = routeHistoryObject.getRoute().getWeighting();
            tabHost.setVisibility(View.GONE);
            routeMainLayout.setVisibility(View.VISIBLE);
            isSavedRoute = true;
            updatePoints();
            addressRecycleViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * delete current route object from local DB
     *
     * @param routeHistoryObject route obj.
     */
    public void deleteRouteFromDB(RouteHistoryListViwObject routeHistoryObject) {
        // Deletes the route row and its point rows, both keyed by the route id. Exceptions are
        // logged and not rethrown, so the caller is never told about a failure.
        int routeId = routeHistoryObject.getRoute().getId();
        DBAdapter adapter = DBAdapter.getInstance(getActivity());
        try {
            SQLiteDatabase sqliteDatabase = adapter.openToWrite();
            sqliteDatabase.execSQL("DELETE FROM routes WHERE id= '" + routeId + "'");
            sqliteDatabase.execSQL("DELETE FROM points WHERE id= '" + routeId + "'");
            sqliteDatabase.close();

        } catch (SQLException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void modeChanged(boolean offline) {
        // Replaces only a base tile layer at index 0, so the other layers keep their positions. A
        // removed renderer layer is destroyed, and the download layers are destroyed and dropped
        // from downloadLayers.
        if (mapView.getLayerManager().getLayers().size() > 0 && mapView.getLayerManager().getLayers().get(0) instanceof TileLayer) {
            Layer removed = mapView.getLayerManager().getLayers().remove(0);
            if (removed instanceof TileRendererLayer)
                removed.onDestroy();
            for (TileDownloadLayer tileDownloadLayer : downloadLayers)
                tileDownloadLayer.onDestroy();
            downloadLayers.clear();
        }
        if (!offline) {
            // The online base layer uses cache 0 and fetches tiles from the DalmenoMapnik.BOTH
            // source.
            TileDownloadLayer tileDownloadLayer = new TileDownloadLayer(tileCaches.get(0),
                    mapView.getModel().mapViewPosition, DalmenoMapnik.BOTH, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    // A long press closes the other popups, centers the map on the tap and offers
                    // the point popup. Returning false leaves the gesture for the other layers.
                    hideKeyboard();
                    destroyFromHerePopup();
                    destroyInstructionInfoPopup();
                    mapView.getModel().mapViewPosition.animateTo(tapLatLong);
                    showFromHerePopup(tapLatLong);
                    return false;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    // A tap only hides the keyboard and closes the popups.
                    hideKeyboard();
                    destroyFromHerePopup();
                    destroyInstructionInfoPopup();
                    return false;
                }
            };
            // Inserted at index 0, so it draws beneath the placeholders, the route and the
            // markers.
            mapView.getLayerManager().getLayers().add(0, tileDownloadLayer);
            downloadLayers.add(tileDownloadLayer);
            // Resumed here only when the fragment is already resumed; otherwise onResume resumes
            // it.
            if (isResumed())
                tileDownloadLayer.onResume();

            // Position
            MapPosition mapPosition = ((DalmenoApplication) getActivity().getApplication()).getMapPosition();
            if (mapPosition != null && isInMap(mapPosition.latLong)) {
                mapView.setCenter(mapPosition.latLong);
                mapView.setZoomLevel(mapPosition.zoomLevel);
            }
        } else {
            // Makes sure cache 1 exists for the active region before the renderer uses it. With no
            // active region and only the online cache, get(1) throws and the catch below falls
            // back to online mode.
            changeSecondTileCache();
            try {
                // Renders tiles from the local map file into cache 1, using the theme returned by
                // getRenderTheme.
                TileRendererLayer rendererLayer = new TileRendererLayer(tileCaches.get(1), getMapFile(),
                        mapView.getModel().mapViewPosition, false, true, true,
                        AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                        hideKeyboard();
                        destroyFromHerePopup();
                        destroyInstructionInfoPopup();
                        mapView.getModel().mapViewPosition.animateTo(tapLatLong);
                        showFromHerePopup(tapLatLong);
                        return false;
                    }

                    @Override
                    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                        hideKeyboard();
                        destroyFromHerePopup();
                        destroyInstructionInfoPopup();
                        return false;
                    }
                };
                rendererLayer.setXmlRenderTheme(getRenderTheme());
                mapView.getLayerManager().getLayers().add(0, rendererLayer);
                // Position
                MapPosition mapPosition = ((DalmenoApplication) getActivity().getApplication()).getMapPosition();
                if (mapPosition != null && isInMap(mapPosition.latLong)) {
                    mapView.setCenter(mapPosition.latLong);
                    mapView.setZoomLevel(mapPosition.zoomLevel);
                }
            } catch (Throwable th) {
                // Any failure is logged, and the method calls itself with false to install the
                // online layer instead.
                Log.e("offline data problem", th.toString());
                Crashlytics.logException(th);
                modeChanged(false);
            }
        }
    }

    private void handleLongPressInOffline(LatLong tapLatLong, Point layerXY) {
        float radius = TOUCH_RADIUS * mapView.getModel().displayModel.getScaleFactor();

        // pixel position of the tapped point
        long mapSize = MercatorProjection.getMapSize(mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        double pixelRightLongitude = MercatorProjection.longitudeToPixelX(tapLatLong.longitude, mapSize);
        double pixelBottomLatitude = MercatorProjection.latitudeToPixelY(tapLatLong.latitude, mapSize);

        int tileLeft = MercatorProjection.pixelXToTileX(pixelRightLongitude - radius, mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        int tileRight = MercatorProjection.pixelXToTileX(pixelRightLongitude + radius, mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        int tileTop = MercatorProjection.pixelYToTileY(pixelBottomLatitude - radius, mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        int tileBottom = MercatorProjection.pixelYToTileY(pixelBottomLatitude + radius, mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());

        Set<PointOfInterest> pois = new HashSet<PointOfInterest>();

        for (long tileX = tileLeft; tileX <= tileRight; ++tileX) {
            for (long tileY = tileTop; tileY <= tileBottom; ++tileY) {
                Tile tile = new Tile((int) tileX, (int) tileY, mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
                MapReadResult mapReadResult = getMapFile().readPoiData(tile);

                // collect all pois of the tiles around the tap
                for (PointOfInterest pointOfInterest : mapReadResult.pointOfInterests)
                    pois.add(pointOfInterest);
            }
        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("*** POIS ***");
        for (PointOfInterest pointOfInterest : pois) {
            LatLong poiPosition = pointOfInterest.position;
            Point poiPoint = mapView.getMapViewProjection().toPixels(poiPosition);
            double distance = poiPoint.distance(layerXY);
            if (distance > radius)
                continue;

            stringBuilder.append("\n");
            for (Tag tag : pointOfInterest.tags) {
                stringBuilder.append("\n");
                stringBuilder.append(tag.key);
                stringBuilder.append("=");
                stringBuilder.append(tag.value);
            }
        }

        int tileX = MercatorProjection.longitudeToTileX(tapLatLong.longitude, mapView.getModel().mapViewPosition.getZoomLevel());
        int tileY = MercatorProjection.latitudeToTileY(tapLatLong.latitude, mapView.getModel().mapViewPosition.getZoomLevel());
        Tile tile = new Tile(tileX, tileY, mapView.getModel().mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        List<Way> ways = getMapFile().readLabels(tile).ways;
        stringBuilder.append("\n\n");
        stringBuilder.append("*** WAYS ***");
        for (Way way : ways) {
            stringBuilder.append("\n");
            for (Tag tag : way.tags) {
                stringBuilder.append("\n");
                stringBuilder.append(tag.key);
                stringBuilder.append("=");
                stringBuilder.append(tag.value);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_menu_search);
        builder.setTitle("TEST");
        builder.setMessage(stringBuilder);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu xmlRenderThemeStyleMenu) {
        // Keeps the style menu, starts from the categories of its default layer, and adds those of
        // each enabled overlay. An unknown default id returns null.
        this.renderThemeStyleMenu = xmlRenderThemeStyleMenu;
        String id = this.renderThemeStyleMenu.getDefaultValue();

        XmlRenderThemeStyleLayer baseLayer = this.renderThemeStyleMenu.getLayer(id);
        if (baseLayer == null) {
            Log.w("MainFragment", "Invalid style " + id);
            return null;
        }

        Set<String> result = baseLayer.getCategories();
        for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
            if (overlay.isEnabled()) {
                result.addAll(overlay.getCategories());
            }
        }
        return result;
    }

    @Override
    public void onSuccessReverse(PlaceResponse place, SearchListObject address) {
        // Formats the place into an address. Without a comma nothing changes; otherwise the
        // address is split at the first comma into a main name and a secondary name, as in
        // getReverseGeoCodeHandle.
        if (place != null) {
            String addressData = SearchListObject.formatAddress(place);
            if (!addressData.contains(","))
                return;
            address.setPrivateName(addressData.substring(0, addressData.indexOf(',')));
            address.setSecondaryName(addressData.substring(addressData.indexOf(',') + 1));
            addressRecycleViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccessResult(List<PlaceResponse> places) {
    }

    @Override
    public void onFaillureResult(NetworkError error) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (slideOffset > 0.5) {
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * Switches the routing mode and rebuilds the active route with it.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each mode toggle closes the popups and sets vehicle and weighting. When it becomes
            // checked, it unchecks the other two and rebuilds the active route with the new mode.
            destroyFromHerePopup();
            destroyInstructionInfoPopup();

            switch (v.getId()) {
                case R.id.navigator_activity_dalmeno_toogle_btn:
                    vehicle = "car";
                    weighting = "roadrating";
                    // Unchecking a toggle that was already checked re-checks it, so the three
                    // behave as a radio group and one always stays selected.
                    if (((ToggleButton) v).isChecked()) {
                        carTogBtn.setChecked(false);
                        footTogBtn.setChecked(false);
                        // rebuild the active route if routing is available
                        if (activeRoute != null) {
                            // A rebuild runs only when a route is already shown, and only in
                            // offline mode or with a connection. It uses getCoordinateList
                            // directly and skips updatePoints, so markers and history flags are
                            // left untouched.
                            if (Preferences.of(getActivity()).isOffline() || AppService.isOnline(getActivity(), getActivity())) {
                                showProgressDialog(getResources().getString(R.string.looking_for_route));
                                new GetRouteAssyncTask((DalmenoApplication) getActivity().getApplication(),
                                        RoutesFragment.this, vehicle, weighting, -1.0,
                                        getCoordinateList(), getActivity()).execute();
                            }
                        }
                    } else
                        dalmenoTogBtn.setChecked(true);
                    break;
                case R.id.navigator_activity_car_toogle_btn:
                    vehicle = "car";
                    weighting = "fastest";
                    if (((ToggleButton) v).isChecked()) {
                        dalmenoTogBtn.setChecked(false);
                        footTogBtn.setChecked(false);
                        // rebuild the active route if routing is available
                        if (activeRoute != null) {
                            if (Preferences.of(getActivity()).isOffline() || AppService.isOnline(getActivity(), getActivity())) {
                                showProgressDialog(getResources().getString(R.string.looking_for_route));
                                new GetRouteAssyncTask((DalmenoApplication) getActivity().getApplication(),
                                        RoutesFragment.this, vehicle, weighting, -1.0,
                                        getCoordinateList(), getActivity()).execute();
                            }
                        }
                    } else
                        carTogBtn.setChecked(true);
                    break;
                case R.id.navigator_activity_footmode_toogle_btn:
                    vehicle = "foot";
                    weighting = "shortest";
                    if (((ToggleButton) v).isChecked()) {
                        carTogBtn.setChecked(false);
                        dalmenoTogBtn.setChecked(false);
                        // rebuild the active route if routing is available
                        if (activeRoute != null) {
                            if (Preferences.of(getActivity()).isOffline() || AppService.isOnline(getActivity(), getActivity())) {
                                showProgressDialog(getResources().getString(R.string.looking_for_route));
                                new GetRouteAssyncTask((DalmenoApplication) getActivity().getApplication(),
                                        RoutesFragment.this, vehicle, weighting, -1.0,
                                        getCoordinateList(), getActivity()).execute();
                            }
                        }
                    } else
                        footTogBtn.setChecked(true);
                    break;
            }
        }
    };

    /**
     * A implementation of listeners that added to popup button by creating an instance of this listener class.
     */
    private class PopupClickListener implements View.OnClickListener {

        /**
         * The button code and position are captured when the popup is created and passed unchanged
         * to newPoint on click.
         */
        private int tag;
        private LatLong location;

        public PopupClickListener(int tag, LatLong latLong) {
            this.tag = tag;
            this.location = latLong;
        }

        @Override
        public void onClick(View v) {
            newPoint(tag, location);
        }
    }
}
