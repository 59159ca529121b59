package com.dalbevel.kidslauncher.dexprotected;

import android.os.Bundle;

import com.dalbevel.kidslauncher.dexprotected.prefs.DayView_;

public final class CategoryFragment_
    extends CategoryFragment
{

    /**
     * Public and without arguments, so the fragment manager can recreate it.
     */
    public CategoryFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() is set by now, since onAttach runs before onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        dayView = new DayView_(getActivity());
    }

}
