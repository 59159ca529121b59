package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;
import com.dalbevel.kidslauncher.dexprotected.viewgroup.SetKidsInfoViewGroup;

public final class SetKidsInfoFragment_
    extends SetKidsInfoFragment
{

    private View contentView_;

    /**
     * Public and without arguments, so the fragment manager can recreate it.
     */
    public SetKidsInfoFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() is set by now, since onAttach runs before onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        kidsInfo = new KidsInfo_(getActivity());
    }

    /**
     * The layout is inflated only when the base class supplies no view of its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_set_kids_info, container, false);
        }
        return contentView_;
    }

    /**
     * The view is bound first, then initViews runs, so it sees the field set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setKidsInfoViewGroup = (SetKidsInfoViewGroup) view.findViewById(R.id.setKidsInfoViewGroup);
        initViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        setKidsInfoViewGroup = null;
    }

}
