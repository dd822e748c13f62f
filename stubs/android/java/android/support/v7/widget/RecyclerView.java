// Stand-in for the support library's RecyclerView: a vertical list that makes and binds one view per item of its
// adapter, again whenever the adapter reports a change. Touches go to an attached ItemTouchHelper first.
package android.support.v7.widget;

import android.content.Context;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecyclerView extends LinearLayout {

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : recyclerViews)
                recyclerView.rebuild();
        }

        /**
         * All item-level notices rebuild the whole list here, without the library's item
         * animations.
         */
        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            notifyDataSetChanged();
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public int getChildCount() {
            return recyclerView.getChildCount();
        }

        public View getChildAt(int index) {
            return recyclerView.getChildAt(index);
        }
    }

    public abstract static class ItemDecoration {
    }

    private Adapter adapter;
    private final Map<View, ViewHolder> holders = new HashMap<>();
    private LayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.recyclerViews.remove(this);
        this.adapter = adapter;
        adapter.recyclerViews.add(this);
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * The layout is always vertical here; in the library the manager does the layout.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Ignored in this stub; the library uses it to skip re-measuring itself when the adapter
     * changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        holders.clear();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            int viewType = adapter.getItemViewType(i);
            ViewHolder holder = adapter.onCreateViewHolder(this, viewType);
            holder.position = i;
            holder.viewType = viewType;
            holders.put(holder.itemView, holder);
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    /** @return the holder of the item view at the point, or null */
    public ViewHolder findViewHolderUnder(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom())
                return holders.get(child);
        }
        return null;
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (itemTouchHelper != null && itemTouchHelper.onTouch(this, event))
            return true;
        return super.dispatchTouchEvent(event);
    }
}
