/*
 * Extends TextView with a custom "menu selected" drawable state, so state-list drawables and
 * colours can style the current entry.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;

public class DrawerMenuItem extends TextView {
    private static final int[] STATE_MENU_SELECTED = { R.attr.state_menu_selected};

    private boolean mIsMenuSelected = false;

    public DrawerMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuSelected(boolean isSelected) {
        mIsMenuSelected = isSelected;
        // Triggers onCreateDrawableState, so the new flag shows up in the drawable state.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, which leaves room for mergeDrawableStates to add the single
        // custom state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mIsMenuSelected) {
            mergeDrawableStates(drawableState, STATE_MENU_SELECTED);
        }
        return drawableState;
    }
}
