/*
 * First-time registration. It shows the set-PIN fragment, then the secret-answer fragment when
 * that fragment reports an event. When the secret-answer fragment reports, it opens settings and
 * finishes. A menu action lets the user leave the launcher during registration.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.MainFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetSecretAnswerFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsEvents;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EActivity
@OptionsMenu(R.menu.set_pin_code)
public class SetPinCodeActivity extends MainActivity implements MainFragment.PinCodeFragmentToActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_code_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        // Only a fresh start adds the first fragment; after recreation the fragment manager
        // restores the stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.pin_code_fragment_container, SetPinCodeFragment.newInstance(false)).commit();
        }
    }

    @Override
    public void fragmentEvent(String event) {
        // Only the two registration fragment names are handled; any other event does nothing.
        switch (event) {
            case SetPinCodeFragment.NAME:
                showFragment(SetSecretAnswerFragment.newInstance(false));
                break;
            case SetSecretAnswerFragment.NAME:
                showSettingsActivity();
                break;
        }
    }

    @OptionsItem(R.id.action_close_app)
    protected void closeLauncher() {
        // Hides the soft keyboard before leaving the launcher, then records the cancelled
        // registration for analytics.
        Utils.hideKeyboard(this, getCurrentFocus());
        SetDefaultUtil.closeLauncher(this);
        analyticsUtil.addEvent(AnalyticsEvents.SETTINGS_REGISTRATION_CANCEL, null);
    }
}
