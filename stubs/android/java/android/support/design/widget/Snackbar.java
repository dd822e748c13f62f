// Stand-in for the design library's Snackbar: a bar with a message and an optional action, shown at the bottom
// of the screen that holds the given view and taken away after its duration or when its action is clicked.
package android.support.design.widget;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bvblogic.dalmeno.R;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    /**
     * Here onDismissed only gets action, timeout and consecutive events; the library also reports
     * swipes and manual dismiss() calls, and its Callback has onShown, missing here.
     */
    public static class Callback {
        public static final int DISMISS_EVENT_SWIPE = 0;
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        public void onDismissed(Snackbar snackbar, int event) {
        }
    }

    private static Snackbar shown;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final Button actionView;
    private final int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        view.setBackgroundColor(Color.DKGRAY);
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        view.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actionView = new Button(parent.getContext());
        actionView.setVisibility(View.GONE);
        view.addView(actionView);
    }

    /**
     * Unlike the library, which walks up from the given view to a CoordinatorLayout or
     * FrameLayout, this stub always takes the root's content view, or else the root itself.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        View root = view.getRootView();
        View content = root.findViewById(android.R.id.content);
        ViewGroup parent = (ViewGroup) (content instanceof ViewGroup ? content : root);
        return new Snackbar(parent, text, duration);
    }

    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        actionView.setText(text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss(Callback.DISMISS_EVENT_ACTION);
            }
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    public Snackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (shown != null)
            shown.dismiss(Callback.DISMISS_EVENT_CONSECUTIVE);
        shown = this;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        parent.addView(view, params);
        if (duration != LENGTH_INDEFINITE)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss(Callback.DISMISS_EVENT_TIMEOUT);
                }
            }, duration == LENGTH_SHORT ? 1500 : 2750);
    }

    private void dismiss(int event) {
        if (view.getParent() == null)
            return;
        handler.removeCallbacksAndMessages(null);
        parent.removeView(view);
        if (shown == this)
            shown = null;
        if (callback != null)
            callback.onDismissed(this, event);
    }
}
