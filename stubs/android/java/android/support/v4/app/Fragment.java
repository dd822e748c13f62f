// Stand-in for the support library's Fragment: a part of an activity's screen.
package android.support.v4.app;

import android.content.Intent;

public class Fragment {

    private FragmentActivity activity;

    public final FragmentActivity getActivity() {
        return activity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
