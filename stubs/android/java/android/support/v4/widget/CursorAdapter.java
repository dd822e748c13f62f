// Stand-in for the support library's CursorAdapter: the platform CursorAdapter.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {

    public CursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
