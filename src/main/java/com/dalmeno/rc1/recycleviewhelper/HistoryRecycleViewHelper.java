/*
 * Subclasses ItemTouchHelper, taking its callback in the constructor; startSwipe only delegates to
 * the base implementation, adding no behavior.
 */
package com.dalmeno.rc1.recycleviewhelper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class HistoryRecycleViewHelper extends ItemTouchHelper {
    public HistoryRecycleViewHelper(Callback callback) {
        super(callback);
    }

    @Override
    public void startSwipe(RecyclerView.ViewHolder viewHolder) {
        super.startSwipe(viewHolder);
    }


}
