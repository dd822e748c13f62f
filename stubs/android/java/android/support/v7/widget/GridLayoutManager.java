// Stand-in for the support library's GridLayoutManager: only its type is used.
package android.support.v7.widget;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(android.content.Context context) {
        super(context);
    }
}
