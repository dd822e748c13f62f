/*
 * A ViewGroup that sizes itself, and every child, to the size of the drawable named by its image
 * attribute, which it also shows as its background. An ImageView is built privately with that
 * drawable and is never added as a child; it only measures. Each measure pass measures that view
 * with this layout's specs, then gives each child exact specs of the result. Layout then places
 * each visible child at the top-left corner over that same area, so children overlap.
 */
package com.dalmeno.rc1.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bvblogic.dalmeno.R;

public class ImageLayout extends ViewGroup {

    /**
     * Only ever measured, never attached. Its measured size is the single source of this layout's
     * size and of every child's size and bounds.
     */
    private ImageView stubImageView;

    /**
     * Null when the image attribute is absent, because a resource id of 0 means "not set".
     */
    private Drawable bg;

    public ImageLayout(final Context context) {
        this(context, null);
    }

    public ImageLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public ImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressLint ("NewApi")
    public ImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attributeSet) {
        // Both default style arguments are 0. The defStyleAttr and defStyleRes passed to the
        // longer constructors are therefore not used when reading the image attribute.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.ImageLayout, 0, 0);

        int resourceId = typedArray.getResourceId(R.styleable.ImageLayout_image, 0);
        bg = resourceId != 0 ? getResources().getDrawable(resourceId) : null;

        typedArray.recycle();

        // setBackground exists only from API 16; older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        } else {
            setBackgroundDrawable(bg);
        }

        // Hidden image used only to measure the drawable's natural size
        stubImageView = new ImageView(context, attributeSet);
        stubImageView.setImageResource(resourceId);
        stubImageView.setVisibility(View.VISIBLE);
        stubImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the specs this layout received, so the stub's size is worked out by ImageView from
        // its drawable within those limits.
        stubImageView.measure(widthMeasureSpec, heightMeasureSpec);

        // EXACTLY forces every child to the stub's size, whatever size the child asks for.
        int parentWidthSpec = MeasureSpec.makeMeasureSpec(stubImageView.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int parentHeightSpec = MeasureSpec.makeMeasureSpec(stubImageView.getMeasuredHeight(), MeasureSpec.EXACTLY);

        int childSize = getChildCount();
        for (int childIndex = 0; childIndex < childSize; childIndex++) {

            View childView = getChildAt(childIndex);
            // Children marked GONE are measured as well, even though onLayout skips them.
            childView.measure(parentWidthSpec, parentHeightSpec);
        }

        setMeasuredDimension(stubImageView.getMeasuredWidth(), stubImageView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childSize = getChildCount();

        for (int childIndex = 0; childIndex < childSize; childIndex++) {

            final View child = getChildAt(childIndex);

            if (child.getVisibility() != GONE) {

                // The coordinates are relative to this view, so l, t, r and b are ignored. Every
                // visible child covers the same rectangle starting at (0, 0).
                child.layout(0, 0, stubImageView.getMeasuredWidth(), stubImageView.getMeasuredHeight());
            }
        }
    }

}
