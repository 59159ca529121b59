package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;

/**
 * Base for the setup steps: shows the step's title, takes part in the options menu, and reports a
 * finished step to the host activity.
 */
public class SetMainFragment extends MainFragment {

    public void onCreate(Bundle savedInstanceState, int titleRes) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().setTitle(titleRes);
    }

    protected void finished(String fragmentName) {
        mPinCodeFragmentToActivity.fragmentEvent(fragmentName);
    }
}
