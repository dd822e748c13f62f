/*
 * Shows statistics in a tabbed pager whose set of tabs depends on the map zoom and on whether a
 * user is signed in. onCreateView opens a progress dialog, starts a background statistics request,
 * then builds the adapter and wires the tabs to the pager. The Listener callback replaces the
 * shared statistics map, pushes each entry into the matching child StatisticFragment and dismisses
 * the dialog. onSearch, only when an area tab exists, fetches area statistics for the chosen place
 * and merges that one entry into the same map.
 */
package com.dalmeno.rc1.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Statistic;
import com.dalmeno.domain.Token;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.GetStatisticHandling;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.utils.AppConstants;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GA;
import com.dalmeno.rc1.utils.GetStatisticAsyncTask;
import com.dalmeno.rc1.utils.Searchable;
import com.vividsolutions.jts.geom.Envelope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mapsforge.core.model.MapPosition;

public class StatisticNewFragment extends Fragment implements Searchable {

    private ProgressDialog routeProgressDialog;
    private View layout;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private String country = null;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Keyed by statistic type flag; getItem seeds each new page from here, so a page created
     * before data arrives gets null and one created later gets the stored value.
     */
    private Map<Integer, Statistic> statistics = new ConcurrentHashMap<>();

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * These flags are read once, when the adapter is built, from the map position at that
         * moment. Zoom above 7 adds the country tab and above 11 the area tab, so an area tab
         * always comes with a country tab.
         */
        boolean isMapVisible = ((DalmenoApplication) getActivity().getApplication()).getMapPosition() != null;
        boolean isCountryVisible = isMapVisible
                && ((DalmenoApplication) getActivity().getApplication()).getMapPosition().zoomLevel > 7;
        boolean isAreaVisible = isMapVisible
                && ((DalmenoApplication) getActivity().getApplication()).getMapPosition().zoomLevel > 11;
        boolean isPrivateVisible = User.isSignedIn();


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab index to type: for a signed-in user at zoom 9, getCount gives 3 and position 2
            // falls through to the personal type because area is not visible. Position 3 is only
            // reached when all four tabs exist.
            int type = AppConstants.STATISTIC_GENERAL_FLAG;
            if (position == 1) {
                if (isCountryVisible)
                    type = AppConstants.STATISTIC_COUNTRY_FLAG;
                else if (isPrivateVisible)
                    type = AppConstants.STATISTIC_MY_FLAG;
            }
            if (position == 2) {
                if (isAreaVisible)
                    type = AppConstants.STATISTIC_AREA_FLAG;
                else if (isPrivateVisible)
                    type = AppConstants.STATISTIC_MY_FLAG;
            }
            if (position == 3) {
                type = AppConstants.STATISTIC_MY_FLAG;
            }
            StatisticFragment fragment = new StatisticFragment();
            // The page receives whatever is already stored for its type; the callbacks fill it in
            // later through setStatistic and putDataToContent.
            fragment.setStatistic(type, statistics.get(type));
            return fragment;
        }

        @Override
        public int getCount() {
            // The overall tab is always present; each visible optional tab adds one, giving
            // between 1 and 4 pages.
            int count = 1;
            if (isAreaVisible)
                count++;
            if (isCountryVisible)
                count++;
            if (isPrivateVisible)
                count++;
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int value = R.string.tab_overall;
            if (position == 1) {
                if (isCountryVisible)
                    value = R.string.tab_country;
                else if (isPrivateVisible)
                    value = R.string.tab_personal;
            }
            if (position == 2) {
                if (isAreaVisible)
                    value = R.string.tab_selected_area;
                else if (isPrivateVisible)
                    value = R.string.tab_personal;
            }
            if (position == 3) {
                value = R.string.tab_personal;
            }

            // Once a country name has arrived, it replaces the generic country title.
            if (value == R.string.tab_country && country != null) {
                return country;
            }
            return getResources().getString(value);
        }
    }

    private class Listener implements GetStatisticHandling {

        @Override
        public void getStatisticHandling(Map<Integer, Statistic> statistics, int type, String country) {
            // The country tab, when shown, is always at index 1, so that tab's text is set
            // directly.
            if (country != null && mSectionsPagerAdapter.isCountryVisible) {
                StatisticNewFragment.this.country = country;
                tabLayout.getTabAt(1).setText(country);
            }
            // A copy replaces the map, so the later put in onSearch changes only this fragment's
            // copy.
            StatisticNewFragment.this.statistics = new ConcurrentHashMap<>(statistics);
            for (Integer key : StatisticNewFragment.this.statistics.keySet()) {
                // Only pages the child fragment manager has already created are updated here;
                // pages created later read from the map in getItem. Each child is cast to
                // StatisticFragment.
                for (Fragment frag : getChildFragmentManager().getFragments()) {
                    StatisticFragment fragment = ((StatisticFragment) frag);
                    if (fragment.getType() == key) {
                        fragment.setStatistic(key, StatisticNewFragment.this.statistics.get(key));
                        fragment.putDataToContent();
                        break;
                    }
                }
            }
            // Closes the dialog opened by initRouteProgressDialog before the request started.
            routeProgressDialog.dismiss();
        }

    }

    /**
     * The dialog cannot be dismissed by the user and is only created and shown when
     * AppService.isOnline reports a connection.
     */
    private void initRouteProgressDialog() {
        if (AppService.isOnline(getActivity(), getActivity())) {
            routeProgressDialog = new ProgressDialog(getActivity());
            routeProgressDialog.setMessage(getResources().getString(R.string.looking_for_statistic));
            routeProgressDialog.setCancelable(false);
            routeProgressDialog.setCanceledOnTouchOutside(false);
            routeProgressDialog.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_statistic_new, container, false);

        DalmenoApplication application = ((DalmenoApplication) getActivity().getApplication());

        // JTS Envelope takes (x1, x2, y1, y2), so longitude goes in as x and latitude as y; with
        // no bounding box the request gets null.
        Envelope envelope = application.getBoundingBox() == null ? null : new Envelope(
                application.getBoundingBox().minLongitude,
                application.getBoundingBox().maxLongitude,
                application.getBoundingBox().minLatitude,
                application.getBoundingBox().maxLatitude);

        initRouteProgressDialog();
        Token token = User.isSignedIn() ? User.current().getToken() : null;
        MapPosition position = application.getMapPosition();
        // Without a map position the request is sent with zoom 0 and no location.
        new GetStatisticAsyncTask(getActivity(), new Listener(), token, envelope, position != null ? position.zoomLevel : 0, position != null ? position.latLong : null).execute();
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{R.string.menu_option_search});
        ((ToolbarListener) getActivity()).changeTitle(R.string.actionbar_statistic_text);
        ((DalmenoApplication) getActivity().getApplication()).getToolBar();
        // Create the adapter that returns a fragment for each statistic tab.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager)layout.findViewById(R.id.container);
        // The adapter's visibility flags are fixed from here on, so the tab set stays the same for
        // this view.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout)layout.findViewById(R.id.tabs);
        // Tabs are populated from the adapter before the background drawable is applied to the tab
        // strip and each of its direct children.
        tabLayout.setTabsFromPagerAdapter(mSectionsPagerAdapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        tabLayout.setBackgroundResource(R.drawable.tabs_statistic_selector_state_list);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setBackgroundResource(R.drawable.tabs_statistic_selector_state_list);
        }
        // Links tab selection and pager swipes so each follows the other.
        tabLayout.setupWithViewPager(mViewPager);
        DalmenoApplication.screen(GA.STATISTIC_SCREEN);
        return layout;
    }
    @Override
    public void onResume() {
        // Repeats the toolbar setup from onCreateView on every resume and registers this fragment
        // with the activity.
        super.onResume();
        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[]{R.string.menu_option_search});
        ((ToolbarListener) getActivity()).changeTitle(R.string.actionbar_statistic_text);
        ((ToolbarListener) getActivity()).setCurrentFragment(this);
    }

    @Override
    public void onSearch(SearchListObject item) {
        // With an area tab present, the tabs are overall, country and area, so index 2 is always
        // the area page.
        if (mSectionsPagerAdapter.isAreaVisible) {
            initRouteProgressDialog();
            mViewPager.setCurrentItem(2);
            tabLayout.setScrollPosition(2, 0, true);
            // Requests only the area type for the searched item's envelope at a fixed zoom of 16.
            new GetStatisticAsyncTask(getActivity(), new GetStatisticHandling() {
                @Override
                public void getStatisticHandling(Map<Integer, Statistic> statistics, int type, String country) {
                    // Only the returned type is merged in; the other stored statistics are kept.
                    StatisticNewFragment.this.statistics.put(type, statistics.get(type));
                    for (Fragment frag : getChildFragmentManager().getFragments()) {
                        StatisticFragment statisticFragment = (StatisticFragment) frag;
                        if (statisticFragment.getType() == type) {
                            statisticFragment.setStatistic(type, StatisticNewFragment.this.statistics.get(type));
                            statisticFragment.putDataToContent();
                            ((ToolbarListener) getActivity()).changeTitle(R.string.actionbar_statistic_text);
                            break;
                        }
                    }
                    routeProgressDialog.dismiss();
                }
            }, AppConstants.STATISTIC_AREA_FLAG, item.getEnvelope(), 16).execute();
        }
    }

}
