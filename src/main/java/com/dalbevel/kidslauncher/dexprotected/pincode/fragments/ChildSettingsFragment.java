/*
 * Shows the child-mode settings screen from a preference XML. It offers a wallpaper picker and an
 * options-menu entry that swaps in PinCodeFragment so a parent can log in. The wallpaper choice
 * goes out through a system chooser, and whatever comes back starts MainActivity_ again, flagged
 * for restart. Each resume resets the action bar title and hides the Up arrow, which
 * PinCodeFragment may have turned on.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;

public class ChildSettingsFragment extends PreferenceFragment {

    public static final int REQUEST_WALLPAPER = 1100;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before findPreference, otherwise the lookup returns null
        // and setting the click listener below throws.
        addPreferencesFromResource(R.xml.child_settings);

        Preference changeWallpaper = findPreference("change_wallpaper_preference");
        // Without this call onCreateOptionsMenu is never invoked, and the parent-settings item
        // does not appear.
        setHasOptionsMenu(true);

        changeWallpaper.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        Intent i = new Intent(Intent.ACTION_SET_WALLPAPER);
                        // The chooser lets the user pick among the apps that handle
                        // ACTION_SET_WALLPAPER, and the outcome comes back to onActivityResult
                        // under REQUEST_WALLPAPER.
                        startActivityForResult(Intent
                                .createChooser(i, getString(R.string.select_wallpaper)), REQUEST_WALLPAPER);
                        return true;
                    }
                }
        );
    }

    public static PreferenceFragment newInstance() {

        return new ChildSettingsFragment();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.child_settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.parent_settings:
                ((AppCompatActivity) getActivity())
                        .getSupportActionBar().setTitle(getString(R.string.login_as_parent));
                // Because of replace plus addToBackStack, Back or PinCodeFragment's home item
                // (popBackStack) brings this settings screen back.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.pin_code_fragment_container, PinCodeFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code, a cancelled chooser included, and starts
        // MainActivity_ in a new task with NEED_RESTART set to true.
        startActivity(new Intent(getActivity(), MainActivity_.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(MainActivity_.NEED_RESTART, true));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
