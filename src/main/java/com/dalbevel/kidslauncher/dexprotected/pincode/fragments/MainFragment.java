/*
 * Base for the PIN screens: on attach it casts the host activity to PinCodeFragmentToActivity and
 * keeps it for subclasses. A host that does not implement the interface fails right there with
 * ClassCastException.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class MainFragment extends Fragment {


    protected PinCodeFragmentToActivity mPinCodeFragmentToActivity;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mPinCodeFragmentToActivity = (PinCodeFragmentToActivity ) activity;
        } catch (ClassCastException e) {

            throw new ClassCastException(activity + " must implement onFinishEventListener");
        }
    }


    public interface PinCodeFragmentToActivity {

        /**
         * Subclasses pass their NAME on success, while PinCodeFragment's restore link passes null.
         */
        void fragmentEvent(String fragmentName);

        int getNextButtonText();

    }
}
