/*
 * Shows a preference screen for the child profile: the device name, whether the child may change
 * wallpapers, whether the default background is used, and links for changing or browsing
 * wallpapers. onCreate loads the preference XML, fills it from DeviceState and registers this
 * fragment as the change and click listener. Changes are written into the DeviceState fields in
 * memory and only set mChanged through save(). onPause then calls deviceState.saveToParse once if
 * anything changed, and clears the flag.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.ChildSettingsFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;

public class PersonFragment extends SettingsFragment implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    public static final String TAG = "personfragment";
    public static final String KEY_DEVICE_CHILD_NAME = "device_child_name";
    public static final String KEY_PERMIT_CHILD_SETTINGS = "permit_child_settings";
    public static final String KEY_PERMIT_DEFAULT_BACKGROUND = "permit_default_background";
    public static final String KEY_LIVE_WALLPAPERS = "live_wallpapers";
    public static final String KEY_CHANGE_WALLPAPER = "change_wallpaper";

    /**
     * Set by save() and cleared in onPause. It decides whether the pause step calls saveToParse at
     * all.
     */
    private boolean mChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.person_preferences);

        DeviceState deviceState = getDeviceState();

        EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_DEVICE_CHILD_NAME);
        editTextPreference.setOnPreferenceChangeListener(this);
        // The current name appears both as the editable text and as the summary line under the
        // entry.
        editTextPreference.setText(getChildName());
        editTextPreference.setSummary(getChildName());

        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(KEY_PERMIT_CHILD_SETTINGS);
        // The checkbox keyed "permit_child_settings" is backed by the isPermitWallpapers field.
        checkBoxPreference.setChecked(deviceState.isPermitWallpapers);
        checkBoxPreference.setOnPreferenceChangeListener(this);

        checkBoxPreference = (CheckBoxPreference) findPreference(KEY_PERMIT_DEFAULT_BACKGROUND);
        checkBoxPreference.setChecked(deviceState.isDefaultBackground);
        checkBoxPreference.setOnPreferenceChangeListener(this);

        Preference preference = findPreference(KEY_LIVE_WALLPAPERS);
        preference.setOnPreferenceClickListener(this);
        preference = findPreference(KEY_CHANGE_WALLPAPER);
        preference.setOnPreferenceClickListener(this);

        // When the default background is on, the wallpaper permission checkbox and the
        // change-wallpaper entry start disabled.
        setWallpapersEnabled(!deviceState.isDefaultBackground);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // mChanged is reset even if saveToParse throws, so a failed save is tried again only
            // after a new change.
            saveToParse(getActivity(), DeviceState.getInstance(getActivity()));
        } catch (NPException ex) {
            ex.printStackTrace();
        }
        mChanged = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean changed = false;

        DeviceState deviceState = DeviceState.getInstance(getActivity());

        if (KEY_DEVICE_CHILD_NAME.equals(preference.getKey())) {
            if (!TextUtils.isEmpty((String) newValue) && !newValue.equals(getChildName())) {
                setChildName((String) newValue);
                preference.setSummary((String) newValue);
                changed = true;
            }
        } else if (KEY_PERMIT_CHILD_SETTINGS.equals(preference.getKey())) {
            deviceState.isPermitWallpapers = (Boolean)newValue;
            changed = true;
            save();
        } else if (KEY_PERMIT_DEFAULT_BACKGROUND.equals(preference.getKey())) {
            deviceState.isDefaultBackground = (Boolean)newValue;
            changed = true;
            save();

            // A checked default background disables the wallpaper options. For example, true gives
            // setWallpapersEnabled(false), and both entries are greyed out.
            setWallpapersEnabled(!(Boolean)newValue);
        }

        return changed;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;
        if (KEY_LIVE_WALLPAPERS.equals(preference.getKey())) {
            // Opens a web page through ACTION_VIEW, so the system picks whichever app handles the
            // URL.
            Intent browseIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://bit.ly/1a6zCKh"));
            startActivity(browseIntent);
            handled = true;
        } else if (KEY_CHANGE_WALLPAPER.equals(preference.getKey())) {
            Intent selectIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
            // Wraps the set-wallpaper intent in a chooser, so the user picks the wallpaper app.
            // The request code is shared with ChildSettingsFragment.
            selectIntent = Intent.createChooser(selectIntent, getString(R.string.select_wallpaper));
            startActivityForResult(selectIntent, ChildSettingsFragment.REQUEST_WALLPAPER);
            handled = true;
        }

        return handled;
    }

    @Override
    public void setActionBarThenMenuClosed() {
        // Sets the title again after the options menu closes, because the parent step may replace
        // it.
        super.setActionBarThenMenuClosed();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }

    private int getActionTitle() {
        return R.string.person;
    }

    private void setWallpapersEnabled(Boolean value) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(KEY_PERMIT_CHILD_SETTINGS);
        Preference preference = findPreference(KEY_CHANGE_WALLPAPER);
        if (value) {
            checkBoxPreference.setEnabled(true);
            preference.setEnabled(true);
        } else {
            checkBoxPreference.setEnabled(false);
            preference.setEnabled(false);
        }
    }

    private String getChildName() {
        return getDeviceState().deviceName;
    }

    private void setChildName(String deviceName) {
        DeviceState deviceState = getDeviceState();
        deviceState.deviceName = deviceName;
        save();
    }

    private void save() {
        mChanged = true;
    }

    private void saveToParse(Context context, DeviceState deviceState) throws NPException {
        if (mChanged) {
            // The sync flag comes from the host activity's interface for this DeviceState and is
            // passed along to the save.
            deviceState.saveToParse(context, getInterfaceToActivity().isSyncEnabled(deviceState));
        }
    }

}
