/*
 * Builds a settings screen whose controls read their starting values from Preferences and write
 * each change straight back to it. onCreateView inflates the layout, sets the toolbar title, then
 * initControllers wires every control and finally calls fillContent for the account section. If
 * the app has a last known location and the device is online, a reverse-geocode task is started
 * with this fragment as its GetReverseGeoCodeHandling, and the first address it returns fills the
 * location label. The host activity is cast to ToolbarListener and LoginListener without checks,
 * so it must implement both.
 */
package com.dalmeno.rc1.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;
import com.dalmeno.domain.Geocode;
import com.dalmeno.domain.User;
import com.dalmeno.rc1.DalmenoApplication;
import com.dalmeno.rc1.interfaces.FragmentLoginListener;
import com.dalmeno.rc1.interfaces.GetReverseGeoCodeHandling;
import com.dalmeno.rc1.interfaces.LoginListener;
import com.dalmeno.rc1.models.SearchListObject;
import com.dalmeno.rc1.models.ToolbarListener;
import com.dalmeno.rc1.utils.AppService;
import com.dalmeno.rc1.utils.GetMyLocationAddressAsyncTask;
import com.dalmeno.rc1.utils.Preferences;

import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment implements GetReverseGeoCodeHandling, FragmentLoginListener {

    /**
     * Root of the inflated view; initControllers, fillContent and the seek bar listeners all look
     * up views through it, so none of them may run before onCreateView has assigned it.
     */
    private View layout;
    /**
     * Assigned in initControllers before the geocode task starts, so getReverseGeoCodeHandle finds
     * it set when a result arrives.
     */
    private TextView myLocationTV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layout = inflater.inflate(R.layout.settings_fragment_layout, container, false);

        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[0]);
        ((ToolbarListener) getActivity()).changeTitle(R.string.settings);

        initControllers();

        return layout;
    }

    private void initControllers() {
        myLocationTV = (TextView) layout.findViewById(R.id.settings_fragment_location_textview);

        Location location = ((DalmenoApplication) getActivity().getApplication()).getCurrentLastLocation();
        // Both conditions must hold for the task to start; otherwise the location label keeps
        // whatever text the layout gives it.
        if (location != null && AppService.isOnline(getActivity(), getActivity(), false)) {
            // The first argument is a null SearchListObject; this fragment is passed as the
            // GetReverseGeoCodeHandling implementation for the result.
            new GetMyLocationAddressAsyncTask(
                    null,
                    this,
                    18,
                    Locale.getDefault()).execute(location);
        }

        ((SeekBar) layout.findViewById(R.id.settings_fragment_seekBar))
                .setOnSeekBarChangeListener(seekBarListener);
        // Each listener is attached before setProgress, and SeekBar calls onProgressChanged when
        // setProgress changes the value, so loading a stored value also runs the listener and
        // writes that value back.
        Log.e("VOLUME", "Preferences.of(getActivity()).getVolume(): " + Preferences.of(getActivity()).getVolume());
        ((SeekBar) layout.findViewById(R.id.settings_fragment_seekBar))
                .setProgress(Preferences.of(getActivity()).getVolume());
        // Navigation is delegated to the host activity's startFragment.
        layout.findViewById(R.id.settings_fragment_manage_maps_layout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ToolbarListener) getActivity()).startFragment(ManageMapsFragment.class);
                    }
                });
        layout.findViewById(R.id.setting_fragment_exit_layout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sign-out runs in order: end the User session, drop the stored access
                        // token, tell the activity the login state is now false, then pop the back
                        // stack to leave this screen.
                        User.signOut();
                        Preferences.of(getActivity()).setDalmenoAccessToken(null);
                        ((LoginListener) getActivity()).onChangeLogin(false);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
        layout.findViewById(R.id.setting_fragment_privacy_textview)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If no installed app handles ACTION_VIEW for this Uri, startActivity
                        // throws ActivityNotFoundException.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/private-policy")));
                    }
                });
        ((SeekBar) layout.findViewById(R.id.settings_fragment_sec_before_instruction_seekBar))
                .setOnSeekBarChangeListener(secondsSeekBarListener);

        // The seconds label is only set from the listener, so if the stored value equals the bar's
        // initial progress no callback fires and the label keeps its layout text; a stored 5 on a
        // bar starting at 0 fires and shows "5 s.".
        Log.e("VOLUME", "Preferences.of(getActivity()).getSecondsBeforeInstruction(): " + Preferences.of(getActivity()).getSecondsBeforeInstruction());
        ((SeekBar) layout.findViewById(R.id.settings_fragment_sec_before_instruction_seekBar))
                .setProgress(Preferences.of(getActivity()).getSecondsBeforeInstruction());

        ((SeekBar) layout.findViewById(R.id.settings_fragment_distance_for_first_notif_seekBar))
                .setOnSeekBarChangeListener(distanceForFirstNotificationSeekBarListener);
        ((SeekBar) layout.findViewById(R.id.settings_fragment_distance_for_first_notif_seekBar))
                .setProgress(Preferences.of(getActivity()).getDistanceForFirstNotification());

        ((SeekBar) layout.findViewById(R.id.settings_fragment_distance_for_continue_seekBar))
                .setOnSeekBarChangeListener(distanceForContinueNotificationSeekBarListener);
        ((SeekBar) layout.findViewById(R.id.settings_fragment_distance_for_continue_seekBar))
                .setProgress(Preferences.of(getActivity()).getDistanceForContinueNotification());
        // Runs last, once every control is wired.
        fillContent();
    }

    /**
     * Reports whether any service returned by ActivityManager has a class name equal to
     * serviceClass's fully qualified name; it stops at the first match.
     */
    private boolean isMainServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void fillContent() {
        // The account section is shown only for a signed-in user and hidden with GONE otherwise,
        // so it takes no space.
        if (User.isSignedIn()) {
            layout.findViewById(R.id.setting_fragment_account_layout).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.settings_fragment_name_textview))
                    .setText(User.current().getFirstName() + " " + (
                            User.current().getLastName() == null ? "" : User.current().getLastName()));
            // The avatar is set only when the application holds a cached bitmap; otherwise the
            // ImageView keeps its layout image. A null last name gives "Anna " with a trailing
            // space.
            if (((DalmenoApplication) getActivity().getApplication()).getAvatarBitmap() != null)
                ((ImageView) layout.findViewById(R.id.setting_fragment_avatar_imageview))
                        .setImageBitmap(((DalmenoApplication) getActivity().getApplication()).getAvatarBitmap());
            ((TextView) layout.findViewById(R.id.settings_fragment_email_textview))
                    .setText(User.current().getEmail() == null ? "" : User.current().getEmail());
        } else {
            layout.findViewById(R.id.setting_fragment_account_layout).setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        // The toolbar state is set again here because returning from another fragment, such as
        // ManageMapsFragment, may have changed it, and the activity is told this is the current
        // fragment.
        super.onResume();

        ((ToolbarListener) getActivity()).reorderOptionsMenu(new int[0]);
        ((ToolbarListener) getActivity()).changeTitle(R.string.settings);
        ((ToolbarListener) getActivity()).setCurrentFragment(this);
    }

    /**
     * Volume is saved unclamped on every progress change, including those caused by setProgress.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            Log.e("VOLUME", "onProgressChanged: progress: " + progress);
            Preferences.of(getActivity()).setVolume(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private SeekBar.OnSeekBarChangeListener secondsSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Clamps to a minimum of 1, so progress 0 is stored and shown as "1 s." while the
            // thumb itself stays at 0.
            progress = progress >= 1 ? progress : 1;
            Preferences.of(getActivity()).setSecondsBeforeInstruction(progress);
            ((TextView) layout.findViewById(R.id.settings_fragment_sec_before_instruction_textview))
                    .setText(progress + " s.");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private SeekBar.OnSeekBarChangeListener distanceForFirstNotificationSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // The stored value is in units of 100 m and has a minimum of 2: progress 0 stores 2
            // and shows "200 m", and progress 5 shows "500 m".
            progress = progress >= 2 ? progress : 2;
            Preferences.of(getActivity()).setDistanceForFirstNotification(progress);
            ((TextView) layout.findViewById(R.id.settings_fragment_distance_for_first_notif_textview))
                    .setText(progress * 100 + " m");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private SeekBar.OnSeekBarChangeListener distanceForContinueNotificationSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // Same 100 m units with a minimum of 10: progress 3 stores 10 and shows "1000 m".
            progress = progress >= 10 ? progress : 10;
            Preferences.of(getActivity()).setDistanceForContinueNotification(progress);
            ((TextView) layout.findViewById(R.id.settings_fragment_distance_for_continue_textview))
                    .setText(progress * 100 + " m");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void getReverseGeoCodeHandle(SearchListObject searchListObject, List<Geocode> foundPois, int statusCode) {

        // A null or empty result leaves the location label unchanged.
        if (foundPois == null || foundPois.isEmpty())
            return;

        // Only the first geocode match is shown.
        myLocationTV.setText(foundPois.get(0).getAddress());
    }

    @Override
    public void onLoginFromFragment() {
        // Called after a login, so the account section is rebuilt with the new user's name, avatar
        // and email.
        fillContent();
    }
}
