/*
 * Hosts the parental settings screen: a side drawer of menu items, each of which swaps one
 * settings fragment into the content area. The current tab index is kept in mActiveTab and saved
 * when the activity is recreated. Fragment references are built fresh or looked up by tag after
 * recreation, and each tab change goes through replaceFragment, which chooses commit or
 * commitAllowingStateLoss from the pause flag. On creation the activity also runs the premium
 * check chain with PremiumHelper, whose listener callbacks refresh the premium menu item and the
 * open fragments. Startup dialogs ask for a rating, an update or the kid's details, and loader
 * callbacks finish logout, reset and remote-control tasks.
 */
package com.dalbevel.kidslauncher.dexprotected.settings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.PortraitIfPhoneActivity;
import com.dalbevel.kidslauncher.dexprotected.auth.AbstractTaskLoader;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;
import com.dalbevel.kidslauncher.dexprotected.auth.LogoutTask;
import com.dalbevel.kidslauncher.dexprotected.auth.RemoteControlTask;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.MainFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.premium.PremiumHelper;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.AboutFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.AppsManageFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.PersonFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.PremiumFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.RemoteFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.SecurityFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.SettingsFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.SignInFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.StatisticFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.TimeLimitsFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.TrackingFragment;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncAdapter;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.LauncherNotificationManager;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil;
import com.dalbevel.kidslauncher.dexprotected.viewgroup.SetKidsInfoViewGroup;
import com.dalbevel.kidslauncher.dexprotected.viewgroup.SetKidsInfoViewGroup_;
import com.dalbevel.kidslauncher.dexprotected.views.DrawerMenuItem;
import com.parse.ParseUser;

import net.simonvt.menudrawer.StaticDrawer;
import net.simonvt.menudrawer.MenuDrawer;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity

public class SettingsActivity extends PortraitIfPhoneActivity implements
        View.OnClickListener,
        SettingsFragmentToActivity, MenuDrawer.OnDrawerStateChangeListener, MainFragment.PinCodeFragmentToActivity, ITaskLoaderListener,

        PremiumHelper.PremiumCheckListener {


    /**
     * Tab indices are held in mActiveTab, written to the saved-state bundle under KEY_ACTIVE_TAB,
     * and mapped back to fragments by getFragment and to menu items in onCreate. The values must
     * stay distinct and stable across recreation.
     */
    private static final int ACTIVE_APPS = 0;
    private static final int ACTIVE_TIME_LIMITS = 1;
    private static final int ACTIVE_ABOUT = 2;
    private static final int ACTIVE_TRACKING = 3;
    private static final int ACTIVE_REMOTE = 4;
    private static final int ACTIVE_PREMIUM = 5;
    private static final int ACTIVE_STATISTIC = 6;
    private static final int ACTIVE_SECURITY = 7;
    private static final int ACTIVE_PERSON = 8;

    /**
     * Bundle key for the active tab index; onSaveInstanceState writes it and onCreate reads it.
     */
    private static final String KEY_ACTIVE_TAB = "active_tab";

    /**
     * Default shared preferences, loaded in onCreate; isNeedToUpdate reads from it, so it is only
     * usable from onCreate onwards.
     */
    private SharedPreferences mPrefs;

    /**
     * Default-preferences flag that reads true until the first onCreate flips it, so the
     * registration event is logged once for as long as the preferences keep the flag.
     */
    private static final String KEY_FIRST_LAUNCH = "SettingsActivity_First_launch";

    /**
     * Rate-dialog keys: a permanent opt-out flag, a flag marking that the first timestamp was
     * stored, and the time in milliseconds from which the seven-day wait is counted.
     */
    private static final String KEY_RATE_DIALOG_DONT_SHOW = "rate_dont_show_more";
    private static final String KEY_RATE_DIALOG_FIRST_TIME = "rate_first_time";
    private static final String KEY_RATE_DIALOG_TIME = "rate_time";

    /**
     * Index of the selected tab, one of the ACTIVE_ constants. It starts at ACTIVE_APPS and is
     * changed by onClick and setActiveMenuItem.
     */
    private int mActiveTab = 0;
    private MenuDrawer mDrawer;
    private PremiumHelper mPremiumHelper;
    /**
     * True until the first onResume and again after every onPause. While it is true,
     * replaceFragment and replaceFragmentAfterSignIn use commitAllowingStateLoss instead of
     * commit, which covers the transactions made in onCreate.
     */
    private boolean mIsPaused = true;

    /**
     * One reference per settings tab, created in onCreate or found by tag after recreation, and
     * re-read by onFragmentChanged. onClick can replace some of them with new instances, so a
     * field may point at a fragment that is not currently added.
     */
    private AppsManageFragment mManageAppsFragment;
    private TimeLimitsFragment mTimeLimitsFragment;
    private TrackingFragment mTrackingFragment;
    private AboutFragment mAboutFragment;
    private RemoteFragment mRemoteFragment;
    private PremiumFragment mPremiumFragment;
    private SignInFragment mSignInFragment;
    private StatisticFragment mStatisticFragment;
    private Toolbar mToolbar;
    private SecurityFragment mSecurityFragment;
    private PersonFragment mPersonFragment;
    /**
     * Injected by the generated subclass; onResume checks it for null before using it.
     */
    @Bean
    LauncherNotificationManager launcherNotificationManager;
    /**
     * Kid profile preferences; an empty Birthday value makes onCreate show the kids-info dialog.
     */
    @Pref
    KidsInfo_ kidsInfo;
    @Pref
    TrialPref_ trialPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below; the toolbar becomes the support
        // action bar, so its items, including home, reach onOptionsItemSelected.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        mToolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(mToolbar);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is true, so the first run writes false and logs "Registration done"; later
        // runs skip the event.
        if (mPrefs.getBoolean(KEY_FIRST_LAUNCH, true)) {
            mPrefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();

            analyticsUtil.addEvent("Registration done", null);
        }

        // The shared helper receives this activity as both context and PremiumCheckListener before
        // checkPremium runs; onDestroy calls the matching onDestroy on the same instance.
        mPremiumHelper = PremiumHelper.getInstance();
        mPremiumHelper.onCreate(this, this);

        checkPremium();

        // The drawer starts in bezel touch mode; disableMenu switches to TOUCH_MODE_NONE and
        // enableMenu brings this mode back.
        mDrawer = (MenuDrawer) findViewById(R.id.drawer);
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
        mDrawer.setOnDrawerStateChangeListener(this);

        // Each drawer item sends clicks to onClick, which casts the clicked view to
        // DrawerMenuItem; every listener registered here sits on a DrawerMenuItem view.
        DrawerMenuItem menuPremiumItem = (DrawerMenuItem) findViewById(R.id.menu_premium);
        menuPremiumItem.setOnClickListener(this);

        // Needs mPremiumHelper, which is set above; the premium callbacks refresh the label again
        // later.
        updatePremiumMenuItem();

        DrawerMenuItem menuStatisticItem = (DrawerMenuItem) findViewById(R.id.menu_statistic);
        menuStatisticItem.setOnClickListener(this);

        DrawerMenuItem menuApplicationsItem = (DrawerMenuItem) findViewById(R.id.menu_applications);
        menuApplicationsItem.setOnClickListener(this);

        DrawerMenuItem menuTimeLimitsItem = (DrawerMenuItem) findViewById(R.id.menu_times_limits);
        menuTimeLimitsItem.setOnClickListener(this);

        DrawerMenuItem menuTrackingItem = (DrawerMenuItem) findViewById(R.id.menu_tracking);
        menuTrackingItem.setOnClickListener(this);

        DrawerMenuItem menuRemoteItem = (DrawerMenuItem) findViewById(R.id.menu_remote);
        menuRemoteItem.setOnClickListener(this);

        DrawerMenuItem menuAboutItem = (DrawerMenuItem) findViewById(R.id.menu_about);
        menuAboutItem.setOnClickListener(this);

        DrawerMenuItem menuExitItem = (DrawerMenuItem) findViewById(R.id.menu_exit);
        menuExitItem.setOnClickListener(this);

        DrawerMenuItem menuSecurityItem = (DrawerMenuItem) findViewById(R.id.menu_security);
        menuSecurityItem.setOnClickListener(this);

        DrawerMenuItem menuPersonItem = (DrawerMenuItem) findViewById(R.id.menu_person);
        menuPersonItem.setOnClickListener(this);

        //restore your fragments
        if (savedInstanceState == null) {
            // On a fresh start every tab fragment is created new, and each one is added only later
            // by replaceFragment.
            mPremiumFragment = new PremiumFragment();
            mManageAppsFragment = AppsManageFragment.newInstance();
            mTimeLimitsFragment = TimeLimitsFragment.newInstance(DeviceState.getInstance(this));
            mTrackingFragment = new TrackingFragment();
            mRemoteFragment = RemoteFragment.newInstance();
            mSignInFragment = SignInFragment.newInstance();
            mAboutFragment = new AboutFragment();
            mStatisticFragment = new StatisticFragment();
            mSecurityFragment = new SecurityFragment();
            mPersonFragment = new PersonFragment();
        } else {
            // When the saved tab was the apps tab, the static AppsManageFragment.mNeedRestore flag
            // is set before the fragment references are looked up again.
            if (savedInstanceState.containsKey(KEY_ACTIVE_TAB)) {
                if (savedInstanceState.getInt(KEY_ACTIVE_TAB) == ACTIVE_APPS) {
                    AppsManageFragment.mNeedRestore = true;
                }
            }
            // After recreation the fragment manager holds its previous fragments again, so the
            // references are looked up by tag rather than created, which keeps them pointing at
            // the live instances.
            restoreFragments();
        }

        // A blocked device always lands on the time-limits tab, even on recreation. Otherwise only
        // a fresh start shows the apps tab with the drawer opened; a recreated activity keeps
        // whatever fragment the manager restored.
        DeviceState deviceState = DeviceState.getInstance(this);
        if (deviceState.isBlocked) {
            setActiveMenuItem(menuTimeLimitsItem, ACTIVE_TIME_LIMITS);

            replaceFragment(mTimeLimitsFragment, false, TimeLimitsFragment.TAG);
        } else if (savedInstanceState == null) {
            replaceFragment(mManageAppsFragment, false, AppsManageFragment.TAG);
            setActiveMenuItem(menuApplicationsItem, ACTIVE_APPS);
            mDrawer.openMenu();
        }

        // This runs after the branch above, so on recreation the highlighted item and mActiveTab
        // follow the saved tab; an unknown value leaves the highlight as it was.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ACTIVE_TAB)) {

            int tab = savedInstanceState.getInt(KEY_ACTIVE_TAB);
            switch (tab) {

                case ACTIVE_APPS: {
                    setActiveMenuItem(menuApplicationsItem, ACTIVE_APPS);
                    break;
                }
                case ACTIVE_TIME_LIMITS: {
                    setActiveMenuItem(menuTimeLimitsItem, ACTIVE_TIME_LIMITS);
                    break;
                }

                case ACTIVE_ABOUT: {
                    setActiveMenuItem(menuAboutItem, ACTIVE_ABOUT);
                    break;
                }
                case ACTIVE_TRACKING: {
                    setActiveMenuItem(menuTrackingItem, ACTIVE_TRACKING);
                    break;
                }
                case ACTIVE_REMOTE: {
                    setActiveMenuItem(menuRemoteItem, ACTIVE_REMOTE);
                    break;
                }
                case ACTIVE_PREMIUM: {
                    setActiveMenuItem(menuPremiumItem, ACTIVE_PREMIUM);
                    break;
                }
                case ACTIVE_STATISTIC: {
                    setActiveMenuItem(menuStatisticItem, ACTIVE_STATISTIC);
                    break;
                }
                case ACTIVE_SECURITY: {
                    setActiveMenuItem(menuSecurityItem, ACTIVE_SECURITY);
                    break;
                }
                case ACTIVE_PERSON: {
                    setActiveMenuItem(menuPersonItem, ACTIVE_PERSON);
                    break;
                }
                default:
                    break;
            }

        }

        // Each of the three startup dialogs decides on its own whether to show, so more than one
        // can open in the same onCreate.
        showRateDialog();
        showUpdateDialog();

        showSetKidsInfoDialog();

    }

    /**
     * Builds the premium drawer label with the title on the first line and a status on the second.
     * A subscription premium that is not unlimited shows the plural days-left text and makes the
     * item and its divider visible. Any other state shows the expired text and leaves visibility
     * as the layout or an earlier call set it. Nothing changes while getPremiumHelper returns
     * null.
     */
    private void updatePremiumMenuItem() {
        DrawerMenuItem menuPremiumItem = (DrawerMenuItem) findViewById(R.id.menu_premium);
        View premiumDivider = findViewById(R.id.menu_premium_divider);
        PremiumHelper premiumHelper = getPremiumHelper();

        if (premiumHelper != null) {
            String menuTitle = getString(R.string.menu_premium);
            String daysLeft;
            if (premiumHelper.isSubscriptionPremium() && !premiumHelper.isUnlimPremium()) {
                menuPremiumItem.setVisibility(View.VISIBLE);
                premiumDivider.setVisibility(View.VISIBLE);
                int days = premiumHelper.getDaysLeft();

                // getQuantityString picks the plural form for days and also formats days into it;
                // for example, days 3 selects the form for 3 and inserts 3.
                daysLeft = getResources().getQuantityString(R.plurals.menu_premium_days_left, days, days);
            } else {
                daysLeft = getString(R.string.menu_premium_expired);
            }

            // The smaller size, and the fixed ARGB color when not premium, cover everything from
            // index menuTitle.length() to the end, that is the newline and the status line. With a
            // 7-character title, both spans start at index 7.
            Spannable span = new SpannableString(menuTitle + "\n" + daysLeft);
            span.setSpan(new RelativeSizeSpan(0.8f), menuTitle.length(), span.length(), Spannable.SPAN_COMPOSING);
            if (!premiumHelper.isPremium()) {
                span.setSpan(new ForegroundColorSpan(0xFFFF7200), menuTitle.length(), span.length(), Spannable.SPAN_COMPOSING);
            }

            menuPremiumItem.setText(span);
        }
    }

    /**
     * A lookup finds nothing for a tab that was never shown before recreation; each such lookup
     * falls back to a new instance, so every field is non-null afterwards.
     */
    private void restoreFragments() {
        FragmentManager fm = getSupportFragmentManager();

        mManageAppsFragment = (AppsManageFragment) fm.findFragmentByTag(AppsManageFragment.TAG);
        if (mManageAppsFragment == null) {
            mManageAppsFragment = AppsManageFragment.newInstance();
        }

        mTrackingFragment = (TrackingFragment) fm.findFragmentByTag(TrackingFragment.TAG);
        if (mTrackingFragment == null) {
            mTrackingFragment = new TrackingFragment();
        }

        mTimeLimitsFragment = (TimeLimitsFragment) fm.findFragmentByTag(TimeLimitsFragment.TAG);
        if (mTimeLimitsFragment == null) {
            mTimeLimitsFragment = TimeLimitsFragment.newInstance(DeviceState.getInstance(this));
        }

        mAboutFragment = (AboutFragment) fm.findFragmentByTag(AboutFragment.TAG);
        if (mAboutFragment == null) {
            mAboutFragment = new AboutFragment();
        }

        mRemoteFragment = (RemoteFragment) fm.findFragmentByTag(RemoteFragment.TAG);
        if (mRemoteFragment == null) {
            mRemoteFragment = RemoteFragment.newInstance();
        }

        mSignInFragment = (SignInFragment) fm.findFragmentByTag(SignInFragment.TAG);
        if (mSignInFragment == null) {
            mSignInFragment = SignInFragment.newInstance();
        }

        mPremiumFragment = (PremiumFragment) fm.findFragmentByTag(PremiumFragment.TAG);
        if (mPremiumFragment == null) {
            mPremiumFragment = new PremiumFragment();
        }

        mStatisticFragment = (StatisticFragment) fm.findFragmentByTag(StatisticFragment.TAG);
        if (mStatisticFragment == null) {
            mStatisticFragment = new StatisticFragment();
        }

        mSecurityFragment = (SecurityFragment) fm.findFragmentByTag(SecurityFragment.TAG);
        if (mSecurityFragment == null) {
            mSecurityFragment = new SecurityFragment();
        }


        mPersonFragment = (PersonFragment) fm.findFragmentByTag(PersonFragment.TAG);
        if (mPersonFragment == null) {
            mPersonFragment = new PersonFragment();
        }
    }

    /**
     * Shows the rating prompt at most once per onCreate, and only after a seven-day wait. The
     * first call stores the current time. Later calls show the dialog once more than 7 ×
     * AlarmManager.INTERVAL_DAY (604,800,000 ms) have passed since the stored time. Rate or No
     * stop the prompt for good; Remind later stores a new time and starts another wait.
     */
    private void showRateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean dontShow = prefs.getBoolean(KEY_RATE_DIALOG_DONT_SHOW, false);
        if (!dontShow) {
            boolean isFirstTime = prefs.getBoolean(KEY_RATE_DIALOG_FIRST_TIME, true);
            if (isFirstTime) {
                // These are two separate apply calls; apply updates the in-memory preferences at
                // once, so getLong below already sees the stored time.
                prefs.edit().putBoolean(KEY_RATE_DIALOG_FIRST_TIME, false).apply();
                prefs.edit().putLong(KEY_RATE_DIALOG_TIME, System.currentTimeMillis()).apply();
            }

            // The default applies only when no time was stored; the difference is then close to
            // zero and no dialog shows.
            long remindLaterTime = prefs.getLong(KEY_RATE_DIALOG_TIME, System.currentTimeMillis());

            // For example, with the time stored on day 0, a launch on day 6 gives a difference
            // under 604,800,000 ms and shows nothing, while a launch on day 8 shows the dialog.
            boolean showDialog = System.currentTimeMillis() - remindLaterTime > AlarmManager.INTERVAL_DAY * 7L;

            if (showDialog) {
                analyticsUtil.addEvent("View rate dialog", null);

                new AlertDialog.Builder(this)
                        .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The opt-out is set before the rating helper opens, so the prompt
                                // is not shown again.
                                prefs.edit().putBoolean(KEY_RATE_DIALOG_DONT_SHOW, true).apply();
                                Utils.rateApp(SettingsActivity.this);
                                analyticsUtil.addEvent("Dialog app rate", null);
                            }
                        })
                        .setNeutralButton(R.string.rate_remind_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                prefs.edit().putLong(KEY_RATE_DIALOG_TIME, System.currentTimeMillis()).apply();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                prefs.edit().putBoolean(KEY_RATE_DIALOG_DONT_SHOW, true).apply();

                            }
                        })
                        .setTitle(R.string.rate_app_title)
                        .setMessage(R.string.rate_app_message)
                        .show();
            }
        }
    }

    /**
     * While no birthday is stored, asks for the kid's year of birth and gender; Finish stores them
     * through KidsInfoSetListener and closes the dialog.
     */
    private void showSetKidsInfoDialog() {
        if (TextUtils.isEmpty(kidsInfo.Birthday().get())) {
            SetKidsInfoViewGroup kidsInfoView = SetKidsInfoViewGroup_.build(this, null);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.set_kids_info_title)
                    .setView(kidsInfoView)
                    .show();
            // The listener is attached after show because it needs the created dialog in order to
            // dismiss it.
            kidsInfoView.setOnFinishListener(new KidsInfoSetListener(this, dialog));
        }
    }


    /**
     * Clears the selection of every drawer item first so exactly one item stays marked, then
     * records the tab index that getActiveTab and onSaveInstanceState use.
     */
    private void setActiveMenuItem(DrawerMenuItem item, int active) {

        cleanMenuSelection();

        mDrawer.setActiveView(item);
        item.setMenuSelected(true);
        mActiveTab = active;
    }

    /**
     * Walks only the direct children of the menu container; children that are not DrawerMenuItem
     * are skipped.
     */
    private void cleanMenuSelection() {
        ViewGroup menuContainer = (ViewGroup) findViewById(R.id.menu_drawer_items_container);
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            View menuChild = menuContainer.getChildAt(i);
            if (menuChild instanceof DrawerMenuItem) {
                ((DrawerMenuItem) menuChild).setMenuSelected(false);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SettingsFragment.GEOLOCATION_SETTINGS_REQUEST: {
                // The geolocation settings result reaches super before geolocation restarts with
                // the current DeviceState.
                super.onActivityResult(requestCode, resultCode, data);
                mTrackingFragment.startGeolocation(DeviceState.getInstance(this));
                break;
            }
            // Request code 10001 is offered to PremiumHelper first; super sees it only when the
            // helper returns false.
            case 10001: {
                if (!mPremiumHelper.onActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with mPremiumHelper.onCreate in onCreate, on the same shared instance.
        mPremiumHelper.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;
        CheckPermission.stopService(getApplicationContext());

        // The manager is null when the class runs without its generated subclass, so it is checked
        // first.
        if (launcherNotificationManager != null) {
            launcherNotificationManager.showParentalOrDefaultNotification(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab index is saved; the fragment manager restores the fragments themselves, and
        // restoreFragments finds them again.
        outState.putInt(KEY_ACTIVE_TAB, mActiveTab);
    }

    /**
     * Handles each drawer item click. It pops one back-stack entry at once so any pushed
     * sub-screen is gone, sets mActiveTab and swaps in the tab's fragment. It then highlights the
     * clicked item and toggles the drawer, which closes the drawer the item was tapped in.
     */
    @Override
    public void onClick(View v) {
        if (getSupportFragmentManager() != null) {
            getSupportFragmentManager().popBackStackImmediate();

            switch (v.getId()) {
                case R.id.menu_premium:

                    // The analytics event is logged only when switching to premium from another
                    // tab; a JSONException while building the parameters just skips the event.
                    if (mActiveTab != ACTIVE_PREMIUM) {
                        try {
                            JSONObject mixParams = new JSONObject();
                            mixParams.put("Source", "Main menu");
                            analyticsUtil.addEvent("View premium page", mixParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mActiveTab = ACTIVE_PREMIUM;
                    if (mPremiumFragment == null) {
                        mPremiumFragment = new PremiumFragment();
                    }
                    replaceFragment(mPremiumFragment, false, PremiumFragment.TAG);
                    break;
                case R.id.menu_applications:
                    mActiveTab = ACTIVE_APPS;
                    if (mManageAppsFragment == null) {
                        mManageAppsFragment = AppsManageFragment.newInstance();
                    }
                    replaceFragment(mManageAppsFragment, false, AppsManageFragment.TAG);
                    break;
                case R.id.menu_times_limits:
                    // Time limits always gets a new fragment built from the current DeviceState,
                    // and tracking is also recreated with the static TrackingFragment.showToast
                    // flag set. Because new instances are not added yet, replaceFragment always
                    // runs for these two, even when the same tab is selected again.
                    mActiveTab = ACTIVE_TIME_LIMITS;
                    mTimeLimitsFragment = TimeLimitsFragment.newInstance(DeviceState.getInstance(this));
                    replaceFragment(mTimeLimitsFragment, false, TimeLimitsFragment.TAG);
                    break;
                case R.id.menu_tracking:
                    mActiveTab = ACTIVE_TRACKING;
                    mTrackingFragment = new TrackingFragment();
                    TrackingFragment.showToast = true;
                    replaceFragment(mTrackingFragment, false, TrackingFragment.TAG);
                    break;
                case R.id.menu_security:
                    mActiveTab = ACTIVE_SECURITY;
                    if (mSecurityFragment == null) {
                        mSecurityFragment = new SecurityFragment();
                    }
                    replaceFragment(mSecurityFragment, false, SecurityFragment.TAG);
                    break;

                case R.id.menu_person:
                    mActiveTab = ACTIVE_PERSON;
                    if (mPersonFragment == null) {
                        mPersonFragment = new PersonFragment();
                    }
                    replaceFragment(mPersonFragment, false, PersonFragment.TAG);
                    break;

                case R.id.menu_statistic:
                    // Statistic is swapped in only when coming from another tab; the other reused
                    // tabs rely on the isAdded check in replaceFragment instead.
                    if (mActiveTab != ACTIVE_STATISTIC) {
                        mActiveTab = ACTIVE_STATISTIC;
                        if (mStatisticFragment == null) {
                            mStatisticFragment = new StatisticFragment();
                        }
                        replaceFragment(mStatisticFragment, false, StatisticFragment.TAG);
                    }
                    break;
                case R.id.menu_remote:
                    // mActiveTab becomes ACTIVE_REMOTE even when no account is logged in, and
                    // getFragment then maps that tab to the sign-in fragment. The sign-in fragment
                    // is given RemoteFragment as its next fragment, a class that
                    // replaceFragmentAfterSignIn has a branch for.
                    mActiveTab = ACTIVE_REMOTE;
                    if (checkLogin(this)) {
                        if (mRemoteFragment == null) {
                            mRemoteFragment = RemoteFragment.newInstance();
                        }
                        replaceFragment(mRemoteFragment, false, RemoteFragment.TAG);
                    } else {
                        if (mSignInFragment == null) {
                            mSignInFragment = SignInFragment.newInstance();
                        }
                        mSignInFragment.setNextFragment(RemoteFragment.class);
                        mSignInFragment.setTitle(R.string.remote_control);
                        replaceFragment(mSignInFragment, false, SignInFragment.TAG);
                    }
                    break;
                case R.id.menu_about:
                    mActiveTab = ACTIVE_ABOUT;
                    if (mAboutFragment == null) {
                        mAboutFragment = new AboutFragment();
                    }
                    replaceFragment(mAboutFragment, false, AboutFragment.TAG);
                    break;

                case R.id.menu_exit:
                    // Exit leaves mActiveTab unchanged, so the line below highlights the exit item
                    // while the tab index stays the previous one.
                    SetDefaultUtil.closeLauncher(this);
                    break;

            }
            // The cast holds because onClick is registered only on DrawerMenuItem views in
            // onCreate.
            setActiveMenuItem((DrawerMenuItem) v, mActiveTab);

            mDrawer.toggleMenu();

        }

    }

    /**
     * After a PIN change it shows a toast and saves the device state to Parse, with sync passed as
     * isSyncEnabled. An NPException from saving is printed and skipped. Any event, PIN-related or
     * not, ends with an asynchronous back-stack pop.
     */
    @Override
    public void fragmentEvent(String fragment) {
        if (fragment.equals(SetPinCodeFragment.NAME)) {
            Toast.makeText(this, R.string.pin_code_changed, Toast.LENGTH_SHORT).show();

            try {
                DeviceState deviceState = DeviceState.getInstance(this);
                deviceState.saveToParse(this, isSyncEnabled(deviceState));
            } catch (NPException e) {
                e.printStackTrace();
            }
        }
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Label for the next button, always the finish text.
     */
    @Override
    public int getNextButtonText() {
        return R.string.button_finish;
    }

    /**
     * Each touch first goes to the apps fragment's draggable view, when there is one, and then
     * through normal dispatch. The return value reflects only normal dispatch, so the draggable
     * view cannot consume an event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View draggable = getDraggable();
        if (draggable != null) {
            draggable.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Null while the apps fragment field is null or its getDraggable returns null.
     */
    private View getDraggable() {
        return mManageAppsFragment == null ? null : mManageAppsFragment.getDraggable();
    }

    /**
     * Re-reads the field for a tag from the fragment manager, so the field becomes null if no
     * fragment carries that tag. Tags not listed here, such as AboutFragment.TAG, leave every
     * field unchanged.
     */
    @Override
    public void onFragmentChanged(String tag) {
        switch (tag) {
            case AppsManageFragment.TAG:
                mManageAppsFragment = (AppsManageFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case TrackingFragment.TAG:
                mTrackingFragment = (TrackingFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case RemoteFragment.TAG:
                mRemoteFragment = (RemoteFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case SignInFragment.TAG:
                mSignInFragment = (SignInFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case PremiumFragment.TAG:
                mPremiumFragment = (PremiumFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case TimeLimitsFragment.TAG:
                mTimeLimitsFragment = (TimeLimitsFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case StatisticFragment.TAG:
                mStatisticFragment = (StatisticFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case SecurityFragment.TAG:
                mSecurityFragment = (SecurityFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
            case PersonFragment.TAG:
                mPersonFragment = (PersonFragment) getSupportFragmentManager().findFragmentByTag(tag);
                break;
        }
    }

    @Override
    public void disableMenu() {
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
    }

    @Override
    public void enableMenu() {
        mDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
    }

    @Override
    public void toggleMenu() {
        mDrawer.toggleMenu();
    }

    /**
     * Returns the raw MenuDrawer state constant, for example STATE_OPEN or STATE_CLOSED.
     */
    @Override
    public int getMenuState() {
        return mDrawer.getDrawerState();
    }

    /**
     * True only when the layout inflated a StaticDrawer for R.id.drawer.
     */
    @Override
    public boolean isMenuStatic() {
        return mDrawer instanceof StaticDrawer;
    }

    /**
     * Does nothing if the fragment is already added, so reselecting a reused, shown tab costs no
     * transaction. The tag serves as the fragment tag and, when addToBackStack is true, as the
     * back-stack name. While mIsPaused is true, as in onCreate before the first onResume, the
     * commit uses commitAllowingStateLoss.
     */
    @Override
    public void replaceFragment(Fragment fragment, boolean addToBackStack, String tag) {
        if (getSupportFragmentManager() != null && !fragment.isAdded()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.mdContent, fragment, tag);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }

            if (mIsPaused) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
        }

    }


    /**
     * After sign-in, RemoteFragment replaces the content unless it is already added;
     * PremiumFragment pops the back stack instead of replacing. For any other class, or a remote
     * fragment that is already added, the transaction is committed empty.
     */
    public void replaceFragmentAfterSignIn(Class typeFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (typeFragment.equals(RemoteFragment.class)) {
            if (mRemoteFragment == null) {
                mRemoteFragment = RemoteFragment.newInstance();
            }
            if (!mRemoteFragment.isAdded()) {
                fragmentTransaction.replace(R.id.mdContent, mRemoteFragment, RemoteFragment.TAG);
            }
        } else if (typeFragment.equals(PremiumFragment.class)) {
            getSupportFragmentManager().popBackStack();
        }


        if (mIsPaused) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    @Override
    public PremiumHelper getPremiumHelper() {
        return mPremiumHelper;
    }

    /**
     * Returns whether the update prompt was shown; its positive button calls the same
     * Utils.rateApp helper as the rate dialog.
     */
    @Override
    public boolean showUpdateDialog() {

        // The update notification is cancelled on every call, whether or not a dialog follows.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(SyncAdapter.NOTIFICATION_ID);

        boolean needUpdate = isNeedToUpdate();
        if (needUpdate) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.need_to_update_dialog_title)
                    .setMessage(R.string.need_to_update_dialog_message)
                    .setPositiveButton(R.string.update_dialog_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Utils.rateApp(SettingsActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();

        }

        return needUpdate;
    }

    /**
     * Reads the SyncAdapter.NEED_TO_UPDATE flag from the default preferences; it is false when
     * absent.
     */
    private boolean isNeedToUpdate() {
        return mPrefs.getBoolean(SyncAdapter.NEED_TO_UPDATE, false);
    }

    /**
     * Sync counts as enabled only when the device state allows it and no update is pending;
     * fragmentEvent passes this value to saveToParse.
     */
    @Override
    public boolean isSyncEnabled(DeviceState deviceState) {
        return deviceState.isSyncEnabled && !isNeedToUpdate();
    }

    /**
     * For the remote tab, the fragment returned depends on the login state at the time of each
     * call.
     */
    @Override
    public Fragment getActiveTab() {
        return getFragment(mActiveTab);
    }

    @Override
    public AnalyticsUtil getAnalytics() {
        return analyticsUtil;
    }

    /**
     * Maps a tab index to its fragment field. The remote tab resolves to RemoteFragment when
     * logged in and to SignInFragment otherwise, checked on every call. An index outside the
     * constants gives null.
     */
    private SettingsFragment getFragment(int tab) {
        SettingsFragment tabFragment = null;
        switch (tab) {
            case ACTIVE_APPS:
                tabFragment = mManageAppsFragment;
                break;
            case ACTIVE_TIME_LIMITS:
                tabFragment = mTimeLimitsFragment;
                break;
            case ACTIVE_TRACKING:
                tabFragment = mTrackingFragment;
                break;
            case ACTIVE_ABOUT:
                tabFragment = mAboutFragment;
                break;
            case ACTIVE_REMOTE:
                tabFragment = checkLogin(this) ? mRemoteFragment : mSignInFragment;
                break;
            case ACTIVE_PREMIUM:
                tabFragment = mPremiumFragment;
                break;
            case ACTIVE_STATISTIC:
                tabFragment = mStatisticFragment;
                break;
            case ACTIVE_SECURITY:
                tabFragment = mSecurityFragment;
                break;
            case ACTIVE_PERSON:
                tabFragment = mPersonFragment;
                break;
        }
        return tabFragment;
    }

    /**
     * With a back stack, back pops it. Without one, a drawer that is closed or closing and not
     * visible is opened instead of leaving. The next back press, with the drawer open or opening,
     * goes to super.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            int drawerState = mDrawer.getDrawerState();
            if ((drawerState == MenuDrawer.STATE_CLOSED || drawerState == MenuDrawer.STATE_CLOSING) && !mDrawer.isMenuVisible()) {
                mDrawer.openMenu();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With an empty back stack, the home case falls through to default, so super
                // handles the home button.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    handled = true;
                    break;
                }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDrawerSlide(float openRatio, int offsetPixels) {
    }

    /**
     * Fragment hooks fire only while the active tab's fragment is attached. Only the final CLOSED
     * and OPEN states are passed on, so the action bar changes once per open or close, not during
     * sliding.
     */
    @Override
    public void onDrawerStateChange(int oldState, int newState) {
        if (getFragment(mActiveTab).getActivity() != null) {
            switch (newState) {
                case MenuDrawer.STATE_CLOSED:
                    getFragment(mActiveTab).setActionBarThenMenuClosed();
                    break;
                case MenuDrawer.STATE_OPEN:
                    getFragment(mActiveTab).setActionBarThenMenuOpen();
                    break;
            }
        }
    }


    @Override
    public void onLoadFinished(Object data) {
        // The loader result is a Bundle whose EXTRA_TYPE picks the branch; a missing type reads as
        // -1 and matches no case.
        final Bundle result = (Bundle) data;
        final int type = result.getInt(AbstractTaskLoader.EXTRA_TYPE, -1);
        switch (type) {
            case AbstractTaskLoader.TYPE_LOGOUT:
            case AbstractTaskLoader.TYPE_RESET: {
                // Logout and reset share the success and failure paths. Success with reset resets
                // everything. Success with logout logs out and shows sign-in.
                if (result.getBoolean(AbstractTaskLoader.EXTRA_RESULT, false)) {
                    if (type == AbstractTaskLoader.TYPE_RESET) {
                        reset();
                    } else {
                        logout();
                        if (mSignInFragment == null) {
                            mSignInFragment = SignInFragment.newInstance();
                        }
                        replaceFragment(mSignInFragment, false, SignInFragment.TAG);
                    }
                } else {
                    // Retry hands the same result bundle to LogoutTask for both the logout and
                    // reset types; dismissing the dialog leaves everything as it was.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(R.string.pin_code_auth_no_connection).setCancelable(true).setPositiveButton(R.string.pin_code_auth_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogoutTask.execute(SettingsActivity.this, SettingsActivity.this, result);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
                break;
            }
            case AbstractTaskLoader.TYPE_REMOTE: {
                // On success, the sync account is created or deleted to match
                // DeviceState.isSyncEnabled. The remote tab refreshes only if it is the active tab
                // and resumed, and mRemoteFragment is touched only when the tab is active.
                if (result.getBoolean(AbstractTaskLoader.EXTRA_RESULT, false)) {
                    DeviceState deviceState = DeviceState.getInstance(this);
                    if (deviceState.isSyncEnabled) {
                        SyncUtils.CreateSyncAccount(this);
                    } else {
                        SyncUtils.DeleteSyncAccount(this);
                    }

                    if (mActiveTab == ACTIVE_REMOTE && mRemoteFragment.isResumed()) {
                        mRemoteFragment.updateUI();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // The dialog is not cancelable, so the user must choose Retry, which reruns
                    // RemoteControlTask with the same bundle, or Cancel, which stores the reversed
                    // sync flag below.
                    builder.setMessage(R.string.pin_code_auth_no_connection).setCancelable(false).setPositiveButton(R.string.pin_code_auth_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RemoteControlTask.execute(SettingsActivity.this, SettingsActivity.this, result);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DeviceState deviceState = DeviceState.getInstance(getApplicationContext());
                            // Stores the opposite of EXTRA_SYNC_ENABLED. A missing key reads as
                            // false, so sync is set on.
                            deviceState.isSyncEnabled = !result.getBoolean(RemoteFragment.EXTRA_SYNC_ENABLED);
                            deviceState.save(getApplicationContext());
                            if (mActiveTab == ACTIVE_REMOTE && mRemoteFragment.isResumed()) {
                                mRemoteFragment.updateUI();
                            }
                        }
                    }).show();
                }
                break;
            }
        }
    }

    /**
     * Ends the Parse session, deletes the sync account and clears the stored account, in that
     * order; reset calls it as one of its steps.
     */
    public void logout() {
        ParseUser.logOut();
        SyncUtils.DeleteSyncAccount(this);
        AccountsUtils.getInstance(this).clearAccount();
    }

    /**
     * Stops and clears the location data, logs out, clears the database, then starts MainActivity_
     * in a new task and finishes this activity. finish runs even if the start fails, since
     * startActivitySafely only reports failure.
     */
    public void reset() {
        LocatorHelper locatorHelper = LocatorHelper.getInstance();
        locatorHelper.stopUpdates();
        locatorHelper.clearData();
        logout();
        DatabaseHelper.clearAll(getApplicationContext());
        Intent intent = new Intent(this, MainActivity_.class);
        startActivitySafely(intent);
        finish();
    }


    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the passed intent itself. It returns true only when
     * startActivity did not throw, and false for a null intent, an ActivityNotFoundException or a
     * SecurityException.
     */
    public boolean startActivitySafely(Intent intent) {
        boolean started = false;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
                started = true;
            } catch (ActivityNotFoundException e) {
            } catch (SecurityException e) {
            }
        }
        return started;
    }

    @Override
    public void onCancelLoad() {
    }

    /**
     * A false result clears premium; a true result needs no action here.
     */
    @Override
    public void parsePremiumCheckComplete(boolean isPremium) {
        if (!isPremium) {
            mPremiumHelper.clearPremium();
        }
    }

    /**
     * Clears premium, or calls DatabaseHelper.restorePremiumData, then refreshes the views here
     * that show premium state. These are the premium tab, a TimeLimitsFragment or RemoteFragment
     * in the content area, and the drawer item.
     */
    @Override
    public void stateChanged(boolean isPremium) {
        if (!isPremium) {
            mPremiumHelper.clearPremium();
        } else {
            DatabaseHelper.restorePremiumData(this);
        }
        if (mActiveTab == ACTIVE_PREMIUM) {
            mPremiumFragment.updatePremiumState(mPremiumFragment.getView());
        }

        // Looks up what currently fills the content container rather than trusting mActiveTab, so
        // the shown fragment is reached even when a tab field is stale.
        Fragment activeFragment = getSupportFragmentManager().findFragmentById(R.id.mdContent);
        if (activeFragment instanceof TimeLimitsFragment) {
            ((TimeLimitsFragment) activeFragment).updatePremiumState();
        }
        if (activeFragment instanceof RemoteFragment) {
            ((RemoteFragment) activeFragment).updatePremiumState();
        }
        updatePremiumMenuItem();
    }

    @Override
    public void localPremiumCheckComplete(boolean isPremium) {
        // A local premium result is followed by the Parse check; the drawer item is refreshed
        // either way.
        if (isPremium) {
            mPremiumHelper.isParsePremium();
        }
        updatePremiumMenuItem();
    }


    /**
     * Logged in means AccountsUtils returns an account; the method is static, so any Context can
     * be passed.
     */
    public static boolean checkLogin(Context context) {
        return AccountsUtils.getInstance(context).getAccount() != null;
    }

    /**
     * Runs the one-day trial check first. It then runs the local premium check when premium prefs
     * exist or a trial is on; otherwise it runs the Parse check only when the account name is
     * non-empty. It does nothing while mPremiumHelper is null, so it must follow the helper
     * assignment in onCreate.
     */
    public void checkPremium() {
        if (mPremiumHelper != null) {
            mPremiumHelper.checkOneDayTrial();
            if (mPremiumHelper.hasPremiumPrefs() || mPremiumHelper.isTrial()) {
                mPremiumHelper.checkLocalPremium();
            } else if (!TextUtils.isEmpty(AccountsUtils.getInstance(this).getAccount())) {
                mPremiumHelper.isParsePremium();
            }
        }
    }
}
