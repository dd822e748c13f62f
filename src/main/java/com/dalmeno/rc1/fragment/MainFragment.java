/*
 * Shows a mapsforge map on which the user taps roads to select them, rates the selection with one
 * to five stars, and looks up road details with a long press. The map's layer list follows a fixed
 * order: index 0 holds the tile layer, index 1 holds a placeholder layer or the my-location
 * marker, and index 2 onward holds one black polyline per selected road, in the same order as
 * listOfRoads. Taps and long presses on the tile layer start GetRoadAsyncTask, whose result comes
 * back through getRoadHandling. The OK button in the rate popup starts SetRoadRateAsyncTask, whose
 * result comes back through setRoadRateHandling. modeChanged swaps the tile layer at index 0
 * between an online download layer and an offline renderer layer.
 */
package com.dalmeno.rc1.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.Road;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.BackPressListener;
import com.dalmeno.rc1.interfaces.DrawerListener;
import com.dalmeno.rc1.interfaces.GetRoadHandling;
import com.dalmeno.rc1.interfaces.InternalLocationListener;
import com.dalmeno.rc1.interfaces.LoginListener;
import com.dalmeno.rc1.interfaces.Offlinable;
import com.dalmeno.rc1.interfaces.ServiceAndOfflineLayoutsHelper;
import com.dalmeno.rc1.mapsforge.MapViewFragmentTemplate;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GA;
import com.dalmeno.rc1.utils.GetRoadAsyncTask;
import com.dalmeno.rc1.utils.DalmenoMapnik;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.Searchable;
import com.dalmeno.rc1.utils.SetRoadRateAsyncTask;
import com.dalmeno.rc1.utils.location.LocationHelper;
import com.dalmeno.rc1.utils.location.LocationServiceAvailabilityListener;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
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

public class MainFragment extends MapViewFragmentTemplate implements GetRoadHandling, Offlinable, XmlRenderThemeMenuCallback, Searchable, BackPressListener, DrawerListener, InternalLocationListener, LocationServiceAvailabilityListener {
    private LocationHelper locationHelper;
    /**
     * Holds the download layers created by modeChanged, so onPause, onResume and the next mode
     * switch can reach them after they are added to the map.
     */
    protected List<TileDownloadLayer> downloadLayers = new ArrayList<TileDownloadLayer>();

    /**
     * False until the first location fix has been handled after the view was created. While it
     * stays false, the next fix recenters the map.
     */
    private boolean isLocated = false;

    private ImageButton circleRouteBtn;
    private ImageButton circleLocationBtn;
    private ViewGroup circleRateBtnHolder;
    /**
     * Geo point of the last long press. showPopupRoadInfo uses it both to animate the map and to
     * anchor the info popup.
     */
    private LatLong currentRoadInfoGP;

    /**
     * Kept equal to listOfRoads.size(). It is incremented, decremented and cleared next to every
     * add, remove and clear of that list.
     */
    private int countOfRoads = 0;
    /**
     * Selected roads. The road at list index i is drawn by the polyline at layer index i + 2.
     */
    private List<Road> listOfRoads = new ArrayList<>();
    private ProgressBar progressBar;
    private PopupWindow popupRateWindow;
    private RelativeLayout shadowLayout;
    private RelativeLayout sharingLayout;

    private TextView ratePopupRoadCountTV;
    private TextView ratePopupQualityTV;
    private TextView ratePopupDistanceTV;
    private ImageButton star1Btn;
    private ImageButton star2Btn;
    private ImageButton star3Btn;
    private ImageButton star4Btn;
    private ImageButton star5Btn;
    private Button ratePopupOKBtn;
    private ImageView ratePopupKMBackView;
    /**
     * Star value sent with the rating. Opening the popup resets it to 3, and a star press sets it
     * to between 1 and 5.
     */
    private int rate;

    /**
     * Starts true and is cleared on the first onResume. Nothing else in this class reads it.
     */
    private boolean invokeOnResumeAtFierst = true;

    /**
     * Resets isLocated so that a recreated view recenters on its first fix. Builds a
     * LocationHelper that reports both availability and location changes back to this fragment.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isLocated = false;
        final View mainView = super.onCreateView(inflater, container, savedInstanceState);

        DalmenoApplication.screen(GA.MAIN_SCREEN);

        locationHelper = LocationHelper.of((DalmenoApplication) getActivity().getApplication(), this, this);

        return mainView;
    }

    @Override
    protected int getMapViewId() {
        return R.id.mapview;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    /**
     * Destroys the location helper before the base class tears down the view, so no location
     * updates arrive for a view that is gone.
     */
    @Override
    public void onDestroyView() {
        locationHelper.destroy();
        super.onDestroyView();
    }

    /**
     * Builds the render-theme categories from the theme's default style layer plus the categories
     * of each enabled overlay of that layer. Returns null and logs a warning when the default id
     * names no layer.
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
     * Loads the road-rating theme from the app assets and passes this fragment as the menu
     * callback, so getCategories decides which categories render. On failure it logs the exception
     * and returns null.
     */
    @Override
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(getActivity().getAssets(), "", "renderthemes/roadrating.xml", this);
        } catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;

    }

    /**
     * Uses the base class's initial position only in offline mode with an active offline data
     * code. Every other case starts at a fixed coordinate at zoom 5.
     */
    @Override
    protected MapPosition getInitialPosition() {
        boolean offline = Preferences.of(getActivity()).isOffline();
        if (offline && OfflineDataProgress.of(getActivity()).getActiveCode() != null) return super.getInitialPosition();
        return new MapPosition(new LatLong(48.912671020816695, 24.751081466674805), (byte) 5);
    }

    /**
     * Sets up the layer order the rest of the class relies on. modeChanged puts the tile layer at
     * index 0, and a layer that draws nothing is appended at index 1 as a slot that
     * setMyLocationMarker later replaces. With that slot filled, road polylines always start at
     * index 2.
     */
    @Override
    protected void createLayers() {
        // Picks the first tile layer from the saved offline preference.
        modeChanged(Preferences.of(getActivity()).isOffline());

        //create min/max zoom levels
        mapView.getModel().mapViewPosition.setZoomLevelMin(DalmenoMapnik.BOTH.getZoomLevelMin());
        // Applies the same zoom bounds to the map model and to the zoom controls, so the controls
        // cannot step past what the model accepts.
        mapView.getModel().mapViewPosition.setZoomLevelMax(DalmenoMapnik.BOTH.getZoomLevelMax());

        mapView.getMapZoomControls().setZoomLevelMin(DalmenoMapnik.BOTH.getZoomLevelMin());
        mapView.getMapZoomControls().setZoomLevelMax(DalmenoMapnik.BOTH.getZoomLevelMax());

        Layer invisibleLayer = new Layer() {
            @Override
            public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
            }
        };
        mapView.getLayerManager().getLayers().add(invisibleLayer);

        final DalmenoApplication application = (DalmenoApplication) getActivity().getApplication();
        // Each time the map moves, stores the new position and the visible bounding box in the
        // application object. createControls and modeChanged read the stored position back to
        // restore the view.
        mapView.getModel().mapViewPosition.addObserver(new Observer() {
            @Override
            public void onChange() {
                application.setMapPosition(mapView.getModel().mapViewPosition.getMapPosition());

                BoundingBox boundingBox = MapPositionUtil.getBoundingBox(
                        application.getMapPosition(),
                        mapView.getDimension(),
                        mapView.getModel().displayModel.getTileSize());
                application.setBoundingBox(boundingBox);
            }
        });

        // Places the location marker from the saved last location straight away. It also recenters
        // the map, because isLocated is still false here.
        Location lastLocation = Preferences.of(getActivity()).getLastLocation();
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }


    /**
     * Wires the floating buttons and popups, then restores the viewport. The stored map position
     * wins if it lies inside the map. Otherwise the last known location is used at zoom 14 and the
     * marker is placed.
     */
    @Override
    protected void createControls() {
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[] {R.string.menu_option_search, R.string.menu_option_statistic});
        ((ToolbarListener) getActivity()).changeTitle(R.string.roads_rating);

        // The built-in zoom controls are turned off.
        mapView.setBuiltInZoomControls(false);

        // Both popups must be initialised before any button listener can fire, because those
        // listeners use their views.
        initRatePopupWindow();
        initSharingLayout();

        circleRouteBtn = (ImageButton) getLayout().findViewById(R.id.main_activity_circle_route_button);
        circleRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While navigation state exists, the route button shows the service layout instead
                // of opening RoutesFragment.
                if (((DalmenoApplication) getActivity().getApplication()).getNavigationState() != null) {
                    ((ServiceAndOfflineLayoutsHelper) getActivity()).showServiceLayout();
                } else {
                    ((ToolbarListener) getActivity()).startFragment(RoutesFragment.class);
                }
            }
        });

        circleLocationBtn = (ImageButton) getLayout().findViewById(R.id.main_activity_circle_location_button);
        circleLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts coarse updates on each press. The map only jumps if the application
                // already has a last location, which it then also feeds to onLocationChanged to
                // refresh the marker.
                locationHelper.startLocationUpdatesCoarse();
                Location location = ((DalmenoApplication) getActivity().getApplication()).getCurrentLastLocation();
                if (location != null) {
                    LatLong myPosition = new LatLong(location.getLatitude(), location.getLongitude());
                    mapView.getModel().mapViewPosition.animateTo(myPosition);

                    onLocationChanged(location);
                }
            }
        });

        circleRateBtnHolder = (ViewGroup) getLayout().findViewById(R.id.main_activity_circle_rate_button_holder);
        // Child 0 of the holder is the rate button and child 1 is the road-count text that
        // getRoadHandling updates.
        circleRateBtnHolder.getChildAt(0).setOnClickListener(circleRateBtnListener);

        progressBar = (ProgressBar) getLayout().findViewById(R.id.main_activity_progress_bar);

        Location lastLocation = ((DalmenoApplication) getActivity().getApplication()).getCurrentLastLocation();
        MapPosition mapPosition = ((DalmenoApplication) getActivity().getApplication()).getMapPosition();
        if (mapPosition != null && isInMap(mapPosition.latLong)) {
            mapView.setCenter(mapPosition.latLong);
            mapView.setZoomLevel(mapPosition.zoomLevel);
        } else if (lastLocation != null) {
            LatLong myPosition = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
            if (isInMap(myPosition)) {
                mapView.setCenter(myPosition);
                mapView.setZoomLevel((byte) 14);
            }

            // The marker is placed even when the location is outside the map and no recentering
            // happens.
            setMyLocationMarker(lastLocation);
        }
    }

    /**
     * Cache index 0 is the online cache, created with the persistence flag set. Index 1 is the
     * offline cache and exists only when there is an active offline data code.
     */
    @Override
    protected void createTileCaches() {
        tileCaches.add(AndroidUtil.createTileCache(getActivity(), "online",
                mapView.getModel().displayModel.getTileSize(), this.getScreenRatio(),
                mapView.getModel().frameBufferModel.getOverdrawFactor(), true));

        changeSecondTileCache();
    }

    /**
     * Creates a cache named after the active offline code and puts it at index 1, appending it or
     * replacing the previous one. Nothing changes when there is no active code, so index 1 may
     * still be missing afterwards.
     */
    private void changeSecondTileCache() {
        String code = OfflineDataProgress.of(getActivity()).getActiveCode();
        if (code != null) {
            TileCache cache = AndroidUtil.createTileCache(getActivity(), "offline-" + code,
                    mapView.getModel().displayModel.getTileSize(),
                    this.getScreenRatio(),
                    mapView.getModel().frameBufferModel.getOverdrawFactor());

            if (tileCaches.size() == 1) {
                tileCaches.add(cache);
            } else {
                tileCaches.set(1, cache);
            }
        }
    }

    /**
     * Download layers are paused with the fragment and resumed in onResume, which stops and
     * restarts their tile fetching.
     */
    @Override
    public void onPause() {
        for (TileDownloadLayer layer : downloadLayers) {
            layer.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-applies the toolbar menu order and title each time the fragment comes back to the
        // front, and registers this fragment as the current one.
        super.onResume();

        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[] {R.string.menu_option_search, R.string.menu_option_statistic});
        ((ToolbarListener) getActivity()).changeTitle(R.string.roads_rating);
        ((ToolbarListener) getActivity()).setCurrentFragment(this);

        for (TileDownloadLayer layer : downloadLayers) {
            layer.onResume();
        }

        if (invokeOnResumeAtFierst) {
            invokeOnResumeAtFierst = false;
        }
    }

    /**
     * Removes layers from the end down to a size of 2, which deletes every road polyline but keeps
     * the tile layer and the marker slot. For example, with 5 layers, indices 4, 3 and 2 are
     * removed. Also closes the rate popup and shows the route button again in place of the rate
     * button.
     */
    private void clearAllRoads() {
        listOfRoads.clear();
        countOfRoads = 0;
        for (int i = mapView.getLayerManager().getLayers().size(); i > 2; i--) {
            mapView.getLayerManager().getLayers().remove(i - 1);
        }

        popupRateWindow.dismiss();
        shadowLayout.setVisibility(View.GONE);
        circleRouteBtn.setVisibility(View.VISIBLE);
        circleRateBtnHolder.setVisibility(View.GONE);
        mapView.invalidate();
    }

    /**
     * Attaches one shared listener to the four sharing buttons. The close button hides the sharing
     * overlay and brings the map back.
     */
    private void initSharingLayout() {
        sharingLayout = (RelativeLayout) getLayout().findViewById(R.id.activity_main_sharing_layout);

        ImageButton vkontakteButton = (ImageButton) getLayout().findViewById(R.id.sharing_vk_button);
        ImageButton facebookButton = (ImageButton) getLayout().findViewById(R.id.sharing_fb_button);
        ImageButton twitterButton = (ImageButton) getLayout().findViewById(R.id.sharing_twitter_button);
        ImageButton googleButton = (ImageButton) getLayout().findViewById(R.id.sharing_google_button);

        vkontakteButton.setOnClickListener(sharingBtnsListener);
        facebookButton.setOnClickListener(sharingBtnsListener);
        twitterButton.setOnClickListener(sharingBtnsListener);
        googleButton.setOnClickListener(sharingBtnsListener);

        getLayout().findViewById(R.id.sharing_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharingLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Inflates the rate popup once per view and keeps references to its controls. Later listeners
     * only change their state.
     */
    private void initRatePopupWindow() {
        shadowLayout = (RelativeLayout) getLayout().findViewById(R.id.activity_main_shadow_layout);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View ratePopup = inflater.inflate(R.layout.popup_rate_layout, mapView, false);

        popupRateWindow = new PopupWindow(ratePopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Back closes the popup but keeps the selection, so the rate button reappears.
        ratePopup.findViewById(R.id.popup_rate_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupRateWindow.dismiss();
                circleRateBtnHolder.setVisibility(View.VISIBLE);
                shadowLayout.setVisibility(View.GONE);
            }
        });

        // Clear closes the popup and also discards every selected road.
        ratePopup.findViewById(R.id.popup_rate_clear_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllRoads();
            }
        });

        ratePopupRoadCountTV = (TextView) ratePopup.findViewById(R.id.popup_rate_roads_count_textview);
        ratePopupQualityTV = (TextView) ratePopup.findViewById(R.id.popup_rate_quality_textview);
        ratePopupDistanceTV = (TextView) ratePopup.findViewById(R.id.popup_rate_distance_tv);

        star1Btn = (ImageButton) ratePopup.findViewById(R.id.popup_rate_star1_btn);
        star2Btn = (ImageButton) ratePopup.findViewById(R.id.popup_rate_star2_btn);
        star3Btn = (ImageButton) ratePopup.findViewById(R.id.popup_rate_star3_btn);
        star4Btn = (ImageButton) ratePopup.findViewById(R.id.popup_rate_star4_btn);
        star5Btn = (ImageButton) ratePopup.findViewById(R.id.popup_rate_star5_btn);

        star1Btn.setOnClickListener(starBtnsListener);
        star2Btn.setOnClickListener(starBtnsListener);
        star3Btn.setOnClickListener(starBtnsListener);
        star4Btn.setOnClickListener(starBtnsListener);
        star5Btn.setOnClickListener(starBtnsListener);

        ratePopupOKBtn = (Button) ratePopup.findViewById(R.id.popup_rate_ok_btn);
        // OK stays disabled until a star is pressed.
        ratePopupOKBtn.setEnabled(false);
        ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_disable_background_selector);
        ratePopupOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the rating only when online. The result arrives in setRoadRateHandling.
                if (AppService.isOnline(getActivity(), getActivity())) {
                    new SetRoadRateAsyncTask(getActivity(), MainFragment.this, rate).execute(listOfRoads.toArray(new Road[1]));
                }
            }
        });

        ratePopupKMBackView = (ImageView) ratePopup.findViewById(R.id.popup_rate_km_back_view);

    }

    /**
     * Opens the rate popup centered on the map with a dark backdrop and resets the form. The rate
     * goes back to 3, all stars return to the neutral image and start animating, and OK is
     * disabled.
     */
    private View.OnClickListener circleRateBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rate = 3;

            shadowLayout.setVisibility(View.VISIBLE);
            circleRateBtnHolder.setVisibility(View.INVISIBLE);

            popupRateWindow.showAtLocation(mapView, Gravity.CENTER, 0, 0);

            ratePopupRoadCountTV.setText(
                    getResources().getString(R.string.popup_rate_roads_count_textview_text) + " " + countOfRoads);

            // Sums getLength over the selected roads, divides by 1000 and rounds. For example,
            // lengths 1200 and 2700 give 3900, then 3.9, which is shown as 4.
            double distance = 0;
            for (int i = 0; i < listOfRoads.size(); i++) {
                distance += listOfRoads.get(i).getLength();
            }
            distance = Math.round(distance / 1000);

            ratePopupDistanceTV.setText(String.valueOf((int) distance));

            ratePopupKMBackView.setImageResource(R.drawable.rate0_km_bg);

            star1Btn.setImageResource(R.drawable.rate0_star_pressed);
            star2Btn.setImageResource(R.drawable.rate0_star_pressed);
            star3Btn.setImageResource(R.drawable.rate0_star_pressed);
            star4Btn.setImageResource(R.drawable.rate0_star_pressed);
            star5Btn.setImageResource(R.drawable.rate0_star_pressed);

            ratePopupQualityTV.setText(R.string.popup_rate_your_rate);
            ratePopupQualityTV.setTextColor(getResources().getColor(R.color.black));

            ratePopupOKBtn.setEnabled(false);
            ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_disable_background_selector);

            Animation starsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.stars_anim);
            star1Btn.startAnimation(starsAnimation);
            star2Btn.startAnimation(starsAnimation);
            star3Btn.startAnimation(starsAnimation);
            star4Btn.startAnimation(starsAnimation);
            star5Btn.startAnimation(starsAnimation);
        }
    };

    /**
     * Matches the four sharing button ids.
     */
    private View.OnClickListener sharingBtnsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.sharing_vk_button:
                    break;
                case R.id.sharing_fb_button:
                    break;
                case R.id.sharing_twitter_button:
                    break;
                case R.id.sharing_google_button:
                    break;
            }
        }
    };

    /**
     * A star press enables OK, stops the star animation and sets rate to that star's number. Stars
     * up to the pressed one get that rate's image and the rest get the neutral one. The distance
     * background and the quality text colour also follow the rate; for example, star 4 gives four
     * rate-4 stars and one empty star.
     */
    private View.OnClickListener starBtnsListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            ratePopupOKBtn.setEnabled(true);
            ratePopupOKBtn.setBackgroundResource(R.drawable.popup_rate_ok_btn_background_selector);

            star1Btn.clearAnimation();
            star2Btn.clearAnimation();
            star3Btn.clearAnimation();
            star4Btn.clearAnimation();
            star5Btn.clearAnimation();

            switch (view.getId()) {
                case R.id.popup_rate_star1_btn:
                    rate = 1;

                    ratePopupKMBackView.setImageResource(R.drawable.rate1_km_bg);

                    star1Btn.setImageResource(R.drawable.popup_rate_star1_btn_selector);
                    star2Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);
                    star3Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);
                    star4Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);
                    star5Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);

                    ratePopupQualityTV.setText(R.string.popup_rate_quality_1);
                    ratePopupQualityTV.setTextColor(getResources().getColor(R.color.rate_1));
                    break;
                case R.id.popup_rate_star2_btn:
                    rate = 2;

                    ratePopupKMBackView.setImageResource(R.drawable.rate2_km_bg);

                    star1Btn.setImageResource(R.drawable.popup_rate_star2_btn_selector);
                    star2Btn.setImageResource(R.drawable.popup_rate_star2_btn_selector);
                    star3Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);
                    star4Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);
                    star5Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);

                    ratePopupQualityTV.setText(R.string.popup_rate_quality_2);
                    ratePopupQualityTV.setTextColor(getResources().getColor(R.color.rate_2));
                    break;
                case R.id.popup_rate_star3_btn:
                    rate = 3;

                    ratePopupKMBackView.setImageResource(R.drawable.rate3_km_bg);

                    star1Btn.setImageResource(R.drawable.popup_rate_star3_btn_selector);
                    star2Btn.setImageResource(R.drawable.popup_rate_star3_btn_selector);
                    star3Btn.setImageResource(R.drawable.popup_rate_star3_btn_selector);
                    star4Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);
                    star5Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);

                    ratePopupQualityTV.setText(R.string.popup_rate_quality_3);
                    ratePopupQualityTV.setTextColor(getResources().getColor(R.color.rate_3));
                    break;
                case R.id.popup_rate_star4_btn:
                    rate = 4;

                    ratePopupKMBackView.setImageResource(R.drawable.rate4_km_bg);

                    star1Btn.setImageResource(R.drawable.popup_rate_star4_btn_selector);
                    star2Btn.setImageResource(R.drawable.popup_rate_star4_btn_selector);
                    star3Btn.setImageResource(R.drawable.popup_rate_star4_btn_selector);
                    star4Btn.setImageResource(R.drawable.popup_rate_star4_btn_selector);
                    star5Btn.setImageResource(R.drawable.popup_rate_star0_btn_selector);

                    ratePopupQualityTV.setText(R.string.popup_rate_quality_4);
                    ratePopupQualityTV.setTextColor(getResources().getColor(R.color.rate_4));
                    break;
                case R.id.popup_rate_star5_btn:
                    rate = 5;

                    ratePopupKMBackView.setImageResource(R.drawable.rate5_km_bg);

                    star1Btn.setImageResource(R.drawable.popup_rate_star5_btn_selector);
                    star2Btn.setImageResource(R.drawable.popup_rate_star5_btn_selector);
                    star3Btn.setImageResource(R.drawable.popup_rate_star5_btn_selector);
                    star4Btn.setImageResource(R.drawable.popup_rate_star5_btn_selector);
                    star5Btn.setImageResource(R.drawable.popup_rate_star5_btn_selector);

                    ratePopupQualityTV.setText(R.string.popup_rate_quality_5);
                    ratePopupQualityTV.setTextColor(getResources().getColor(R.color.rate_5));
                    break;
            }
        }
    };

    //////////////////////    Road Handling methods    ///////////////////////////////////
    @Override
    public void getRoadHandling(Road road, boolean isComingFromLongPress) {
        // Handles the result of GetRoadAsyncTask by hiding the progress bar first. A null road or
        // geometry only clears the spinner. A road already selected is handled by
        // checkRoadIdForAvailable, and then the counter is refreshed. When the count reaches 0,
        // the route button replaces the rate button.
        progressBar.setVisibility(View.GONE);
        if (road == null || road.getGeometry() == null) {
            return;
        }

        if (checkRoadIdForAvailable(road, isComingFromLongPress)) {
            TextView roadsCountTextView = (TextView) circleRateBtnHolder.getChildAt(1);
            roadsCountTextView.setText(String.valueOf(countOfRoads));
            if (countOfRoads == 0) {
                circleRateBtnHolder.setVisibility(View.GONE);
                circleRouteBtn.setVisibility(View.VISIBLE);
            }
            return;
        }

        // A new road is drawn as a 6-pixel black stroke. JTS coordinates hold longitude in x and
        // latitude in y, so each one becomes LatLong(y, x).
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6);
        Coordinate[] coordinates = road.getGeometry().getCoordinates();
        Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
        List<LatLong> latLongs = polyline.getLatLongs();
        for (Coordinate coordinate : coordinates) {
            latLongs.add(new LatLong(coordinate.y, coordinate.x));
        }
        // The polyline is appended at the end, so its layer index is the road's future list index
        // plus 2.
        mapView.getLayerManager().getLayers().add(polyline);

        countOfRoads++;
        circleRateBtnHolder.setVisibility(View.VISIBLE);
        circleRouteBtn.setVisibility(View.GONE);

        ((TextView) circleRateBtnHolder.getChildAt(1)).setText(String.valueOf(countOfRoads));
        listOfRoads.add(road);

        // A long press also opens the info popup for a newly added road. A plain tap only selects
        // it.
        if (isComingFromLongPress) {
            showPopupRoadInfo(road);
        }
    }

    /**
     * Finds a selected road with the same OSM id. For a long press it shows the info popup and
     * leaves the selection as it is. For a tap it deselects the road by removing its polyline at
     * list index + 2 and then the list entry. Returns false when the road is not selected yet.
     */
    private boolean checkRoadIdForAvailable(Road road, boolean isComingFromLongPress) {
        for (int i = 0; i < listOfRoads.size(); i++) {
            if (listOfRoads.get(i).getOsmId() == road.getOsmId()) {
                if (isComingFromLongPress) {
                    showPopupRoadInfo(road);
                    return true;
                }
                // Relies on the layer order: for example, the road at list index 0 is drawn by the
                // polyline at layer index 2.
                mapView.getLayerManager().getLayers().remove(i + 2);
                mapView.invalidate();

                listOfRoads.remove(i);
                countOfRoads--;

                return true;
            }
        }
        return false;
    }

    /**
     * Centers the map on the last long-press point and adds an info view as a child of the map,
     * anchored bottom-center at that point so it follows the map. The name shows the road name,
     * else its ref, else nothing. The date line is hidden when no last update is known.
     */
    private void showPopupRoadInfo(Road road) {
        mapView.getModel().mapViewPosition.animateTo(currentRoadInfoGP);

        View popupView = LayoutInflater.from(this.getContext()).inflate(R.layout.popup_road_info_layout, mapView, false);
        TextView roadNameTV = (TextView) popupView.findViewById(R.id.popup_road_info_roadname_tv);
        TextView allCountOfRatesTV = (TextView) popupView.findViewById(R.id.popup_road_info_all_rates_tv);
        TextView lastRateDateTV = (TextView) popupView.findViewById(R.id.popup_road_info_date_tv);

        roadNameTV.setVisibility(View.VISIBLE);
        allCountOfRatesTV.setVisibility(View.VISIBLE);
        lastRateDateTV.setVisibility(View.VISIBLE);

        if (road.getName() == null) {
            if (road.getRef() == null) {
                roadNameTV.setVisibility(View.GONE);
            } else {
                roadNameTV.setText(road.getRef());
            }
        } else {
            roadNameTV.setText(road.getName());
        }

        allCountOfRatesTV.setText(getResources().getString(R.string.all_ratings) + " " + road.getAssessmentsNumber());

        // The date uses the device locale with the full month name, for example 05 March 2021 in
        // English.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        if (road.getLastUpdated() == null) {
            lastRateDateTV.setVisibility(View.GONE);
        } else {
            String currentDateTimeString = sdf.format(road.getLastUpdated());
            lastRateDateTV.setText(getResources().getString(R.string.last_rate) + " " + currentDateTimeString);
        }

        mapView.addView(popupView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, currentRoadInfoGP, MapView.LayoutParams.Alignment.BOTTOM_CENTER));
    }

    /**
     * Removes every map child whose id is the info popup layout id and reports whether any was
     * removed. After a removal, i is decremented because the following children shift down by one.
     */
    public boolean destroyRoadInfoPopup() {
        boolean isHasPopup = false;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getId() == R.id.popup_road_info_layout) {
                mapView.removeViewAt(i);
                isHasPopup = true;
                i--;
            }
        }

        return isHasPopup;
    }

    //////////////////////    Set Road Rate method    ///////////////////////////////////
    @Override
    public void setRoadRateHandling(boolean isSuccessful) {
        // On success, clears the selection and shows the sharing overlay instead of the map. After
        // 3000 ms the map comes back unless the overlay was already closed, and the activity
        // refreshes the user's statistics. On failure, the selection is cleared as well and an
        // error toast is shown.
        if (isSuccessful) {
            clearAllRoads();
            sharingLayout.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sharingLayout.getVisibility() == View.VISIBLE) {
                        sharingLayout.setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);
                    }
                }
            }, 3000);
            ((LoginListener)getActivity()).changeMyStatistic();
        } else {
            clearAllRoads();
            Toast.makeText(getActivity(), R.string.error_road_rate_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the new marker at layer index 1, replacing the placeholder or the previous marker.
     * Nothing changes if the bitmap could not be made or the layer list has fewer than two layers.
     * After the removal, the marker is inserted at index 1 or appended, and either way ends up at
     * index 1.
     */
    private void setMyLocationMarker(Location location) {
        Marker newMarker = createMarker(new LatLong(location.getLatitude(), location.getLongitude()), R.drawable.ico_mylocation);
        if (newMarker != null && mapView.getLayerManager().getLayers().size() > 1) {
            mapView.getLayerManager().getLayers().remove(1);
            if (mapView.getLayerManager().getLayers().size() > 1) {
                mapView.getLayerManager().getLayers().add(1, newMarker);
            } else {
                mapView.getLayerManager().getLayers().add(newMarker);
            }
        }
    }

    /**
     * The vertical offset of minus half the bitmap height places the bottom edge of the icon on
     * the point. Returns null when the drawable cannot be converted.
     */
    private Marker createMarker(LatLong p, int resourceId) {
        Drawable drawable = getResources().getDrawable(resourceId);
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

        return bitmap == null ? null : new Marker(p, bitmap, 0, -bitmap.getHeight() / 2);
    }

    /**
     * Returns false when the press was used here and true to let the activity handle it. Each
     * press undoes one step in order: first the rate popup, then any info popup, then the road
     * selection.
     */
    @Override
    public boolean onBackPressed() {
        if (popupRateWindow.isShowing()) {
            popupRateWindow.dismiss();
            circleRateBtnHolder.setVisibility(View.VISIBLE);
            shadowLayout.setVisibility(View.GONE);
            return false;
        } else if (destroyRoadInfoPopup()) {
            return false;
        } else if (countOfRoads > 0) {
            clearAllRoads();
            return false;
        }
        return true;
    }

    @Override
    public void onSearch(SearchListObject searchObject) {
        // JTS envelopes hold longitude in x and latitude in y, so the bounding box is built as min
        // latitude, min longitude, max latitude, max longitude.
        Envelope envelope = searchObject.getEnvelope();
        BoundingBox boundingBox = new BoundingBox(envelope.getMinY(),
                envelope.getMinX(), envelope.getMaxY(),
                envelope.getMaxX());

        byte zoom = LatLongUtils.zoomForBounds(mapView.getDimension(), boundingBox, mapView.getModel().displayModel.getTileSize());

        boolean isOffline = Preferences.of(getActivity()).isOffline();

        // In offline mode without a network connection, the computed fit zoom is replaced by 12.
        if (isOffline && !AppService.isOnline(getActivity(), getActivity(), false)) zoom = 12;

        mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(
                boundingBox.getCenterPoint(),
                zoom));
    }

    /**
     * Slide offsets above 0.5 are ignored. At 0.5 or below, an open rate popup is closed as if
     * back had been pressed on it.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (slideOffset > 0.5) return;

        if (popupRateWindow.isShowing()) {
            popupRateWindow.dismiss();
            circleRateBtnHolder.setVisibility(View.VISIBLE);
            shadowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every fix moves the location marker. Only the first fix after the view is created animates
     * the map to zoom 16, and only if the point lies in the map. isLocated is set even when the
     * point is outside, so later fixes never recenter.
     */
    @Override
    public void onLocationChanged(final Location location) {
        if (mapView == null || location == null) {
            return;
        }

        setMyLocationMarker(location);

        if (!this.isLocated) {
            LatLong myPosition = new LatLong(location.getLatitude(), location.getLongitude());
            if (isInMap(myPosition)) {
                mapView.getModel().mapViewPosition.animateTo(myPosition);
                mapView.getModel().mapViewPosition.setZoomLevel((byte) 16);
            }
            this.isLocated = true;
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the location helper.
        locationHelper.consumeActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void available(LocationHelper locationHelper) {
        // Starts coarse updates as soon as a location provider reports itself available.
        locationHelper.startLocationUpdatesCoarse();
    }

    @Override
    public void unavailable(LocationHelper locationHelper) {
        // Only the helper of type google-play falls back to the native helper. The old helper is
        // destroyed first so two helpers never run at once.
        if (locationHelper.type().equals("google-play")) {
            if (this.locationHelper != null) {
                this.locationHelper.destroy();
            }

            this.locationHelper = LocationHelper.of((DalmenoApplication) getActivity().getApplication(), LocationHelper.NATIVE, this, this);
        }
    }

    /**
     * Removes the current tile layer at index 0 and installs the layer for the new mode at that
     * index, keeping the marker slot and polylines after it. The removal only happens when index 0
     * holds a TileLayer, so the first call from createLayers, on an empty map, just adds.
     */
    @Override
    public void modeChanged(boolean isOffline) {
        if (mapView.getLayerManager().getLayers().size() > 0 && mapView.getLayerManager().getLayers().get(0) instanceof TileLayer) {
            Layer removed = mapView.getLayerManager().getLayers().remove(0);
            // Renderer layers are destroyed directly. Download layers are destroyed through the
            // list, which is then emptied.
            if (removed instanceof TileRendererLayer)
                removed.onDestroy();

            for (TileDownloadLayer layer : downloadLayers) {
                layer.onDestroy();
            }
            downloadLayers.clear();
        }

        if (!isOffline) {
            // The online layer downloads tiles into cache 0 and handles map gestures.
            TileDownloadLayer downloadLayer = new TileDownloadLayer(tileCaches.get(0), mapView.getModel().mapViewPosition, DalmenoMapnik.BOTH, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    // A long press closes any open info popup, remembers the point for
                    // showPopupRoadInfo, and asks the server for the road with the long-press flag
                    // set. Without a network it stops after storing the point.
                    destroyRoadInfoPopup();

                    currentRoadInfoGP = tapLatLong;
                    if (!AppService.isOnline(getActivity(), getActivity())) return false;
                    progressBar.setVisibility(View.VISIBLE);
                    new GetRoadAsyncTask(MainFragment.this,
                            mapView.getModel().mapViewPosition.getZoomLevel(), true, getActivity()).execute(new Coordinate(currentRoadInfoGP.longitude, currentRoadInfoGP.latitude));
                    return super.onLongPress(tapLatLong, layerXY, tapXY);
                }

                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    // A tap that closes an info popup, or that happens while the rate popup is
                    // open, is consumed and starts no lookup. Otherwise the lookup runs with the
                    // flag cleared, which toggles the road's selection.
                    if (destroyRoadInfoPopup()) return false;

                    if (popupRateWindow.isShowing()) {
                        return false;
                    }

                    if (!AppService.isOnline(getActivity(), getActivity())) return false;
                    progressBar.setVisibility(View.VISIBLE);
                    new GetRoadAsyncTask(MainFragment.this,
                            mapView.getModel().mapViewPosition.getZoomLevel(), false, getActivity()).execute(new Coordinate(tapLatLong.longitude, tapLatLong.latitude));

                    return false;
                }
            };

            mapView.getLayerManager().getLayers().add(0, downloadLayer);
            downloadLayers.add(downloadLayer);
            // A layer added while the fragment is already resumed would miss onResume, so it is
            // resumed here.
            if (isResumed())
                downloadLayer.onResume();

            // Brings back the stored viewport, so switching modes does not move the map.
            MapPosition mapPosition = ((DalmenoApplication) getActivity().getApplication()).getMapPosition();
            if (mapPosition != null && isInMap(mapPosition.latLong)) {
                mapView.setCenter(mapPosition.latLong);
                mapView.setZoomLevel(mapPosition.zoomLevel);
            }
        } else {
            // Makes sure cache 1 matches the active offline code before the renderer uses it.
            changeSecondTileCache();

            try {
                // The offline layer renders the local map file into cache 1. Its gesture handlers
                // work the same way as the online layer's, so road lookups still need a network.
                TileRendererLayer renderLayer = new TileRendererLayer(tileCaches.get(1), getMapFile(),
                        mapView.getModel().mapViewPosition,
                        false, true, true, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                        destroyRoadInfoPopup();

                        currentRoadInfoGP = tapLatLong;
                        if (!AppService.isOnline(getActivity(), getActivity())) return false;
                        progressBar.setVisibility(View.VISIBLE);
                        new GetRoadAsyncTask(MainFragment.this,
                                mapView.getModel().mapViewPosition.getZoomLevel(), true, getActivity()).execute(new Coordinate(currentRoadInfoGP.longitude, currentRoadInfoGP.latitude));
                        return super.onLongPress(tapLatLong, layerXY, tapXY);
                    }

                    @Override
                    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                        if (destroyRoadInfoPopup()) return false;

                        if (popupRateWindow.isShowing()) {
                            return false;
                        }

                        if (!AppService.isOnline(getActivity(), getActivity())) return false;
                        progressBar.setVisibility(View.VISIBLE);
                        new GetRoadAsyncTask(MainFragment.this,
                                mapView.getModel().mapViewPosition.getZoomLevel(), false, getActivity()).execute(new Coordinate(tapLatLong.longitude, tapLatLong.latitude));

                        return false;
                    }
                };
                renderLayer.setXmlRenderTheme(this.getRenderTheme());

                mapView.getLayerManager().getLayers().add(0, renderLayer);


                MapPosition mapPosition = ((DalmenoApplication) getActivity().getApplication()).getMapPosition();
                if (mapPosition != null && isInMap(mapPosition.latLong)) {
                    mapView.setCenter(mapPosition.latLong);
                    mapView.setZoomLevel(mapPosition.zoomLevel);
                }
            } catch (Throwable t) {
                Log.e("offline data problem", t.toString());

                Crashlytics.logException(t);

                modeChanged(false);


            }
        }
    }

}
