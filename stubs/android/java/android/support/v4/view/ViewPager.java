// Stand-in for the support library's ViewPager: makes every page once it is on screen and shows the current one.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private PagerAdapter adapter;
    private int currentItem;
    private boolean populated;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        populated = false;
        removeAllViews();
        if (isAttachedToWindow())
            populate();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adapter != null && !populated)
            populate();
    }

    /**
     * Makes every page at once, where the library by default keeps only the current page and one
     * on each side.
     */
    private void populate() {
        populated = true;
        for (int i = 0; i < adapter.getCount(); i++)
            adapter.instantiateItem(this, i);
        showCurrent();
    }

    /**
     * Notifies even for the same item, unlike the library.
     */
    public void setCurrentItem(int item) {
        currentItem = item;
        showCurrent();
        for (OnPageChangeListener listener : listeners)
            listener.onPageSelected(item);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(i == currentItem ? VISIBLE : GONE);
    }
}
