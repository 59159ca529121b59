/*
 * Abstract base for the PIN screens. A static flag records whether one of them is in the
 * foreground, fragments are swapped into a shared container with back-stack entries, and the flow
 * ends by opening settings.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.MainFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;

import org.androidannotations.annotations.EActivity;

@EActivity
public abstract class MainActivity extends PortraitIfPhoneActivity implements MainFragment.PinCodeFragmentToActivity {

    /**
     * True only between onResume and onPause of a subclass instance; being static, it can be read
     * without a reference to the activity.
     */
    public static boolean isLaunch = false;

    @Override
    protected void onResume() {
        super.onResume();
        isLaunch = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isLaunch = false;
    }

    @Override
    public int getNextButtonText() {
        return R.string.button_continue;
    }

    protected void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.pin_code_fragment_container, fragment);
        // The back-stack entry lets Back return to the previous step instead of leaving the
        // screen.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    protected void showSettingsActivity() {
        startActivity(new Intent(this, SettingsActivity_.class));
        // Finishing removes the PIN screen, so Back from settings does not return to it.
        finish();
    }
}
