/*
 * The navigation drawer menu. One shared click listener handles every button, branching on the
 * view id. In onCreateView, the sign-in state picks the header background and which of the
 * logged-in or logged-out sections is shown, and the stored offline preference sets the initial
 * state of the offline toggle. Every handled click closes the drawer through the DrawerLayout
 * given to setDrawer, so setDrawer must be called before any click arrives. The offline toggle
 * stores its result in Preferences and then passes the stored value to MainActivity. The host
 * therefore has to be a MainActivity that also implements ToolbarListener and
 * ServiceAndOfflineLayoutsHelper.
 */
package com.dalmeno.rc1.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.activity.MainActivity;
import com.dalmeno.rc1.component.ImageLayout;
import com.dalmeno.rc1.interfaces.ServiceAndOfflineLayoutsHelper;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GA;
import com.dalmeno.rc1.utils.OfflineDataProgress;
import com.dalmeno.rc1.utils.Preferences;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Null until setDrawer is called. Each non-default click branch dereferences it.
     */
    private DrawerLayout drawerLayout;
    private ToggleButton offlineBtn;
    private Button settingBtn;
    private TextView offLineTV;
    private ImageLayout leftMenuTopLayout;
    /**
     * Exactly one of the two is visible, chosen by User.isSignedIn() in onCreateView.
     */
    private RelativeLayout unLoggedLayout,loggedLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void setDrawer(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("onCreateView", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_dalmeno_navigation_drawer_menu, container, false);


        leftMenuTopLayout = (ImageLayout) view.findViewById(R.id.left_menu_top_layout);
        unLoggedLayout = (RelativeLayout) view.findViewById(R.id.left_menu_unlogged_layout);
        loggedLayout = (RelativeLayout) view.findViewById(R.id.left_menu_logged_layout);



        // All buttons share one listener, so a new button needs both a registration here and a
        // case in onClick.
        view.findViewById(R.id.left_menu_statistic_button).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_email_btn).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_navigator_button).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_rate_button).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_help_button).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_about_button).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_money_button).setOnClickListener(leftMenuBtnListener);
        settingBtn = (Button) view.findViewById(R.id.left_menu_settings_button);
        settingBtn.setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_facebook_btn).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_google_btn).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_twitter_btn).setOnClickListener(leftMenuBtnListener);
        view.findViewById(R.id.left_menu_vk_btn).setOnClickListener(leftMenuBtnListener);

        offLineTV = (TextView) view.findViewById(R.id.left_menu_offline_layout_textview);
        offlineBtn = (ToggleButton) view.findViewById(R.id.left_menu_offline_layout_toggleBtn);

        Log.e("isOffline", "isOffline: " + Preferences.of(getActivity()).isOffline());
        // Only the offline state is applied here. Otherwise the toggle and text keep their layout
        // defaults.
        if(Preferences.of(getActivity()).isOffline()){
            offlineBtn.setChecked(true);
            offLineTV.setText(R.string.offline_layout_offline_textview_text);
            offLineTV.setTextColor(getResources().getColor(R.color.offline_mode));
        }
        offlineBtn.setOnClickListener(leftMenuBtnListener);

        Log.e("User.isSignedIn", "isSignedIn: " + User.isSignedIn());
        // Sign-in state is read only when the view is created. A later sign-in or sign-out shows
        // only after the view is rebuilt.
        if (!User.isSignedIn()) {
            // Replaces the background ImageLayout took from its image attribute. The layout's size
            // still comes from that attribute's drawable, not from this one.
            leftMenuTopLayout.setBackgroundResource(R.drawable.mainmenu_cover_bg);
            unLoggedLayout.setVisibility(View.VISIBLE);
            loggedLayout.setVisibility(View.GONE);

        } else {
            leftMenuTopLayout.setBackgroundResource(R.drawable.mainmenu_logged_cover_bg);
            unLoggedLayout.setVisibility(View.GONE);
            loggedLayout.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private View.OnClickListener leftMenuBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_menu_statistic_button:
                    // The drawer closes before the connectivity check, so it closes even when no
                    // fragment is started.
                    drawerLayout.closeDrawers();
                    if(AppService.isOnline(getActivity(), getActivity()))
                    ((ToolbarListener) getActivity()).startFragment(StatisticNewFragment.class);
                    break;
                case R.id.left_menu_navigator_button:
                    // A non-null navigation state is taken as an active navigation session, so the
                    // service layout is shown instead of opening RoutesFragment.
                    if (((DalmenoApplication) getActivity().getApplication()).getNavigationState() != null) {
                        ((ServiceAndOfflineLayoutsHelper) getActivity()).showServiceLayout();
                    } else {
                        ((ToolbarListener) getActivity()).startFragment(RoutesFragment.class);
                    }
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_about_button:
                    drawerLayout.closeDrawers();
                    DalmenoApplication.event(GA.INFO_CATEGORY, GA.INFO_PAGE_ACTION);
                    // An implicit VIEW intent. With no app able to handle it, startActivity throws
                    // ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps-app.example/info")));
                    break;
                // Help falls through to money; both, like the email and social buttons below, only
                // close the drawer.
                case R.id.left_menu_help_button:
                case R.id.left_menu_money_button:
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_rate_button:
                    ((ToolbarListener) getActivity()).startFragment(MainFragment.class);
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_email_btn:
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_google_btn:
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_facebook_btn:
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_twitter_btn:
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_vk_btn:
                    drawerLayout.closeDrawers();
                    break;
                case R.id.left_menu_settings_button:
                    drawerLayout.closeDrawers();
                    ((ToolbarListener) getActivity()).startFragment(SettingsFragment.class);
                    break;
                case R.id.left_menu_offline_layout_toggleBtn:
                    drawerLayout.closeDrawers();
                    // By the time onClick runs, ToggleButton has already flipped its checked
                    // state, so isChecked() is the state the user just chose.
                    if(offlineBtn.isChecked()){
                        // Offline mode is kept only when offline data exists. Otherwise the
                        // offline layout is shown and the toggle is undone.
                        if(OfflineDataProgress.of(getActivity()).isOfflineDataAvailable()) {
                            Preferences.of(getActivity()).setOffline(true);
                            offLineTV.setText(R.string.offline_layout_offline_textview_text);
                            offLineTV.setTextColor(getResources().getColor(R.color.offline_mode));
                        }else {
                            ((ServiceAndOfflineLayoutsHelper) getActivity()).showOfflineLayout();
                            Preferences.of(getActivity()).setOffline(false);
                            // Reverts the flip from this click so the button matches the stored
                            // preference of false.
                            offlineBtn.setChecked(false);
                            offLineTV.setText(R.string.offline_layout_offline_textview_text2);
                            offLineTV.setTextColor(getResources().getColor(R.color.black));
                        }
                    }else{
                        offLineTV.setText(R.string.offline_layout_offline_textview_text2);
                        offLineTV.setTextColor(getResources().getColor(R.color.black));
                        Preferences.of(getActivity()).setOffline(false);
                    }
                    ((MainActivity)getActivity()).changeOfflineMode(Preferences.of(getActivity()).isOffline());
                    break;
                default:
                    break;
            }
        }
    };
}
