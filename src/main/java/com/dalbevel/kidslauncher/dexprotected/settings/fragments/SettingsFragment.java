/*
 * Serves as the abstract base for settings preference screens. The host activity must be an
 * AppCompatActivity that implements SettingsFragmentToActivity, since getInterfaceToActivity
 * simply casts getActivity. On each resume the base class enables the side menu only when the back
 * stack is empty, reports the fragment tag, and shows the Up button unless the menu is static.
 * setActionBarThenMenuOpen and setActionBarThenMenuClosed switch the action bar between side-menu
 * mode and screen mode. Subclasses override the closed variant to restore their own title. The
 * class also provides sharing, rating, location-settings helpers and DeviceState access.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsFragmentToActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public abstract class SettingsFragment extends PreferenceFragment {

    /**
     * goToSettings starts the activity on the host, so this request code arrives in the activity's
     * onActivityResult, not in the fragment's.
     */
    public static final int GEOLOCATION_SETTINGS_REQUEST = 1;
    private boolean isMenuOpen = false;

    /**
     * This method is private, so subclasses' getActionTitle methods do not override it. The
     * open-menu title is therefore always app_name.
     */
    private int getActionTitle() {
        return R.string.app_name;
    }

    public boolean getIsMenuOpen() {
        return isMenuOpen;
    }

    public void setIsMenuOpen(boolean isMenuOpen) {
        this.isMenuOpen = isMenuOpen;
    }
    /**
     * Returns null when the fragment is detached, and throws ClassCastException if the host does
     * not implement the interface.
     */
    protected SettingsFragmentToActivity getInterfaceToActivity() {

        return (SettingsFragmentToActivity) getActivity();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the subclasses' onCreateOptionsMenu methods would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // disable menu if sub fragments present on screen
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getInterfaceToActivity().disableMenu();
        } else {
            // enable menu for nested items
            getInterfaceToActivity().enableMenu();
        }
        getInterfaceToActivity().onFragmentChanged(getTag());

        // update home button because of change fragment
        ((AppCompatActivity) getActivity()).getSupportActionBar().
                setDisplayHomeAsUpEnabled(!getInterfaceToActivity().isMenuStatic());
    }

    public void setActionBarThenMenuOpen() {
        // Hides Up and shows the app name; the invalidate rebuilds the options menu for the
        // open-menu state.
        setIsMenuOpen(true);
        getActivity().supportInvalidateOptionsMenu();
        ((AppCompatActivity) getActivity()).getSupportActionBar().
                setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getActionTitle());
    }

    public void setActionBarThenMenuClosed() {
        setIsMenuOpen(false);
        getActivity().supportInvalidateOptionsMenu();
        ((AppCompatActivity) getActivity()).getSupportActionBar().
                setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the Home button and both share IDs. Home toggles the side menu, and
        // both share items open the same share flow. Other items fall through to super.
        boolean result = true;
             switch (item.getItemId()) {
               // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    // Toggling the menu
                    getInterfaceToActivity().toggleMenu();
                    break;
                case R.id.share:
                case R.id.active_share:
                    share();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
           return result;
        }

    protected void safeActivityStart(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    protected void goToSettings() {
        Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        getActivity().startActivityForResult(intent, GEOLOCATION_SETTINGS_REQUEST);
    }

	private void share() {
		((PortraitIfPhoneActivity)getActivity()).analyticsUtil.addEvent("Share page", null);
		startActivity(Utils.getShareIntent(getActivity()));
	}

    protected void rate(){

        Utils.rateApp(getActivity());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isGeolocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if ((locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF) ||
                    (locationMode == android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY)) {
                isEnabled = false;
            }

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders))
                isEnabled = false;
        }

        return isEnabled;
    }

    protected DeviceState getDeviceState() {
        // This is the same lookup that RemoteFragment.updateUI and SecurityFragment.onPause make
        // directly.
        return DeviceState.getInstance(getActivity());
    }
}
