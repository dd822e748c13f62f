/*
 * Drives drag-and-drop and swipe-to-dismiss for a RecyclerView by turning ItemTouchHelper
 * callbacks into calls on an ItemTouchHelperAdapter. Grid layouts get four-way dragging with no
 * swipe, while other layouts get vertical dragging plus horizontal swipes. Each accepted drag step
 * sends adapter positions to onItemMove, and onItemMoved follows once the helper has moved the
 * item; a finished swipe passes the position to onItemDismiss. While swiping, the row fades with
 * distance, and clearView restores full opacity and tells holders implementing
 * ItemTouchHelperViewHolder that the gesture ended. Two flags, both on by default, gate long-press
 * dragging and swiping.
 */
package com.dalmeno.rc1.recycleviewhelper;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**Класс для работы со свайпом в списке.*/

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Alpha of a fully opaque row; swipe fading subtracts from it and clearView resets to it.
     */
    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;

    /**
     * Read through isItemViewSwipeEnabled, so setIsSwipeEnabled can turn swiping off without
     * changing the movement flags.
     */
    private boolean isSwipeEnabled = true;
    private boolean isLongPressDragEnabled = true;


    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return getIsLongPressDragEnabled();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return getIsSwipeEnabled();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0 here, so rows in a grid can only be dragged, never swiped.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refuses to swap rows of different view types; returning false leaves the item in place,
        // and onMoved is not called.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // Both holders' current adapter positions go to the adapter, e.g. dragging row 2 over row
        // 3 calls onItemMove(2, 3).
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, source, fromPos, target, toPos, x, y);
        // Runs after the helper has handled an accepted move, giving the adapter a second
        // notification for each step.
        mAdapter.onItemMoved();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The direction argument is ignored, so a swipe either way dismisses the row at its
        // adapter position.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                            boolean isCurrentlyActive) {
        // We only want the active item
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades linearly with horizontal distance: on a 400 px row, dX of -100 gives 1 -
            // 100/400 = 0.75, and a full-width swipe gives 0.
            float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();

            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle states notify the holder; the end of the gesture is reported from
        // clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Undoes the swipe fade from onChildDraw, so a row that snaps back or is reused is fully
        // visible again.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    public boolean getIsLongPressDragEnabled() {
        return isLongPressDragEnabled;
    }

    public void setIsLongPressDragEnabled(boolean isLongPressDragEnabled) {
        this.isLongPressDragEnabled = isLongPressDragEnabled;
    }

    public boolean getIsSwipeEnabled() {
        return isSwipeEnabled;
    }

    public void setIsSwipeEnabled(boolean isSwipeEnabled) {
        this.isSwipeEnabled = isSwipeEnabled;
    }
}
