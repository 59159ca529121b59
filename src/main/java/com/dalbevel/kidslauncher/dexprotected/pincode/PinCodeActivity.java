/*
 * Entry screen for a parent to reach settings. On a fresh start it reloads the device state and
 * picks a route. With no PIN stored, it clears the account, PIN and secret, resets the restore
 * timer and hands off to registration. When wallpapers are permitted, the background is not the
 * default and the device is not blocked, it shows the child settings fragment. Otherwise it asks
 * for the PIN. Fragments report back through fragmentEvent, which leads to settings, to recovery
 * by secret answer or e-mail, or to setting a new PIN.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.Location;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.ChildSettingsFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.MainFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.PinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SecretAnswerFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsEvents;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Locale;

import org.androidannotations.annotations.EActivity;

@EActivity
public class PinCodeActivity extends MainActivity implements MainFragment.PinCodeFragmentToActivity {

    /**
     * Keys in the default shared preferences: the last PIN sent by e-mail and the time it was
     * sent.
     */
    private static final String KEY_PREFS_RESTORE_PIN_CODE = "restore_pin_code";
    private static final String KEY_PREFS_RESTORE_TIME = "restore_time";
    private Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_code_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(mToolbar);

        AccountsUtils accountsUtils = AccountsUtils.getInstance(getApplicationContext());

        // Runs on every creation, including recreation after a configuration change.
        clearOldLocations();

        // With saved state the fragment manager restores the fragment itself, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            // Reloading drops any cached instance, so the checks below read the stored state.
            DeviceState.reload();
            DeviceState deviceState = DeviceState.getInstance(this);
            if (TextUtils.isEmpty(deviceState.pinCode)) {
                accountsUtils.clearAccount();
                deviceState.pinCode = "";
                deviceState.secret = "";
                deviceState.save(this);
                // A zero time makes canRestore true at once for the new registration.
                setRestoreTime(0L);
                analyticsUtil.addEvent(AnalyticsEvents.SETTINGS_REGISTRATION_START, null);
                startActivity(new Intent(this, SetPinCodeActivity_.class));
                finish();
            } else if (deviceState.isPermitWallpapers && !deviceState.isDefaultBackground && !deviceState.isBlocked){
                mToolbar.setTitle(getString(R.string.settings));
                getSupportFragmentManager().beginTransaction().add(R.id.pin_code_fragment_container, ChildSettingsFragment.newInstance()).commit();
            } else {
                mToolbar.setTitle(getString(R.string.login_as_parent));
                getSupportFragmentManager().beginTransaction().add(R.id.pin_code_fragment_container, PinCodeFragment.newInstance()).commit();
            }
        }
    }

    private void clearOldLocations() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // The cutoff is now minus 86,400,000 ms; location rows with a time at or before it
                // are deleted.
                long oneDayAgo = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
                // The delete runs in doInBackground, off the main thread.
                int count = getContentResolver().delete(Location.ContentDescription.CONTENT_URI, "time<=" + oneDayAgo, null);
                Log.i("ClearLocations", "count: " + count);
                return null;
            }
        };
        task.execute();
    }

    private Long getRestoreTime() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(KEY_PREFS_RESTORE_TIME, 0);
    }

    private void setRestoreTime(Long time) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(KEY_PREFS_RESTORE_TIME, time).commit();
    }

    public String getRestorePinCode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PREFS_RESTORE_PIN_CODE, "");
    }

    public void setRestorePinCode(String pinCode) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY_PREFS_RESTORE_PIN_CODE, pinCode).commit();
    }

    private boolean canRestore() {
        // True once 900,000 ms have passed since the last successful send; a send at 10:00 blocks
        // requests until 10:15. It is also true when no send was ever stored, because the time
        // then reads as zero.
        return (System.currentTimeMillis() - getRestoreTime()) >= 1000 * 60 * 15;
    }

    private void sendEmail() {

        AccountsUtils accountsUtils = AccountsUtils.getInstance(this);

        // The new PIN goes to the cloud function together with the account e-mail and the device's
        // language code, such as "en".
        final String newPin = Utils.generateNewPinCode();
        final String email = accountsUtils.getAccount();

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("pin", newPin);
        params.put("locale", Locale.getDefault().getLanguage());

        ParseCloud.callFunctionInBackground("restorePinCode", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    // The restore time and PIN are stored only when the call succeeds, so a failed
                    // send does not start the fifteen-minute wait.
                    setRestoreTime(System.currentTimeMillis());
                    setRestorePinCode(newPin);
                    Toast.makeText(PinCodeActivity.this, getString(R.string.email_success, email), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(PinCodeActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void fragmentEvent(String event) {
        DeviceState deviceState = DeviceState.getInstance(this);
        if (event == null){
            if (TextUtils.isEmpty(deviceState.secret)) {
                showRestoreDialog();
            } else {
                mToolbar.setTitle(getString(R.string.pin_code_bar_restore));
                showFragment(SecretAnswerFragment.newInstance());
            }
        } else if (event.equals(PinCodeFragment.NAME)){
            showSettingsActivity();
        } else if (event.equals(SecretAnswerFragment.NAME)){
            showFragment(SetPinCodeFragment.newInstance(true));
        } else if (event.equals(SetPinCodeFragment.NAME)){
            // Persists the shared device state instance before settings open.
            deviceState.save(this);
            showSettingsActivity();
        }
    }

    private void showRestoreDialog(){
        AccountsUtils accountsUtils = AccountsUtils.getInstance(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pin_code_bar_restore);
        final String email = accountsUtils.getAccount();
        // Inside the fifteen-minute window the dialog only explains the wait and offers OK; no
        // e-mail is sent.
        if (canRestore()) {
            builder.setMessage(getString(R.string.pin_code_restore_message, email));
            builder.setPositiveButton(R.string.pin_code_restore_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sendEmail();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            builder.setMessage(getString(R.string.pin_code_restore_error, email));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }

    @Override
    public int getNextButtonText() {
        // Overrides the base label, so this flow's button reads Finish where the base uses
        // Continue.
        return R.string.button_finish;
    }

    public String getPinCode() {
        DeviceState deviceState = DeviceState.getInstance(this);
        return deviceState.pinCode;
    }

    public String getAnswer() {
        DeviceState deviceState = DeviceState.getInstance(this);
        return deviceState.secret;
    }
}
