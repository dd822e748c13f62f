// Stand-in for the support library's FragmentActivity: a platform Activity that hosts support fragments, resumes
// and pauses them with itself and pops their back stack on back.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private final FragmentManager fragmentManager = new FragmentManager(this, null);
    boolean resumed;

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        for (Fragment fragment : fragmentManager.getFragments())
            fragmentManager.resume(fragment);
    }

    @Override
    protected void onPause() {
        for (Fragment fragment : fragmentManager.getFragments())
            fragmentManager.pause(fragment);
        resumed = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!fragmentManager.popBackStackImmediate())
            super.onBackPressed();
    }
}
