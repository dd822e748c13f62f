/*
 * Runs a turn-by-turn navigation screen on a mapsforge map. While resumed, it listens for
 * NavigationServiceState updates from the application object and uses each one to fill the
 * instruction, distance, arrival and speed views, redraw the remaining route line, direction
 * arrows and stop markers, and move the position marker through Animation. The base tile layer
 * sits at layer index 0, and drawPath inserts the route line at 1 and the arrows at 2. A service
 * panel, shown and hidden by two paired animator sets, sends pause, resume and stop actions to
 * NavigationService. A finish state stops listening, shows a summary and opens the main screen
 * after a delay.
 */
package com.dalmeno.rc1.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.navigator.Guide;
import com.dalmeno.navigator.NavigationState;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.mapsforge.MapViewTemplateRuntimePermissions;
import com.dalmeno.rc1.mapsforge.MultiPolyArrow;
import com.dalmeno.rc1.mapsforge.Polyline;
import com.dalmeno.rc1.mapsforge.RotateMarker;
import com.dalmeno.rc1.models.NavigationServiceState;
import com.dalmeno.rc1.models.VerticalSeekBar;
import com.dalmeno.rc1.navigation.Animation;
import com.dalmeno.rc1.navigation.NavigationStateListener;
import com.dalmeno.rc1.navigation.RatePopupWindow;
import com.dalmeno.rc1.service.NavigationService;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.DalmenoMapnik;
import com.dalmeno.rc1.utils.GA;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.location.LocationHelper;
import com.dalmeno.util.GeometryUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.util.MapPositionUtil;

public class NavigatorActivity extends MapViewTemplateRuntimePermissions implements NavigationStateListener, XmlRenderThemeMenuCallback {

    /**
     * Toggled by a tap burst on the sign view. When it is set, a long press on either base layer
     * broadcasts the pressed point as a debug location update.
     */
    private boolean isDebugMode = false;

    /**
     * Online tile layers currently on the map. They are paused and resumed with the activity, and
     * modeChanged destroys and clears them when it replaces the base layer.
     */
    protected List<TileDownloadLayer> downloadLayers = new ArrayList<TileDownloadLayer>();

    /**
     * True while the map follows the position marker. The first scroll gesture clears it and shows
     * the play button, and the play button sets it again.
     */
    private boolean isNavigatorMode = true;
    private RotateMarker mainMarker;
    private Animation animation;

    private ImageView topSignView;
    private TextView speedTV, streetNameTextView, instructionDistanceTextView,
            overallTV, overallSignTV, arrivalTimeTV;
    private TextView exitNumberTextView;
    private VerticalSeekBar verticalSeekBar;
    private ImageButton playNavigation;
    private ImageButton rateBtn;
    private Polyline path;
    private MultiPolyArrow arrows;
    /**
     * Runs on every map position change, and directly from updateMapState, so the arrows are
     * recomputed for the visible area at the current zoom.
     */
    private final Observer mapObserver = new Observer() {
        @Override
        public void onChange() {
            NavigationServiceState state = ((DalmenoApplication) getApplication()).getNavigationState();

            // Returns early until drawPath has created the arrows, a navigation state exists and
            // the map holds at least four layers.
            if (
                    arrows == null ||
                            state == null ||
                            mapView.getLayerManager().getLayers().size() < 4
                    ) {
                return;
            }
            final byte zoom = mapView.getModel().mapViewPosition.getZoomLevel();
            final BoundingBox boundingBox = MapPositionUtil.getBoundingBox(
                    mapView.getModel().mapViewPosition.getMapPosition(),
                    mapView.getLayerManager().getSurfaceDimension(),
                    mapView.getModel().displayModel.getTileSize()
            );
            // JTS Envelope takes x1, x2, y1, y2, so longitudes go in as x and latitudes as y.
            // Coordinates elsewhere in this class follow the same rule, with x as longitude and y
            // as latitude.
            final Envelope env = new Envelope(boundingBox.minLongitude, boundingBox.maxLongitude, boundingBox.minLatitude, boundingBox.maxLatitude);

            // Arrows exist only at zoom 16 and above. At zoom 15, for example, a null geometry
            // clears the arrows that were drawn earlier.
            if (zoom >= 16) {
                arrows.setGeometry(Guide.of(state.navigationState, env, mapView.getModel().mapViewPosition.getZoomLevel()).arrows());
            } else {
                arrows.setGeometry(null);
            }

            arrows.requestRedraw();
        }
    };

    private TextView serviceNavigationLayoutTV;
    private LinearLayout serviceNavigationLayout;
    private Button serviceNavigationPauseBtn, serviceNavigationResumeBtn,
            serviceNavigationClearBtn, serviceNavigationHomeBtn;
    private ImageButton serviceNavigationCloseBtn;

    private AnimatorSet serviceDialogHideAnimation = new AnimatorSet(),
            serviceDialogShowAnimation = new AnimatorSet();

    private RatePopupWindow ratePopupWindow;
    private TextView warningTV;

    /**
     * Code 11 is the request made in onCreate. The activity is recreated only when no entry in
     * grantResults is denied, so onCreate runs again past the permission check. Any single denial
     * finishes the activity with a toast. With zero entries the loop does nothing and the activity
     * is recreated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 11) {
            boolean isAllGranted = true;

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }

            if (isAllGranted) {
                recreate();
            } else {
                finish();
                Toast.makeText(this, "Dalmeno needs access to this device's location to work properly", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The superclass's saved position is used only in offline mode with an active offline map
     * code. Every other case starts at a fixed point at zoom level 5.
     */
    @Override
    protected MapPosition getInitialPosition() {
        if (Preferences.of(this).isOffline() && OfflineDataProgress.of(this).getActiveCode() != null) {
            return super.getInitialPosition();
        } else {
            return new MapPosition(new LatLong(48.912671020816695, 24.751081466674805), (byte) 5);
        }
    }

    /**
     * Builds the base layer for the stored mode, clamps both the map model and the zoom controls
     * to the tile source's zoom range, then installs a scroll detector. The first scroll in follow
     * mode leaves that mode, shows the play button, resets the heading to 0 and restarts the
     * animation. Returning false leaves the gesture unconsumed.
     */
    @Override
    protected void createLayers() {
        modeChanged(Preferences.of(this).isOffline());

        mapView.getModel().mapViewPosition.setZoomLevelMin(DalmenoMapnik.BOTH.getZoomLevelMin());
        mapView.getModel().mapViewPosition.setZoomLevelMax(DalmenoMapnik.BOTH.getZoomLevelMax());
        mapView.getMapZoomControls().setZoomLevelMin(DalmenoMapnik.BOTH.getZoomLevelMin());
        mapView.getMapZoomControls().setZoomLevelMax(DalmenoMapnik.BOTH.getZoomLevelMax());

        final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {

                        if (isNavigatorMode) {
                            // Inside this branch the flag is always true, so the toggle always
                            // sets it to false.
                            isNavigatorMode = !isNavigatorMode;
                            playNavigation.setVisibility(View.VISIBLE);
                            animation.setNavigationMode(isNavigatorMode);
                            animation.setHeading(0);
                            animation.start();
                        }
                        return false;
                    }
                });
        mapView.setGestureDetector(gestureDetector);
        // Registering here keeps the arrows matched to pans and zooms that the user makes.
        mapView.getModel().mapViewPosition.addObserver(mapObserver);
    }

    /**
     * Hides the built-in zoom controls and the scale bar. It adds the position marker, built from
     * the GPS arrow drawable at the map centre with zero offsets, as a map layer. It then wires
     * the buttons and the tap counter, and binds the text views that updateUI and routeFinish
     * write to.
     */
    @Override
    protected void createControls() {
        super.createControls();
        mapView.setBuiltInZoomControls(false);
        mapView.getMapScaleBar().setVisible(false);

        final Bitmap arrow = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.icon_gps_arrow));

        mainMarker = new RotateMarker(
                mapView.getModel().mapViewPosition.getCenter(),
                arrow,
                0,
                0
        );

        mapView.getLayerManager().getLayers().add(mainMarker);

        // More than three taps within a second toggle debug mode
        findViewById(R.id.navigator_activity_top_layout_sign_view).setOnClickListener(
                new View.OnClickListener() {
                    // The handler, counter and runnable live in this listener, so the count
                    // carries over between taps.
                    private Handler h = new Handler();
                    private AtomicInteger count = new AtomicInteger(0);
                    private Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // For example, four taps within the second give a count of 4, which is
                            // more than 3, so debug mode toggles. Three taps only reset the
                            // counter.
                            if (count.get() > 3) {
                                isDebugMode = !isDebugMode;

                                Toast.makeText(NavigatorActivity.this, "Debug Mode is " + (isDebugMode ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
                            }

                            count.set(0);
                        }
                    };

                    @Override
                    public void onClick(View v) {
                        // Only the first tap of a burst, when the count is still 0, schedules the
                        // check one second later. Later taps only increment the count.
                        if (count.getAndIncrement() == 0) {
                            h.postDelayed(r, 1000);
                        }
                    }
                }
        );

        // The on-screen back button and the hardware back key both run back().
        findViewById(R.id.navigator_activity_description_layout_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // The play button stays hidden until a scroll leaves follow mode.
        playNavigation = (ImageButton) findViewById(R.id.navigator_activity_circle_start_route_button);
        playNavigation.setVisibility(View.GONE);

        playNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to follow mode snaps the animation to the marker's current position
                // and heading before restarting it.
                isNavigatorMode = true;
                playNavigation.setVisibility(View.GONE);
                animation.setPosition(mainMarker.getLatLong());
                animation.setHeading(mainMarker.getHeading());
                animation.setNavigationMode(isNavigatorMode);
                animation.start();
            }
        });

        // INVISIBLE keeps the button's layout space while updateUI decides whether to show it.
        rateBtn = (ImageButton) findViewById(R.id.navigator_activity_rate_btn);
        rateBtn.setVisibility(View.INVISIBLE);

        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created once, and only when a last known location exists. Later
                // clicks reuse it, and without a location or a popup a click does nothing.
                if (((DalmenoApplication) getApplication()).getCurrentLastLocation() != null
                        && ratePopupWindow == null
                        ) {
                    ratePopupWindow = RatePopupWindow.init(NavigatorActivity.this, mapView);
                }

                if (ratePopupWindow != null) {
                    ratePopupWindow.show(((DalmenoApplication) getApplication()).getCurrentLastLocation());
                }
            }
        });

        // Animation is given the map view and the position marker. The play button and
        // updateMapState feed it the mode, position, heading and velocity before each start().
        animation = new Animation(mapView, mainMarker);
        topSignView = (ImageView) findViewById(R.id.navigator_activity_top_layout_sign_view);
        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.seekBar1);
        streetNameTextView = (TextView) findViewById(R.id.navigator_activity_top_layout_textviews_layout_top_textview);
        instructionDistanceTextView = (TextView) findViewById(R.id.navigator_activity_top_layout_textviews_layout_distance_textview);
        overallTV = (TextView) findViewById(R.id.navigator_activity_description_layout_overall_value_textview);
        overallSignTV = (TextView) findViewById(R.id.navigator_activity_description_layout_overall_sign_textview);
        arrivalTimeTV = (TextView) findViewById(R.id.navigator_activity_description_layout_arrival_textview);
        speedTV = (TextView) findViewById(R.id.navigator_activity_description_layout_speed_value_textview);
        // Stays hidden until onNavigationState finds angry roads nearby, or until routeFinish
        // reuses it for the summary.
        warningTV = (TextView) findViewById(R.id.navigator_activity_warniing_textview);
        warningTV.setVisibility(View.GONE);

        exitNumberTextView = (TextView) findViewById(R.id.navigator_activity_circle_sign_textview);
    }

    /**
     * Unregisters first so later updates cannot overwrite the summary. It then fills the progress
     * bar, zeroes the distance, arrival and speed views, and reuses the warning view with the
     * finish background.
     */
    private void routeFinish(NavigationState state) {
        ((DalmenoApplication) getApplication()).unregisterNavigationStateListener(this);

        verticalSeekBar.setProgress(100);
        instructionDistanceTextView.setText("0 " + getResources().getString(R.string.meters_small));
        overallTV.setText("0");
        arrivalTimeTV.setText("0:0");
        speedTV.setText("0");
        warningTV.setVisibility(View.VISIBLE);
        warningTV.setBackgroundResource(R.drawable.warning_textview_finish_background);
        // The time spent is the last track point's time minus the first's. A track whose points
        // have times 1000 and 61000, for example, passes 60000 to AppService. The track needs at
        // least one point.
        warningTV.setText(state.getCurrentInstruction().getText().concat("\n").concat(getResources().getString(R.string.time_spent_for_route).concat(" ")
                .concat(AppService.getTimeSpentForRoute(this, state.getNavigator().getTrack().get(state.getNavigator().getTrack().size() - 1).time
                        - state.getNavigator().getTrack().get(0).time))));

        // After 6000 ms the main screen opens, unless the activity is already finishing because
        // the panel's clear or home button was used.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NavigatorActivity.this.isFinishing()) {
                    startActivity(new Intent(NavigatorActivity.this, MainActivity_.class));
                    finish();
                }
            }
        }, 6000);
    }

    /**
     * A back press first closes an open rate popup. Otherwise it toggles the service panel. It
     * always returns false, and onKeyDown passes that value back for the back key without calling
     * super.
     */
    private boolean back() {
        if (ratePopupWindow != null && ratePopupWindow.isShowing()) {
            ratePopupWindow.close();

            return false;
        }

        // The panel becomes VISIBLE when the show animation starts and GONE only when the hide
        // animation ends. A press during a hide sees VISIBLE, asks to hide again, and that request
        // is ignored because the hide set is already running.
        setServiceDialogVisibility(serviceNavigationLayout.getVisibility() != View.VISIBLE);
        return false;
    }

    /**
     * Stores the menu in the superclass field, then returns the default style layer's categories
     * plus those of each enabled overlay. If the default id has no layer, it logs and returns
     * null.
     */
    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
        this.renderThemeStyleMenu = renderThemeStyleMenu;
        String id = this.renderThemeStyleMenu.getDefaultValue();

        XmlRenderThemeStyleLayer baseLayer = this.renderThemeStyleMenu.getLayer(id);
        if (baseLayer == null) {
            Log.w("MainFragment", "Invalid style " + id);
            return null;
        }

        Set<String> result = baseLayer.getCategories();
        for (XmlRenderThemeStyleLayer layer : baseLayer.getOverlays()) {
            if (layer.isEnabled()) {
                result.addAll(layer.getCategories());
            }
        }
        return result;
    }

    /**
     * Passing this as the menu callback makes mapsforge call getCategories while it loads the
     * theme. Any failure is logged to Crashlytics and null is returned, and modeChanged passes
     * that result straight to the renderer layer.
     */
    @Override
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(getAssets(), "", "renderthemes/roadrating.xml", this);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Records the wanted state in the application so that a recreated activity can restore it in
     * onCreate. It cancels the opposite animation and does not restart an animation that is
     * already running.
     */
    private void setServiceDialogVisibility(boolean visibility) {
        if (visibility) {
            ((DalmenoApplication) getApplication()).setServiceDialogVisible(true);
            if (serviceDialogHideAnimation.isRunning()) serviceDialogHideAnimation.cancel();
            if (!serviceDialogShowAnimation.isRunning()) serviceDialogShowAnimation.start();
        } else {
            ((DalmenoApplication) getApplication()).setServiceDialogVisible(false);
            if (serviceDialogShowAnimation.isRunning()) serviceDialogShowAnimation.cancel();
            if (!serviceDialogHideAnimation.isRunning()) serviceDialogHideAnimation.start();
        }
    }

    /**
     * Builds the line still to drive. When on the road, it starts with the remaining part of the
     * current instruction and skips that instruction. It then appends the full geometry of every
     * later instruction. For example, with current index 2 of 5 on the road, it uses the remaining
     * path plus instructions 3 and 4. Off the road it uses instructions 2, 3 and 4 in full.
     */
    private void updateMapState(NavigationState state) {
        final List<Coordinate> coordinates = new ArrayList<Coordinate>(100);

        int i = state.getCurrentInstructionIndex();

        if (state.isOnRoad()) {
            coordinates.addAll(Arrays.asList(state.getRemainingPath().getCoordinates()));
            i++;
        }

        while (i < state.getRoute().getInstructions().length) {
            coordinates.addAll(Arrays.asList(state.getRoute().getInstructions()[i].getGeometry().getCoordinates()));
            i++;
        }

        drawPath(GeometryUtil.create().getDefaultGeometryFactory().createLineString(coordinates.toArray(new Coordinate[1])));
        // A direct call makes the arrows follow the new state even when the map itself has not
        // moved.
        mapObserver.onChange();
        getAnimation().setVelocity(state.getVelocity());
        getAnimation().setHeading((float) state.getAzimuth());
        // The state's location stores longitude as x and latitude as y, so the order is swapped
        // for LatLong.
        getAnimation().setPosition(new LatLong(state.getLocation().y, state.getLocation().x));
        getAnimation().start();

        // The markers are rebuilt only when the number of remaining points changes.
        updateMarkers(state.getRemainingPoints());
    }

    /**
     * The frame buffer flag is a static mapsforge setting shared by all map views. It is set
     * before super.onCreate builds the map and restored in onDestroy. The window feature has to be
     * requested before the content view is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Parameters.SQUARE_FRAME_BUFFER = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        DalmenoApplication.screen(GA.NAVIGATION_SCREEN);

        // Asks only when both fine and coarse location are missing. The early return leaves the
        // screen unbound until onRequestPermissionsResult recreates the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
            return;
        }

        ((DalmenoApplication) getApplication()).setCurrentActivity(this);
        initServiceNavigationLayout();

        // With no active navigation state there is nothing to show, so the activity finishes.
        // Otherwise the seek bar is set up for the route and the current state is drawn at once
        // instead of waiting for the next update.
        NavigationServiceState state = ((DalmenoApplication) getApplication()).getNavigationState();

        if (state != null) {
            verticalSeekBar.initData(state.navigationState.getRoute());

            onNavigationState(state);
        } else {
            finish();
        }

        // After recreation the panel is shown again if the application recorded it as visible.
        if (savedInstanceState != null
                && ((DalmenoApplication) getApplication()).getNavigationState() != null
                && ((DalmenoApplication) getApplication()).getServiceDialogVisible()
                ) {
            setServiceDialogVisibility(true);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_navigator;
    }

    @Override
    protected int getMapViewId() {
        return R.id.navigator_activity_mapview;
    }

    /**
     * Binds the panel and gives all five buttons one shared listener that dispatches by view id.
     * It then builds the two 311 ms animator sets. The hide set fades the panel out, shrinks the
     * close button, and marks the panel GONE at the end. The show set fades the panel in, grows
     * the close button, and slides the buttons up from offsets 133, 133, 66.5 and about 44.3 to 0.
     */
    private void initServiceNavigationLayout() {
        serviceNavigationLayout = (LinearLayout) findViewById(R.id.activity_navigator_service_navigation_layout);
        serviceNavigationLayoutTV = (TextView) findViewById(R.id.service_navigation_layout_textview);
        serviceNavigationResumeBtn = (Button) findViewById(R.id.service_navigation_resume_button);
        serviceNavigationPauseBtn = (Button) findViewById(R.id.service_navigation_pause_button);
        serviceNavigationClearBtn = (Button) findViewById(R.id.service_navigation_clear_button);
        serviceNavigationHomeBtn = (Button) findViewById(R.id.service_navigation_home_button);
        serviceNavigationCloseBtn = (ImageButton) findViewById(R.id.service_navigation_close_btn);

        serviceNavigationResumeBtn.setOnClickListener(serviceNavigationBtnsListener);
        serviceNavigationPauseBtn.setOnClickListener(serviceNavigationBtnsListener);
        serviceNavigationClearBtn.setOnClickListener(serviceNavigationBtnsListener);
        serviceNavigationHomeBtn.setOnClickListener(serviceNavigationBtnsListener);
        serviceNavigationCloseBtn.setOnClickListener(serviceNavigationBtnsListener);

        List<ObjectAnimator> animators = new ArrayList<ObjectAnimator>();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(serviceNavigationLayout, View.ALPHA, 1, 0);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        animators.add(objectAnimator);

        animators.add(ObjectAnimator.ofFloat(serviceNavigationCloseBtn, View.SCALE_X, 1, 0));
        animators.add(ObjectAnimator.ofFloat(serviceNavigationCloseBtn, View.SCALE_Y, 1, 0));

        serviceDialogHideAnimation.playTogether(animators.toArray(new ObjectAnimator[0]));

        serviceDialogHideAnimation.setDuration(311);

        serviceDialogHideAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                serviceNavigationLayout.setVisibility(View.GONE);
            }
        });

        // toArray already copied the hide animators into a new array, so clearing the list for
        // reuse leaves the hide set unchanged.
        animators.clear();

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationLayout, View.ALPHA, 0, 1);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationCloseBtn, View.SCALE_X, 0, 1);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationCloseBtn, View.SCALE_Y, 0, 1);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationResumeBtn, View.TRANSLATION_Y, 133, 0);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationPauseBtn, View.TRANSLATION_Y, 133, 0);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationClearBtn, View.TRANSLATION_Y, 133 / 2F, 0);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        objectAnimator = ObjectAnimator.ofFloat(serviceNavigationHomeBtn, View.TRANSLATION_Y, 133 / 3F, 0);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        animators.add(objectAnimator);

        serviceDialogShowAnimation.playTogether(animators.toArray(new ObjectAnimator[0]));

        serviceDialogShowAnimation.setDuration(311);

        serviceDialogShowAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text is read fresh each time the panel opens. A null anywhere along the
                // chain of calls falls back to empty text.
                try {
                    serviceNavigationLayoutTV.setText(((DalmenoApplication) getApplication()).getNavigationState().navigationState.getNextInstruction().getText());
                } catch (NullPointerException e) {
                    Log.e("onAnimationStart", e.toString());
                    serviceNavigationLayoutTV.setText("");
                }
                serviceNavigationLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Slot 0 always holds the online cache and slot 1 the offline cache for the active map code.
     * modeChanged reads the caches by these indexes.
     */
    @Override
    protected void createTileCaches() {
        tileCaches.add(AndroidUtil.createTileCache(
                this,
                "online",
                mapView.getModel().displayModel.getTileSize(),
                (int) this.mapView.getLayerManager().getSurfaceDimension().width,
                (int) this.mapView.getLayerManager().getSurfaceDimension().height,
                this.mapView.getModel().frameBufferModel.getOverdrawFactor(), true)
        );

        changeSecondTileCache();
    }

    /**
     * Appends the offline cache when the list has one entry and replaces slot 1 when it has more.
     * With no active map code the list is left as it is.
     */
    private void changeSecondTileCache() {
        final String secondTileCacheMapCode = OfflineDataProgress.of(this).getActiveCode();

        if (secondTileCacheMapCode != null) {
            TileCache tileCache = AndroidUtil.createTileCache(
                    this,
                    "offline-" + secondTileCacheMapCode,
                    mapView.getModel().displayModel.getTileSize(),
                    (int) this.mapView.getLayerManager().getSurfaceDimension().width,
                    (int) this.mapView.getLayerManager().getSurfaceDimension().height,
                    this.mapView.getModel().frameBufferModel.getOverdrawFactor(), true
            );

            if (tileCaches.size() == 1) {
                tileCaches.add(tileCache);
            } else {
                tileCaches.set(1, tileCache);
            }
        }
    }

    @Override
    protected void createMapViews() {
        super.createMapViews();

        // No overdraw beyond the visible surface.
        mapView.getModel().frameBufferModel.setOverdrawFactor(1);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int displayDiag;
        // Display.getSize exists only from HONEYCOMB_MR2 onward. Older systems use the deprecated
        // width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point realSize = new Point();
            display.getSize(realSize);
            displayDiag = (int) Math.hypot(realSize.x, realSize.y);
        } else {
            displayDiag = (int) Math.hypot(display.getWidth(), display.getHeight());
        }

        // Square surface larger than the screen diagonal, so the rotated map still covers the screen
        int size = (int) (displayDiag * 1.2);

        // For example, a 1080 by 1920 display gives a diagonal of 2202 and a surface of 2642 by
        // 2642.
        this.mapView.getLayerManager().setSurfaceDimension(new Dimension(size, size));
    }

    /**
     * Unregistering here stops updates from reaching a paused screen. onResume registers again and
     * resumes the download layers.
     */
    @Override
    public void onPause() {
        for (TileDownloadLayer downloadLayer : this.downloadLayers) {
            downloadLayer.onPause();
        }

        ((DalmenoApplication) getApplication()).unregisterNavigationStateListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DalmenoApplication) getApplication()).registerNavigationStateListener(this);
        for (TileDownloadLayer downloadLayer : this.downloadLayers) {
            downloadLayer.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return back();

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restores the shared static flag that onCreate changed, so other map screens get square frame
     * buffers again.
     */
    @Override
    protected void onDestroy() {
        Parameters.SQUARE_FRAME_BUFFER = true;
        super.onDestroy();
    }

    /**
     * Creates the route line and the arrows on the first call only. It inserts them at layer
     * indexes 1 and 2, above the base layer at 0. Later calls only swap the geometry and redraw.
     */
    public void drawPath(LineString lineString) {
        if (path == null) {
            final Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
            paint.setStyle(Style.STROKE);
            // Alpha 200 of 255 leaves the map partly visible under the 25 px stroke.
            paint.setColor(Color.argb(200, 0x1a, 0x0a, 0xfc));
            paint.setStrokeWidth(25F);

            path = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(1, path);
            arrows = new MultiPolyArrow(29, 4, Color.WHITE, Color.BLACK, AndroidGraphicFactory.INSTANCE);
            mapView.getLayerManager().getLayers().add(2, arrows);
        }

        path.setGeometry(lineString);
        path.requestRedraw();
    }

    /**
     * Markers for the remaining route points. The list is null until the first updateMarkers call.
     */
    private List<RotateMarker> routeMarkers;

    /**
     * Rebuilds only when the point count changes. For example, 3 remaining points dropping to 2
     * triggers a rebuild, but moved points with the same count keep the old markers.
     */
    public void updateMarkers(Coordinate... coordinates) {
        if (routeMarkers == null || coordinates.length != routeMarkers.size()) {
            updateRouteMarkers(coordinates);
        }
    }

    /**
     * Removes the old markers from the map, then adds one marker per coordinate. The last
     * coordinate uses the orange drawable and the others use the blue one.
     */
    private void updateRouteMarkers(Coordinate... coordinates) {
        if (routeMarkers == null) {
            routeMarkers = new ArrayList<RotateMarker>(coordinates.length);
        } else {
            for (Marker marker : routeMarkers) {
                this.mapView.getLayerManager().getLayers().remove(marker);
            }

            routeMarkers.clear();
        }

        final int mainMarkerIndex = this.mapView.getLayerManager().getLayers().indexOf(mainMarker);

        for (int i = 0; i < coordinates.length; i++) {
            Bitmap bitmap;

            if (i == coordinates.length - 1) {
                bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker_map_orange_normal));
            } else {
                bitmap = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.marker_map_blue_normal));
            }

            // A mapsforge marker centres its bitmap on the point. Shifting it up by half its
            // height puts the bitmap's bottom edge on the coordinate.
            RotateMarker marker = new RotateMarker(mapView, new LatLong(coordinates[i].y, coordinates[i].x), bitmap, 0, -bitmap.getHeight() / 2);

            // Each insert goes right after the position marker and pushes earlier inserts up. The
            // final order is the position marker, then the last point down to the first.
            this.mapView.getLayerManager().getLayers().add(mainMarkerIndex + 1, marker);
            routeMarkers.add(marker);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the surrounding layout from shifting when the button
     * toggles.
     */
    public void setRateButtonVisibility(boolean visibility) {
        rateBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRateButtonEnabled(boolean isEnabledBtn) {
        rateBtn.setEnabled(isEnabledBtn);
    }

    /**
     * Ratings 0 to 5 choose the button image. Any other value keeps the current image but still
     * applies the visibility.
     */
    public void setRateButtonVisibility(boolean visibility, int rate) {
        switch (rate) {
            case 0: {
                rateBtn.setImageResource(R.drawable.navig_activ_rate0_btn_state_list);
                break;
            }
            case 1: {
                rateBtn.setImageResource(R.drawable.navig_activ_rate1_btn_state_list);
                break;
            }
            case 2: {
                rateBtn.setImageResource(R.drawable.navig_activ_rate2_btn_state_list);
                break;
            }
            case 3: {
                rateBtn.setImageResource(R.drawable.navig_activ_rate3_btn_state_list);
                break;
            }
            case 4: {
                rateBtn.setImageResource(R.drawable.navig_activ_rate4_btn_state_list);
                break;
            }
            case 5: {
                rateBtn.setImageResource(R.drawable.navig_activ_rate5_btn_state_list);
                break;
            }
        }

        setRateButtonVisibility(visibility);
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * Activity results are forwarded to the current location helper when one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final LocationHelper locationHelper = ((DalmenoApplication) getApplication()).getCurrentLocationHelper();

        if (locationHelper != null) {
            locationHelper.consumeActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Close only hides the panel. Clear stops the service and opens the main screen. Pause and
     * resume only send actions, and the next state update swaps which of the two buttons is
     * visible. Home hides the panel at once and leaves without stopping the service.
     */
    private View.OnClickListener serviceNavigationBtnsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.service_navigation_close_btn: {
                    ((DalmenoApplication) getApplication()).setServiceDialogVisible(false);
                    setServiceDialogVisibility(false);
                    break;
                }
                case R.id.service_navigation_clear_button: {
                    startService(new Intent(NavigatorActivity.this, NavigationService.class).
                            setAction(NavigationService.ACTION_STOP));
                    ((DalmenoApplication) getApplication()).setServiceDialogVisible(false);
                    finish();
                    startActivity(new Intent(NavigatorActivity.this, MainActivity_.class));
                    break;
                }
                case R.id.service_navigation_pause_button: {
                    startService(new Intent(NavigatorActivity.this, NavigationService.class).
                            setAction(NavigationService.ACTION_PAUSE));
                    break;
                }
                case R.id.service_navigation_resume_button: {
                    startService(new Intent(NavigatorActivity.this, NavigationService.class).
                            setAction(NavigationService.ACTION_RESUME));
                    break;
                }
                case R.id.service_navigation_home_button: {
                    serviceNavigationLayout.setVisibility(View.GONE);
                    ((DalmenoApplication) getApplication()).setServiceDialogVisible(false);
                    finish();
                    startActivity(new Intent(NavigatorActivity.this, MainActivity_.class));
                    break;
                }
            }
        }
    };

    /**
     * A finish state goes to routeFinish. Any other state redraws the views and the map, updates
     * the warning, and syncs the panel with the playing flag.
     */
    @Override
    public void onNavigationState(NavigationServiceState state) {
        final NavigationState navigationState = state.navigationState;

        if (navigationState.isOnFinish()) {
            routeFinish(navigationState);
        } else {
            updateUI(navigationState);
            updateMapState(navigationState);

            // A road rating of 1 hides the warning. Other ratings only ever show it, so once shown
            // it stays visible until the rating is 1 again.
            if (navigationState.getCurrentRoadRating() == 1) {
                warningTV.setVisibility(View.GONE);
            } else {
                if (navigationState.getMetaData("isAngryRoadsNear", false)) {
                    warningTV.setVisibility(View.VISIBLE);
                }
            }

            // A paused service opens the panel automatically when it is not already visible, and
            // swaps the pause button for resume.
            if (!state.isPlaying) {
                if (serviceNavigationLayout.getVisibility() != View.VISIBLE) {
                    setServiceDialogVisibility(true);
                }

                serviceNavigationPauseBtn.setVisibility(View.GONE);
                serviceNavigationResumeBtn.setVisibility(View.VISIBLE);
            } else {
                serviceNavigationPauseBtn.setVisibility(View.VISIBLE);
                serviceNavigationResumeBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The rate button shows the road's rating only when the device is online and on the road.
     */
    public void updateUI(NavigationState state) {
        if (AppService.isOnline(this, this, false) && state.isOnRoad()) {
            setRateButtonVisibility(true, state.getCurrentRoadRating());
        } else {
            setRateButtonVisibility(false);
        }


        // The remaining distance is the distance to the next instruction plus the lengths of the
        // instructions after it, excluding the last one. For example, with 6 instructions and
        // current index 1, indices 2, 3 and 4 are added.
        double overallDistance = state.getDistanceToTheNextInstruction();

        for (int i = state.getCurrentInstructionIndex() + 1; i < state.getRoute().getInstructions().length - 1; i++) {
            overallDistance += state.getInstructionByIndex(i).getLength();
        }

        verticalSeekBar.setProgress(
                AppService.getProgresForHorisontalPrBar(state.getRoute().getDistance(), state.getRoute().getDistance() - overallDistance)
        );

        // Multiplying by 3.6 turns m/s into km/h. Below 1 km/h no estimate is made and the
        // previous arrival time stays on screen.
        if (!(state.getVelocity() * 3.6 < 1)) {
            // The value is in milliseconds. For example, 500 m at 10 m/s gives 50 × 1000 = 50000,
            // and the remaining instructions' times are then added before the sum is added to the
            // current time.
            long second = (long) (state.getDistanceToTheNextInstruction() / state.getVelocity() * 1000);

            for (int i = state.getCurrentInstructionIndex() + 1; i < state.getRoute().getInstructions().length - 1; i++) {
                second += state.getInstructionByIndex(i).getTime();
            }

            arrivalTimeTV.setText(AppService.getArrivelTimeForNavigator(new Date().getTime() + second));
        }

        topSignView.setImageResource(AppService.getInstructionResourceId(state.getNextInstruction().getSign()));

        // A value of -1 means there is no roundabout exit. A value of 2, for example, shows "2" on
        // the sign.
        if (state.getNextInstruction().exitFromRoundabout() > -1) {
            exitNumberTextView.setVisibility(View.VISIBLE);
            exitNumberTextView.setText(String.valueOf(state.getNextInstruction().exitFromRoundabout()));
        } else {
            exitNumberTextView.setText("");
            exitNumberTextView.setVisibility(View.GONE);
        }

        if (state.getNextInstruction().getStreetName() != null && !state.getNextInstruction().getStreetName().isEmpty()) {
            streetNameTextView.setVisibility(View.VISIBLE);
            streetNameTextView.setText(state.getNextInstruction().getStreetName());
        } else {
            streetNameTextView.setVisibility(View.GONE);
        }

        instructionDistanceTextView.setText(AppService.getDistanceForListView(state.getDistanceToTheNextInstruction(), this));

        overallTV.setText(AppService.getDistanceValueForNavigator(overallDistance));
        overallSignTV.setText(AppService.getKMorMforNavigator(overallDistance, this));

        Log.e("Analyser", "onNavigationState: VELOCITY: " + String.valueOf(Math.round(state.getVelocity() * 3.6)));

        // For example, 13.9 m/s × 3.6 = 50.04, which rounds to 50.
        speedTV.setText(String.valueOf(Math.round(state.getVelocity() * 3.6)));
    }

    /**
     * Replaces the base layer at index 0 and destroys any download layers. Online mode adds a
     * download layer on cache slot 0. Offline mode refreshes cache slot 1 and renders the map file
     * with the asset theme.
     */
    public void modeChanged(final boolean isOffline) {

        if (this.mapView.getLayerManager().getLayers().size() > 0) {
            this.mapView.getLayerManager().getLayers().remove(0);

            for (TileDownloadLayer downloadLayer : this.downloadLayers) {
                downloadLayer.onDestroy();
            }

            this.downloadLayers.clear();
        }

        if (!isOffline) {
            final TileDownloadLayer downloadLayer = new TileDownloadLayer(
                    tileCaches.get(0),
                    mapView.getModel().mapViewPosition,
                    DalmenoMapnik.BOTH,
                    AndroidGraphicFactory.INSTANCE
            ) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                    // Debug mode only: the pressed point is broadcast to NavigationService as if
                    // it were a location fix.
                    if (isDebugMode) {
                        Location loc = new Location("");
                        loc.setLatitude(tapLatLong.latitude);
                        loc.setLongitude(tapLatLong.longitude);

                        sendBroadcast(
                                new Intent(NavigationService.ACTION_DEBUG_LOCATION_UPDATE).putExtra("location", loc)
                        );
                    }

                    return false;
                }

                @Override
                public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                    // Any tap on the map closes an open rate popup. Returning false leaves the tap
                    // to the other layers.
                    if (ratePopupWindow != null) {
                        ratePopupWindow.close();
                    }

                    return false;
                }
            };

            this.mapView.getLayerManager().getLayers().add(0, downloadLayer);
            this.downloadLayers.add(downloadLayer);
        } else {
            // Refreshing slot 1 means the renderer uses the cache for the currently active offline
            // map code.
            changeSecondTileCache();

            try {
                TileRendererLayer tileRendererLayer = new TileRendererLayer(
                        tileCaches.get(1),
                        getMapFile(),
                        mapView.getModel().mapViewPosition,
                        false,
                        true,
                        true,
                        AndroidGraphicFactory.INSTANCE
                ) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                        if (isDebugMode) {
                            Location loc = new Location("");
                            loc.setLatitude(tapLatLong.latitude);
                            loc.setLongitude(tapLatLong.longitude);

                            sendBroadcast(
                                    new Intent(NavigationService.ACTION_DEBUG_LOCATION_UPDATE).putExtra("location", loc)
                            );
                        }

                        return false;
                    }

                    @Override
                    public boolean onTap(LatLong tapLatLong, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
                        if (ratePopupWindow != null) {
                            ratePopupWindow.close();
                        }

                        return false;
                    }
                };

                tileRendererLayer.setXmlRenderTheme(getRenderTheme());
                this.mapView.getLayerManager().getLayers().add(0, tileRendererLayer);
            } catch (Throwable t) {
                Log.e("offline data problem", t.toString());
                Crashlytics.logException(t);
                modeChanged(false);
            }
        }
    }
}
