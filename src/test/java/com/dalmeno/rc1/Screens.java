package com.dalmeno.rc1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.bvblogic.dalmeno.R;

import com.dalmeno.rc1.activity.MainActivity_;
import com.dalmeno.standin.StandInServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests of the app's screens share: the stand-in server, the main screen, waiting for background work. */
public final class Screens {

    private Screens() {
    }

    /** Starts the stand-in server and opens the main screen as the splash does. */
    public static MainActivity_ openMain() throws Exception {
        StandInServer.start();
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    /**
     * Lets background work and the main looper run, drawing frames as a display does, until the condition holds.
     */
    public static void waitUntil(View root, BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 20 ms, about 4 s, before the assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // The real sleep lets background threads progress; idleFor advances the paused main
            // looper by the same time.
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drawing waits until layout gives a width, since createBitmap rejects a zero size.
            if (root.getWidth() > 0)
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        assertTrue("waited too long", condition.getAsBoolean());
    }

    /** Types the query in the toolbar's search and waits for its suggestions. */
    public static SearchView search(MainActivity_ main, String query) throws InterruptedException {
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery(query, false);
        // Suggestions arrive asynchronously; any cursor, even an empty one, marks their arrival.
        waitUntil(main.getWindow().getDecorView(), () -> searchView.getSuggestionsAdapter().getCursor() != null);
        return searchView;
    }

    /** Picks a suggestion as a tap on it does. */
    public static void pick(SearchView searchView, int position) {
        AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(
                searchView.getResources().getIdentifier("android:id/search_src_text", null, null));
        // The listener gets no parent or view, so it may rely only on the position.
        text.getOnItemClickListener().onItemClick(null, null, position, 0);
    }
}
