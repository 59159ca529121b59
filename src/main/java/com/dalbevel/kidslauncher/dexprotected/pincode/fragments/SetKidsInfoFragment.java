/*
 * Setup step, built with AndroidAnnotations, that waits for SetKidsInfoViewGroup to report a
 * birthday and gender and records them through the host activity's analyticsUtil. On completion it
 * marks the shared DeviceState dirty, saves it synchronously and clears the stored account through
 * AccountsUtils. It then passes NAME on to SetMainFragment.finished.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.os.Bundle;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;
import com.dalbevel.kidslauncher.dexprotected.viewgroup.SetKidsInfoViewGroup;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fragment_set_kids_info)
public class SetKidsInfoFragment extends SetMainFragment {

    public static final String NAME = "SetKidsInfoFragment";

    @Pref
    KidsInfo_ kidsInfo;
    @ViewById
    public SetKidsInfoViewGroup setKidsInfoViewGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands R.string.set_kids_info_title to SetMainFragment's two-argument onCreate.
        super.onCreate(savedInstanceState, R.string.set_kids_info_title);
    }

    @AfterViews
    public void initViews() {
        // @AfterViews runs after view injection, so setKidsInfoViewGroup is non-null here.
        setKidsInfoViewGroup.setOnFinishListener(new SetKidsInfoViewGroup.OnFinishedListener() {

            @Override
            public void kidsInfoSet(final String birthday, final String gender) {
                // The host must be a PortraitIfPhoneActivity, otherwise this cast throws.
                final PortraitIfPhoneActivity activity = (PortraitIfPhoneActivity) getActivity();
                activity.analyticsUtil.registerKidsInfo(birthday, gender);

                finished(NAME);
            }
        });

    }

    @Override
    protected void finished(final String fragmentName) {
        DeviceState deviceState = DeviceState.getInstance(getActivity());
        // Follows the same dirty, saveSync, clearAccount sequence as SetSecretAnswerFragment's
        // non-change path.
        deviceState.isDirty = true;
        deviceState.saveSync(getActivity());
        AccountsUtils.getInstance(getActivity()).clearAccount();
        super.finished(fragmentName);
    }
}
