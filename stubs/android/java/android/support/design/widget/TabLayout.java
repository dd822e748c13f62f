// Stand-in for the design library's TabLayout: a row of tabs, one per page of a ViewPager, selecting its page.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends HorizontalScrollView {

    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public class Tab {
        private final TextView view;

        Tab(TextView view) {
            this.view = view;
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }
    }

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private ViewPager viewPager;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip);
    }

    public void setTabMode(int mode) {
        setFillViewport(mode == MODE_FIXED);
    }

    public void setTabsFromPagerAdapter(PagerAdapter adapter) {
        strip.removeAllViews();
        tabs.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setPadding(24, 16, 24, 16);
            view.setText(adapter.getPageTitle(i));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null)
                        viewPager.setCurrentItem(position);
                }
            });
            strip.addView(view);
            tabs.add(new Tab(view));
        }
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        setTabsFromPagerAdapter(viewPager.getAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setScrollPosition(position, 0, true);
            }
        });
        setScrollPosition(viewPager.getCurrentItem(), 0, true);
    }

    public Tab getTabAt(int index) {
        return index < tabs.size() ? tabs.get(index) : null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Only the tab views' selected state changes here; the offset and flag are ignored, and there
     * is no indicator or scrolling as in the library.
     */
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        for (int i = 0; i < strip.getChildCount(); i++)
            strip.getChildAt(i).setSelected(i == position);
    }
}
