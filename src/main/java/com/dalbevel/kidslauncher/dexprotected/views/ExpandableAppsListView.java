/*
 * An expandable list with its dividers removed whose touch handling can be switched off. While
 * disabled, it neither intercepts nor consumes touch events, so it stops scrolling and handling
 * taps itself. Its child views still receive touches, because interception is off.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class ExpandableAppsListView extends ExpandableListView {
    private boolean enabled = true;


    public ExpandableAppsListView(Context context) {
        this(context, null);
    }

    public ExpandableAppsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDivider(null);
        setDividerHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while disabled lets events go straight through to the children.
        return enabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enabled && super.onTouchEvent(ev);
    }

    public void enableScrolling() {
        enabled = true;
    }

    public void disableScrolling() {
        enabled = false;
    }
}
