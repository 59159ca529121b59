/*
 * Rewrites the height spec the parent hands down before LinearLayout's own measure pass runs, so
 * the children are laid out inside the capped height. A new bound triggers a fresh layout.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout whose measured height never exceeds the bound set by setBoundedHeight.
 * 0 (the default) means no bound.
 */
public class BoundedLinearLayout extends LinearLayout {

    private int mBoundedHeight = 0;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBoundedHeight(int boundedHeight) {
        mBoundedHeight = boundedHeight;
        // Without this, a new bound would only apply at the next layout that something else
        // requests.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBoundedHeight > 0) {
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            // Example with a bound of 500: AT_MOST 800 becomes AT_MOST 500, EXACTLY 800 becomes
            // EXACTLY 500, UNSPECIFIED becomes AT_MOST 500, and AT_MOST 300 is left alone.
            if (mode == View.MeasureSpec.UNSPECIFIED || size > mBoundedHeight) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedHeight,
                        mode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
