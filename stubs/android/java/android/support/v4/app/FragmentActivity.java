// Stand-in for the support library's FragmentActivity: a platform Activity that hosts support fragments.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
