package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalbevel.kidslauncher.R;

public final class SetPinCodeFragment_
    extends SetPinCodeFragment
{

    private View contentView_;

    /**
     * Public and without arguments, so the fragment manager can recreate it.
     */
    public SetPinCodeFragment_() {
    }

    /**
     * The layout is inflated only when the base class supplies no view of its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_set_pin_code, container, false);
        }
        return contentView_;
    }

    /**
     * Views are bound first, then initViews runs, so it sees every field set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pinCodeEditText = (EditText) view.findViewById(R.id.pinCodeEditText);
        pinCodeRepeatEditText = (EditText) view.findViewById(R.id.pinCodeRepeatEditText);
        continueButton = (Button) view.findViewById(R.id.continueButton);
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        pinCodeEditText = null;
        pinCodeRepeatEditText = null;
        continueButton = null;
    }

}
