// Stand-in for the support library's Fragment: a part of an activity's screen with its own view and lifecycle,
// driven by its FragmentManager.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    FragmentActivity activity;
    View view;
    boolean resumed;
    private FragmentManager childFragmentManager;

    public final FragmentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public final Resources getResources() {
        return activity.getResources();
    }

    public final FragmentManager getChildFragmentManager() {
        if (childFragmentManager == null)
            childFragmentManager = new FragmentManager(activity, this);
        return childFragmentManager;
    }

    public View getView() {
        return view;
    }

    public final boolean isResumed() {
        return resumed;
    }

    /**
     * Ignored here; in the support library, true lets the fragment add options-menu items.
     */
    public void setHasOptionsMenu(boolean hasMenu) {
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Results reach the activity, not this fragment as they do in the support library.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }
}
