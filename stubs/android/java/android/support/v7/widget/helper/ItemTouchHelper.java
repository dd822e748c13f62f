// Stand-in for the support library's ItemTouchHelper: an item dragged sideways past half its width is swiped away;
// an item whose drag was started moves over the items it is dragged across.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class ItemTouchHelper extends RecyclerView.ItemDecoration {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;
    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    public abstract static class Callback {

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            // Unlike the support library, whose flags also hold swipeFlags | dragFlags in the low
            // idle byte, this sets only the swipe byte (bits 8 to 15) and the drag byte (bits 16
            // to 23).
            return swipeFlags << 8 | dragFlags << 16;
        }

        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * Empty here, while the library's default scrolls the list or uses the layout manager's
         * drop handler to keep the moved item in view.
         */
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                            RecyclerView.ViewHolder target, int toPos, int x, int y) {
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            viewHolder.itemView.setTranslationX(dX);
            viewHolder.itemView.setTranslationY(dY);
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
        }
    }

    private final Callback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder selected;
    private int actionState = ACTION_STATE_IDLE;
    private float startX;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setItemTouchHelper(this);
    }

    /**
     * Skips the library's checks that the callback grants drag flags and that the holder is a
     * child of the attached view.
     */
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        select(viewHolder, ACTION_STATE_DRAG);
    }

    public void startSwipe(RecyclerView.ViewHolder viewHolder) {
        select(viewHolder, ACTION_STATE_SWIPE);
    }

    private void select(RecyclerView.ViewHolder viewHolder, int state) {
        selected = viewHolder;
        actionState = state;
        callback.onSelectedChanged(viewHolder, state);
    }

    /** @return whether the touch was taken for a swipe or a drag */
    public boolean onTouch(RecyclerView recyclerView, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                if (actionState == ACTION_STATE_IDLE)
                    selected = recyclerView.findViewHolderUnder(event.getX(), event.getY());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (selected == null)
                    return false;
                if (actionState == ACTION_STATE_DRAG) {
                    RecyclerView.ViewHolder target = recyclerView.findViewHolderUnder(event.getX(), event.getY());
                    if (target != null && target != selected) {
                        int from = selected.getAdapterPosition(), to = target.getAdapterPosition();
                        if (callback.onMove(recyclerView, selected, target))
                            callback.onMoved(recyclerView, selected, from, target, to, (int) event.getX(), (int) event.getY());
                    }
                    return true;
                }
                int swipeFlags = callback.getMovementFlags(recyclerView, selected) >> 8 & 0xff;
                if (actionState == ACTION_STATE_IDLE && callback.isItemViewSwipeEnabled() && swipeFlags != 0)
                    select(selected, ACTION_STATE_SWIPE);
                if (actionState == ACTION_STATE_SWIPE)
                    callback.onChildDraw(null, recyclerView, selected, event.getX() - startX, 0, actionState, true);
                return actionState == ACTION_STATE_SWIPE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selected == null)
                    return false;
                RecyclerView.ViewHolder holder = selected;
                boolean taken = actionState != ACTION_STATE_IDLE;
                float dx = event.getX() - startX;
                // Any move past half the width in either direction swipes here, whatever the swipe
                // flags allow, while the library also weighs fling speed.
                boolean swiped = actionState == ACTION_STATE_SWIPE && Math.abs(dx) > holder.itemView.getWidth() / 2f;
                selected = null;
                actionState = ACTION_STATE_IDLE;
                callback.clearView(recyclerView, holder);
                callback.onSelectedChanged(null, ACTION_STATE_IDLE);
                if (swiped)
                    callback.onSwiped(holder, dx > 0 ? END : START);
                return taken;
            default:
                return false;
        }
    }
}
