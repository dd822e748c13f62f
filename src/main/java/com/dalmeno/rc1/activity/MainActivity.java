/*
 * Runs the main screen: a toolbar whose options the shown fragment chooses, a side drawer, a
 * container where one screen at a time is swapped in, and panels for offline data, sign-in and a
 * running navigation. Toolbar clicks, drawer movement, back presses, search picks, login changes
 * and offline-mode changes arrive here. Each goes on to the current fragment only when that
 * fragment implements the matching interface. Address search uses Nominatim online or the offline
 * point-of-interest search, and one list both fills the suggestion rows and resolves clicks on
 * them.
 */
package com.dalmeno.rc1.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.crashlytics.android.Crashlytics;
import com.dalmeno.domain.OfflineData;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.adapter.SearchSuggestionAdapter;
import com.dalmeno.rc1.api.model.PlaceResponse;
import com.dalmeno.rc1.api.networking.error.NetworkError;
import com.dalmeno.rc1.bean.NominatimBeanPresenter;
import com.dalmeno.rc1.bean.NominatimBeanPresenter_;
import com.dalmeno.rc1.bean.OnResultNominatim;
import com.dalmeno.rc1.fragment.MainFragment;
import com.dalmeno.rc1.fragment.ManageMapsFragment;
import com.dalmeno.rc1.fragment.NavigationDrawerFragment;
import com.dalmeno.rc1.fragment.StatisticNewFragment;
import com.dalmeno.rc1.interfaces.BackPressListener;
import com.dalmeno.rc1.interfaces.DrawerListener;
import com.dalmeno.rc1.interfaces.FragmentLoginListener;
import com.dalmeno.rc1.interfaces.LoadCountriesListener;
import com.dalmeno.rc1.interfaces.LoginListener;
import com.dalmeno.rc1.interfaces.Offlinable;
import com.dalmeno.rc1.interfaces.ServiceAndOfflineLayoutsHelper;
import com.dalmeno.rc1.models.PopupCountryRecycleViewAdapter;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.models.ToolbarOptionsClickListener;
import com.dalmeno.rc1.service.NavigationService;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.AvatarDownloderAssyncTask;
import com.dalmeno.rc1.utils.GetAllVelocityFromDBAsyncTask;
import com.dalmeno.rc1.utils.GetCountryCodeAsyncTask;
import com.dalmeno.rc1.utils.LoadCountriesListAsynkTask;
import com.dalmeno.rc1.utils.Preferences;
import com.dalmeno.rc1.utils.Searchable;
import com.dalmeno.rc1.utils.location.LocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.MapPosition;

/**
 * The main screen: the toolbar, the drawer and the screens shown one at a time in its container, starting with the map.
 */
@EActivity
public class MainActivity extends FragmentActivity implements ToolbarListener, ServiceAndOfflineLayoutsHelper, LoginListener,
        OnResultNominatim, LoadCountriesListener {
    /** The countries whose places the address search offers. */
    private static final String SEARCH_COUNTRIES = "by,pl,sk,md,ro,hu,cz,ee,lv,lt,am,kg,kz,tj,uz,az,tm,ua,ru";
    /**
     * Queries shorter than this once trimmed only clear the suggestions: " a " trims to one
     * character and clears them, while "ab" starts a search.
     */
    private static final int SEARCH_MIN_LENGTH = 2;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * The screen as last given to setCurrentFragment, and null before that; events reach it only
     * through the interfaces it implements.
     */
    private Fragment currentFragment;
    /**
     * The offline-data country chosen for the offline panel; onGetCountryCode sets it to the
     * country at the map's centre, and it stays null until something sets it.
     */
    private OfflineData selectedCountry;
    /**
     * Created on first use by searchView() and kept, so every menu rebuild reuses one view with
     * its adapter and listeners.
     */
    private SearchView searchView;
    private SearchSuggestionAdapter suggestionAdapter;
    /**
     * Row i of the cursor last given to suggestionAdapter is suggestions.get(i), and
     * onSuggestionClick relies on that; the list is replaced whole, never edited.
     */
    private List<SearchListObject> suggestions = new ArrayList<>();

    /**
     * Builds the screen once: registers with the application, wires the toolbar and drawer, adds
     * the drawer and first screen, then starts the avatar download and
     * GetAllVelocityFromDBAsyncTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DalmenoApplication application = (DalmenoApplication) getApplication();
        // onResume sets this again, so the application points back here after another activity has
        // been current.
        application.setCurrentActivity(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        application.setToolBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ico_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // drawerLayout is read at click time, so its assignment further down is already in
                // place.
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clicks on this standalone toolbar go through onOptionsItemSelected, which opens
                // statistics itself and passes other items on.
                return onOptionsItemSelected(item);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Slide, open and close reach only a DrawerListener fragment; state changes are
                // dropped.
                if (currentFragment instanceof DrawerListener)
                    ((DrawerListener) currentFragment).onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (currentFragment instanceof DrawerListener)
                    ((DrawerListener) currentFragment).onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (currentFragment instanceof DrawerListener)
                    ((DrawerListener) currentFragment).onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // This must follow the assignment of drawerLayout, because drawer() hands that layout to
        // the drawer fragment. The first screen is added without a back-stack entry, so back from
        // it leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_drawer, drawer())
                .add(R.id.main_container, new MainFragment())
                .commit();

        downloadAvatar();
        new GetAllVelocityFromDBAsyncTask(this).execute();
    }

    /** Builds the drawer again, once it is shown, so that it reads the sign-in and offline mode as they are now. */
    private void showDrawerAnew() {
        // With no drawer fragment attached yet, nothing is replaced.
        if (getSupportFragmentManager().findFragmentById(R.id.main_drawer) != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.main_drawer, drawer()).commit();
    }

    private NavigationDrawerFragment drawer() {
        NavigationDrawerFragment drawerFragment = new NavigationDrawerFragment();
        drawerFragment.setDrawer(drawerLayout);
        return drawerFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((DalmenoApplication) getApplication()).setCurrentActivity(this);
    }

    // ToolbarListener

    @Override
    public void changeTitle(int titleId) {
        toolbar.setTitle(titleId);
    }

    @Override
    public void setCurrentFragment(Fragment f) {
        currentFragment = f;
    }

    @Override
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void search(SearchListObject searchListObject) {
        // A pick goes only to a Searchable fragment; otherwise it is dropped.
        if (currentFragment instanceof Searchable)
            ((Searchable) currentFragment).onSearch(searchListObject);
    }

    /**
     * Shows the options named by their string ids, in that order.
     */
    @Override
    public void reorderOptionsMenu(int... arrOfOptions) {
        Menu menu = toolbar.getMenu();
        // The menu is rebuilt from nothing each call, so the previous screen's options disappear.
        menu.clear();
        for (int i = 0; i < arrOfOptions.length; i++) {
            // The item id comes from optionId, the order from the position and the title from the
            // string id itself. For example, (menu_option_search, menu_option_map) gives search at
            // order 0 and map at order 1.
            MenuItem item = menu.add(Menu.NONE, optionId(arrOfOptions[i]), i, arrOfOptions[i]);
            if (arrOfOptions[i] == R.string.menu_option_search) {
                // Search stays on the toolbar as a collapsible action view holding the shared
                // SearchView; every other option goes to the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                item.setActionView(searchView());
            } else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    // address search: suggestions from the geocoder online, from the offline data's POI file offline

    private SearchView searchView() {
        // Built only once; each rebuilt search item gets this same view back.
        if (searchView == null) {
            searchView = new SearchView(this);
            suggestionAdapter = new SearchSuggestionAdapter(this, null);
            searchView.setSuggestionsAdapter(suggestionAdapter);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Submitting and typing both refresh the suggestions, and returning true keeps the
                // search view from its own default handling of the query.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    findSuggestions(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    findSuggestions(newText);
                    return true;
                }
            });
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false leaves key-driven selection to the search view's default
                    // handling.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    // The position is an index into suggestions because showSuggestions builds the
                    // cursor rows from that list in order.
                    SearchListObject picked = suggestions.get(position);
                    // The pick is read first because setQuery fires onQueryTextChange with an
                    // empty query, and that replaces suggestions with an empty list. Passing false
                    // avoids a submit.
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    search(picked);
                    return true;
                }
            });
        }
        return searchView;
    }

    /**
     * Uses one source per query: none for short input, the offline search when the offline
     * preference is set, otherwise Nominatim if AppService.isOnline allows it. With neither, the
     * shown suggestions stay as they are.
     */
    private void findSuggestions(final String query) {
        if (query.trim().length() < SEARCH_MIN_LENGTH) {
            showSuggestions(new ArrayList<SearchListObject>());
        } else if (Preferences.of(this).isOffline()) {
            // The offline search runs off the main thread, and only its result is shown, in
            // onPostExecute.
            new AsyncTask<Void, Void, List<SearchListObject>>() {
                @Override
                protected List<SearchListObject> doInBackground(Void... params) {
                    return SearchListObject.getListOfSearchObjects(AppService.offlineSearch(query, MainActivity.this));
                }

                @Override
                protected void onPostExecute(List<SearchListObject> found) {
                    showSuggestions(found);
                }
            }.execute();
        } else if (AppService.isOnline(this, this)) {
            NominatimBeanPresenter nominatim = NominatimBeanPresenter_.getInstance_(this);
            // Answers arrive in this activity's onSuccessResult or onFaillureResult.
            nominatim.setOnResultNominatim(this);
            BoundingBox box = ((DalmenoApplication) getApplication()).getBoundingBox();
            // The box is sent as minimum longitude, maximum latitude, maximum longitude, minimum
            // latitude, e.g. "23.9,50.6,24.1,50.4" for 23.9 to 24.1 east and 50.4 to 50.6 north.
            // It is null when the application has no box.
            nominatim.getCities(query, SEARCH_COUNTRIES, Locale.getDefault().getLanguage(), box == null ? null
                    : box.minLongitude + "," + box.maxLatitude + "," + box.maxLongitude + "," + box.minLatitude);
        }
    }

    private void showSuggestions(List<SearchListObject> found) {
        suggestions = found;
        // A CursorAdapter needs the _id column; here it holds the row's index in found, next to
        // the two suggestion text columns.
        MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2});
        for (int i = 0; i < found.size(); i++)
            cursor.addRow(new Object[] {i, found.get(i).getPrivateName(), found.get(i).getSecondaryName()});
        suggestionAdapter.refill(this, cursor);
    }

    @Override
    public void onSuccessResult(List<PlaceResponse> places) {
        showSuggestions(SearchListObject.getSearchObjectsFromPlaceResponces(places));
    }

    @Override
    public void onSuccessReverse(PlaceResponse place, SearchListObject slo) {
    }

    /**
     * A failed search empties the suggestions instead of leaving results from an earlier query.
     */
    @Override
    public void onFaillureResult(NetworkError error) {
        showSuggestions(new ArrayList<SearchListObject>());
    }

    /**
     * Any string id not listed becomes action_statistic, so onOptionsItemSelected treats it as the
     * statistics option.
     */
    private static int optionId(int stringId) {
        switch (stringId) {
            case R.string.menu_option_instructions:
                return R.id.action_instructions;
            case R.string.menu_option_map:
                return R.id.action_map;
            case R.string.menu_option_search:
                return R.id.action_search;
            default:
                return R.id.action_statistic;
        }
    }

    /**
     * Always reports the click as handled. Statistics open only when AppService.isOnline is true;
     * other items go to a ToolbarOptionsClickListener fragment, or else nothing happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_statistic) {
            if (AppService.isOnline(this, this))
                startFragment(StatisticNewFragment.class);
        } else if (currentFragment instanceof ToolbarOptionsClickListener)
            ((ToolbarOptionsClickListener) currentFragment).onOptionClick(item);
        return true;
    }

    @Override
    public void startFragment(Class<? extends Fragment> fragment) {
        // The new screen is made by reflection, so its class needs a public no-argument
        // constructor. The back-stack entry is named after the class, and back returns to the
        // previous screen. A failure is logged to Crashlytics and the current screen stays.
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment.newInstance())
                    .addToBackStack(fragment.getName()).commit();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is taken by the first case that applies: an open drawer closes, a shown navigation
        // panel hides, or a BackPressListener fragment that returns false keeps it. Only after
        // those does the default pop the back stack or finish.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (isServiceLayoutShown()) {
            findViewById(R.id.activity_main_service_layout).setVisibility(View.GONE);
            return;
        }
        if (currentFragment instanceof BackPressListener && !((BackPressListener) currentFragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, with its request code, goes to the application's current location helper
        // when one is set.
        LocationHelper locationHelper = ((DalmenoApplication) getApplication()).getCurrentLocationHelper();
        if (locationHelper != null)
            locationHelper.consumeActivityResult(requestCode, resultCode, data);
    }

    // offline mode and offline data

    public void changeOfflineMode(boolean isOffline) {
        showDrawerAnew();
        if (currentFragment instanceof Offlinable)
            ((Offlinable) currentFragment).modeChanged(isOffline);
    }

    /**
     * @return the country's name in the device's language for an offline-data code (an ISO 3166 code), else the code
     */
    public String getReadableName(String dataCode) {
        // Locale upper-cases the code and gives the code itself when it knows no name, hence the
        // case-insensitive test; "de" gives "Germany" on an English device. An empty code gives an
        // empty name and is returned as it is.
        String name = new Locale("", dataCode).getDisplayCountry();
        return name.isEmpty() || name.equalsIgnoreCase(dataCode) ? dataCode : name;
    }

    public void setSelectedCountry(OfflineData country) {
        selectedCountry = country;
    }

    public OfflineData getSelectedCountry() {
        return selectedCountry;
    }

    /**
     * Offers the countries whose offline data can be downloaded, the one at the map's centre chosen; the download
     * itself is made on the offline maps screen.
     */
    @Override
    public void showOfflineLayout() {
        final View panel = findViewById(R.id.activity_main_offline_layout);
        RecyclerView countries = (RecyclerView) findViewById(R.id.activity_main_offline_countries);
        countries.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets OfflineData.getAvailable() as it is now; onLoadCountriesList later only
        // asks it to redraw.
        countries.setAdapter(new PopupCountryRecycleViewAdapter(this, countries, OfflineData.getAvailable()));
        // Listeners are set anew on each show, and setOnClickListener replaces the old ones, so
        // repeated shows do not stack them.
        findViewById(R.id.activity_main_offline_download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
                // Downloading needs a signed-in user; otherwise the sign-in panel takes this
                // panel's place.
                if (User.isSignedIn())
                    startFragment(ManageMapsFragment.class);
                else
                    showOfflineLoginLayout();
            }
        });
        findViewById(R.id.activity_main_offline_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
            }
        });
        panel.setVisibility(View.VISIBLE);
        // Offline, the panel lists the countries already known and no country is looked up.
        if (AppService.isOnline(this, this))
            new LoadCountriesListAsynkTask(this, this).execute();
    }

    @Override
    public void onLoadCountriesList(List<OfflineData> countries) {
        ((RecyclerView) findViewById(R.id.activity_main_offline_countries)).getAdapter().notifyDataSetChanged();
        // Without a map position, no country is looked up or chosen.
        MapPosition position = ((DalmenoApplication) getApplication()).getMapPosition();
        if (position != null)
            new GetCountryCodeAsyncTask(this, position.latLong).execute();
    }

    @Override
    public void onGetCountryCode(String countryCode) {
        // Each available country with the same code, ignoring case, is selected in turn, so the
        // last match wins; a null or unmatched code keeps the previous choice.
        for (OfflineData country : OfflineData.getAvailable())
            if (country.getDataCode().equalsIgnoreCase(countryCode))
                setSelectedCountry(country);
        ((RecyclerView) findViewById(R.id.activity_main_offline_countries)).getAdapter().notifyDataSetChanged();
    }

    /**
     * Asks the user to sign in, in the drawer, before downloading offline data.
     */
    @Override
    public void showOfflineLoginLayout() {
        final View panel = findViewById(R.id.activity_main_offline_login_layout);
        // As in showOfflineLayout, listeners are replaced on each show rather than added.
        findViewById(R.id.activity_main_offline_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        findViewById(R.id.activity_main_offline_login_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
            }
        });
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the panel of the running navigation: where it goes, pause, resume, stop, and the way back to its screen.
     */
    @Override
    public void showServiceLayout() {
        // The label joins the application's two texts for this panel with " - ".
        DalmenoApplication application = (DalmenoApplication) getApplication();
        View panel = findViewById(R.id.activity_main_service_layout);
        ((TextView) panel.findViewById(R.id.service_navigation_layout_textview)).setText(
                application.getServiceLayoutFromTopTVText() + " - " + application.getServiceLayoutToTopTVText());
        // One listener serves all five buttons and tells them apart by view id; pause, resume and
        // stop are sent as actions to NavigationService.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.service_navigation_pause_button:
                        startService(new Intent(MainActivity.this, NavigationService.class).setAction(NavigationService.ACTION_PAUSE));
                        break;
                    case R.id.service_navigation_resume_button:
                        startService(new Intent(MainActivity.this, NavigationService.class).setAction(NavigationService.ACTION_RESUME));
                        break;
                    case R.id.service_navigation_clear_button:
                        startService(new Intent(MainActivity.this, NavigationService.class).setAction(NavigationService.ACTION_STOP));
                        // Only stopping hides the panel; pause and resume leave it shown.
                        findViewById(R.id.activity_main_service_layout).setVisibility(View.GONE);
                        break;
                    case R.id.service_navigation_home_button:
                        startActivity(new Intent(MainActivity.this, NavigatorActivity.class));
                        finish();
                        break;
                    // Reached by the close button, the one listed id with no case of its own.
                    default:
                        findViewById(R.id.activity_main_service_layout).setVisibility(View.GONE);
                }
            }
        };
        for (int id : new int[] {R.id.service_navigation_pause_button, R.id.service_navigation_resume_button,
                R.id.service_navigation_clear_button, R.id.service_navigation_home_button, R.id.service_navigation_close_btn})
            panel.findViewById(id).setOnClickListener(listener);
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isServiceLayoutShown() {
        // The panel's visibility is the only record of whether it is shown; onBackPressed reads
        // it.
        return findViewById(R.id.activity_main_service_layout).getVisibility() == View.VISIBLE;
    }

    // LoginListener

    /**
     * The drawer shows the signed-in or the signed-out menu anew; with a user, the avatar is fetched.
     */
    @Override
    public void onChangeLogin(boolean isSignedIn) {
        showDrawerAnew();
        if (isSignedIn)
            downloadAvatar();
        else
            ((DalmenoApplication) getApplication()).setAvatarBitmap(null);
        if (currentFragment instanceof FragmentLoginListener)
            ((FragmentLoginListener) currentFragment).onLoginFromFragment();
    }

    private void downloadAvatar() {
        // A download starts only for a signed-in user whose avatar is not null.
        if (User.isSignedIn() && User.current().getAvatar() != null)
            new AvatarDownloderAssyncTask(this).execute(User.current().getAvatar());
    }

    /**
     * Statistics are loaded each time their screen opens, so a new rating needs nothing refreshed here.
     */
    @Override
    public void changeMyStatistic() {
    }

    /**
     * Stores the avatar on the application and lets a FragmentLoginListener fragment redraw, as a
     * login change does.
     */
    @Override
    public void onImageDownloaded(Bitmap bitmap) {
        ((DalmenoApplication) getApplication()).setAvatarBitmap(bitmap);
        if (currentFragment instanceof FragmentLoginListener)
            ((FragmentLoginListener) currentFragment).onLoginFromFragment();
    }
}
