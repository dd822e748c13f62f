// Stand-in for the support library's LinearLayoutManager: items one under another.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The context is ignored, and unlike the support library's class nothing here lays out items.
     */
    public LinearLayoutManager(Context context) {
    }
}
