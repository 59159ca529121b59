/*
 * Runs the launcher's home screen. onCreate puts a CategoryFragment into main_view, records the
 * installed version code, registers this activity as the AppScanner listener, starts that service
 * and creates the sync account. Each onResume picks the background from DeviceState and registers
 * a ContentObserver, which onPause unregisters. Any DeviceState change re-runs blockOrUnblock,
 * which adds or removes a touch-swallowing overlay. onLoadFinished gets Bundles from both
 * AppScanner and OAuthTask and routes each by its scanner flag or OAuth status, while key and
 * new-intent handlers route Back, Menu, Home and notification extras.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;
import com.dalbevel.kidslauncher.dexprotected.auth.OAuthTask;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity_;
import com.dalbevel.kidslauncher.dexprotected.prefs.UpdatePref_;
import com.dalbevel.kidslauncher.dexprotected.service.AppScanner;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.settings.LocatorHelper;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.LauncherNotificationManager;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.views.Cling;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class MainActivity extends PortraitIfPhoneActivity implements ITaskLoaderListener {

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Static, so it is shared by every instance: true from onResume until onPause.
     */
    public static boolean isLaunch = false;
    public static final String NEED_RESTART = "needRestart";
    /**
     * Boolean extra key; when onNewIntent sees it set, the activity finishes.
     */
    public static String KILL_MAIN_ACTIVITY = "kill_main_activity";
    public static String EXTRA_MESSAGE = "message";
    /**
     * Extra key for a serialized CheckPermission.LockType, read together with EXTRA_MESSAGE in
     * onNewIntent.
     */
    public static String EXTRA_LOCK_TYPE = "lockType";

    private CategoryFragment mCategoryFragment;
    private View mMainView;
    /**
     * Copy of DeviceState.isBlocked from the last blockOrUnblock run; onKeyDown reads it to decide
     * whether Home is swallowed.
     */
    private boolean isBlocked;

    /**
     * Non-null exactly while the block overlay is attached to mMainView.
     */
    private View blockView;

    /**
     * Holds the last recorded versionCode; checkUpdate treats a stored 0 as the cue to set the
     * old-user analytics profile.
     */
    @Pref
    UpdatePref_ updatePref;

    @Bean
    LauncherNotificationManager launcherNotificationManager;


    /**
     * Left empty so Back cannot leave the home screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mMainView = findViewById(R.id.main_view);
        // Create the category fragment
        mCategoryFragment = CategoryFragment.newInstance();
        // Add the fragment
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment the manager restored after recreation, and
        // commitAllowingStateLoss does not throw if state was already saved.
        fragmentTransaction.replace(R.id.main_view, mCategoryFragment, CategoryFragment.class.getName());
        fragmentTransaction.commitAllowingStateLoss();
        checkUpdate();

        // The listener is set before the service starts, so the scan result can reach
        // onLoadFinished.
        AppScanner.setTaskLoaderListener(this);
        startService(new Intent(this, AppScanner.class));
        SyncUtils.CreateSyncAccount(this);

        CheckPermission.checkActionUsageAccessSettings(this);
    }

    /**
     * Re-runs OAuth for an unregistered device, tags old users in analytics, then stores the
     * current versionCode.
     */
    private void checkUpdate() {

        DeviceState deviceState = DeviceState.getInstance(this);

        if (deviceState != null) {

            AccountsUtils accountsUtils = AccountsUtils.getInstance(this);

            // Only an account that has a PIN and account name but no server objectId and sync off
            // gets OAuth re-run; its result arrives in onLoadFinished.
            if (
                    TextUtils.isEmpty(deviceState.objectId)
                            && !TextUtils.isEmpty(deviceState.pinCode)
                            && !TextUtils.isEmpty(accountsUtils.getAccount())
                            && !deviceState.isSyncEnabled
                    ) {

                Bundle bundle = new Bundle();
                bundle.putString(OAuthTask.EXTRA_ACCOUNT_NAME, accountsUtils.getAccount());
                bundle.putString("access_token", accountsUtils.getToken());

                OAuthTask.execute(MainActivity.this, this, bundle);
            }

            // This check runs before the version is written below, so it sees the stored value:
            // with account → profile tied to the account, PIN only → anonymous old-user profile.
            if (updatePref.version().get() == 0) {
                if (!TextUtils.isEmpty(accountsUtils.getAccount())) {
                    analyticsUtil.setOldUserProfile(accountsUtils.getAccount());
                } else if (!TextUtils.isEmpty((deviceState.pinCode))) {
                    analyticsUtil.setOldUserProfile();
                }
            }
        }

        // If the package lookup fails this stays 0, and 0 is what gets stored.
        int currentVersion = 0;
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Writes only on change; for example, stored 3 and installed 4 stores 4.
        if (updatePref.version().get() != currentVersion) {
            updatePref.version().put(currentVersion);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        isLaunch = true;
        //update background

        DeviceState deviceState = DeviceState.getInstance(this);

        Drawable bg;
        // A custom background shows the system wallpaper through a transparent view; the default
        // clears that flag and draws R.drawable.wallpaper.
        if(deviceState != null && !deviceState.isDefaultBackground) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            bg = new ColorDrawable(Color.TRANSPARENT);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            bg = getResources().getDrawable(R.drawable.wallpaper);
        }

        // setBackground exists from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            findViewById(R.id.main_view).setBackground(bg);
        } else {
            findViewById(R.id.main_view).setBackgroundDrawable(bg);
        }

        SetDefaultUtil.enableLauncher(getApplicationContext(), true);

        SyncUtils.CreateSyncAccount(this);

        // A new observer each resume, paired with the unregister in onPause; notifyForDescendants
        // is true so changes under child URIs also fire.
        deviceStateObserver = new DeviceStateObserver(new Handler());
        getContentResolver().registerContentObserver(DeviceState.ContentDescription.CONTENT_URI, true, deviceStateObserver);

        // Applied directly because the observer only reports later changes.
        blockOrUnblock();

        if (launcherNotificationManager != null) {
            showNotify();
        }

        CheckPermission.hideBlockDialog(this);
    }


    /**
     * Starts the CheckPermission service, then posts the kids-or-default notification.
     */
    void showNotify() {
        CheckPermission.startService(getApplicationContext());
        launcherNotificationManager.showKidsOrDefaultNotification(this, true);
    }

    /**
     * Three cases: newly blocked inflates and attaches the overlay and hides the status bar;
     * unblocked with an overlay removes it and restores the bar; still blocked only refreshes the
     * text. With no DeviceState nothing changes.
     */
    private void blockOrUnblock() {
        DeviceState deviceState = DeviceState.getInstance(this);

        if (deviceState != null) {
            isBlocked = deviceState.isBlocked;
            String blockText = deviceState.getUdBlockText(this);

            if (isBlocked && blockView == null) {
                blockView = getLayoutInflater().inflate(R.layout.block, null);
                ((ViewGroup) mMainView).addView(blockView);
                ((TextView) blockView.findViewById(R.id.block_text)).setText(blockText);
                // Returning true consumes every touch, so the launcher underneath cannot be used
                // while blocked.
                blockView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // The settings button is the overlay's only control; it opens PIN entry.
                blockView.findViewById(R.id.block_settings_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSettings();
                    }
                });

                hideStatusBar();

            } else if (blockView != null && !isBlocked) {
                ((ViewGroup) mMainView).removeView(blockView);
                // Cleared so the next block inflates a fresh overlay.
                blockView = null;
                showStatusBar();
            } else if (isBlocked) {
                ((TextView) blockView.findViewById(R.id.block_text)).setText(blockText);
            }
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, PinCodeActivity_.class);
        startActivity(intent);
    }

    private void hideStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // FLAG_FULLSCREEN hides the status bar; showStatusBar clears the same bit.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    private void showStatusBar() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    /**
     * Its Handler is created in onResume on the main thread, so onChange, and the view changes in
     * blockOrUnblock, run there.
     */
    private class DeviceStateObserver extends ContentObserver {
        public DeviceStateObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            blockOrUnblock();
        }
    }

    private DeviceStateObserver deviceStateObserver;

    @Override
    protected void onPause() {
        super.onPause();
        isLaunch = false;

        // Null before the first onResume; the same observer created there is removed here.
        if (deviceStateObserver != null) {
            getContentResolver().unregisterContentObserver(deviceStateObserver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Location updates follow DeviceState.isTracking on every start; no DeviceState stops
        // them.
        if (DeviceState.getInstance(this) != null && DeviceState.getInstance(this).isTracking) {
            LocatorHelper.getInstance().startUpdatesIfNeeded();
        } else {
            LocatorHelper.getInstance().stopUpdates();
        }
    }

    private void showNewFeaturesDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences(Cling.CLING_PREFS, Context.MODE_PRIVATE);
        boolean isNotFirst = sharedPreferences.getBoolean(Cling.CLING_CATEGORY_SELECT_COMPLETE, false);

        if (isNotFirst) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.change_list_title);
            builder.setMessage(R.string.change_list_message);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Kept so showRetryDialog does not stack a second dialog over a visible one.
     */
    private AlertDialog retryDialog;

    @Override
    public void onLoadFinished(Object data) {
        // Both AppScanner and OAuthTask deliver a Bundle; the scanner sets EXTRA_APP_SCANNER to
        // true.
        Bundle result = (Bundle) data;

        if (result.getBoolean(AppScanner.EXTRA_APP_SCANNER, false)) {
            if (mCategoryFragment != null)
                mCategoryFragment.startCategorySelectCling();
        } else {
            // Status strings map to 0 ok, 1 error, 2 old Play services; any other value becomes -1
            // and matches no case below.
            String status = result.getString(OAuthTask.EXTRA_RESULT);
            int code;
            switch (status) {
                case OAuthTask.STATUS_OK:
                    code = 0;
                    break;
                case OAuthTask.STATUS_ERROR:
                    code = 1;
                    break;
                case OAuthTask.STATUS_OLD_SERVICE:
                    code = 2;
                    break;
                default:
                    code = -1;
            }

            switch (code) {
                case 0:
                    // Success creates the sync account.
                    SyncUtils.CreateSyncAccount(this);
                    break;
                case 1:
                    showRetryDialog();
                    break;
                case 2:
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.install_new_services)
                            .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the Play Store page for Google Play services so it can
                                    // be updated.
                                    Intent installNewServices = new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse("market://details?id=com.google.android.gms"));
                                    startActivityForResult(installNewServices, 1002);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
            }
        }
    }

    /**
     * No-op: a cancelled load needs no UI change.
     */
    @Override
    public void onCancelLoad() {

    }

    private void showRetryDialog() {
        // Builds a new dialog only when none exists or the previous one is dismissed.
        if (retryDialog == null || !retryDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.pin_code_auth_no_connection)
                    .setCancelable(true)
                    .setPositiveButton(R.string.pin_code_auth_retry, new DialogInterface.OnClickListener() {
                        // Retries OAuth with the current account and token; the outcome comes back
                        // through onLoadFinished again.
                        public void onClick(DialogInterface dialog, int id) {

                            AccountsUtils accountsUtils = AccountsUtils.getInstance(MainActivity.this);

                            Bundle bundle = new Bundle();
                            bundle.putString(OAuthTask.EXTRA_ACCOUNT_NAME, accountsUtils.getAccount());
                            bundle.putString("access_token", accountsUtils.getToken());
                            OAuthTask.execute(MainActivity.this, MainActivity.this, bundle);
                        }
                    });

            builder.setNegativeButton(R.string.cancel, null);

            retryDialog = builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu is always consumed and opens PIN entry; Home is consumed while blocked, otherwise
        // default handling; other keys use default handling.
        boolean isConsumed = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                openSettings();
                break;
            case KeyEvent.KEYCODE_HOME:
                isConsumed = isBlocked || super.onKeyDown(keyCode, event);
                break;
            default:
                isConsumed = super.onKeyDown(keyCode, event);
                break;
        }
        return isConsumed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Extras are checked in order and only the first match acts: kill finishes, EXTRA_DEFAULT
        // checks the default launcher, EXTRA_MESSAGE shows a lock toast.
        if (intent != null && intent.getBooleanExtra(KILL_MAIN_ACTIVITY, false)) {

            finish();
        } else if (intent != null && intent.getBooleanExtra(LauncherNotificationManager.EXTRA_DEFAULT, false)) {
            SetDefaultUtil.checkLauncher(this);
        } else if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            // getSerializableExtra yields null when the lock-type extra is absent; LockMessage
            // receives it as is.
            CheckPermission.LockType lockType = (CheckPermission.LockType) intent.getSerializableExtra(EXTRA_LOCK_TYPE);
            CheckPermission.LockMessage lockMessage = new CheckPermission.LockMessage(lockType, message);

            Utils.showBlockOrTimeOutToast(getApplicationContext(), lockMessage);
        }

        super.onNewIntent(intent);
    }
}
