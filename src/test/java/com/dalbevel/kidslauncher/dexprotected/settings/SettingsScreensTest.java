/*
 * Tests the settings screens end to end under Robolectric: apps manager drag and drop, category
 * editing, time limits, statistics, security, person, about, and the drawer. Every test enters
 * through openSettings, which stores PIN 1234, types it on the PIN activity and builds
 * SettingsActivity_ from the intent that activity started. The static helpers find views and
 * preference rows, fake taps and drags, and poll with waitFor. Between checks they drain the main
 * looper so loader and broadcast results reach the views. Results are read back from DeviceState,
 * App records, shared preferences and the intents the activity starts, often after switching
 * drawer screens so edits are saved.
 */
package com.dalbevel.kidslauncher.dexprotected.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity_;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.*;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevel.kidslauncher.AppStartTest;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.dexprotected.adapters.ExpandableAppsAdapter;
import com.dalbevel.kidslauncher.dexprotected.service.AppScanner;
import com.dalbevel.kidslauncher.dexprotected.views.ExpandableAppsListView;
import com.dalbevel.kidslauncher.dexprotected.views.PackageIconView;

import java.util.ArrayList;
import java.util.List;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.os.Process;
import android.provider.Settings;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;

import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.MainActivity;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.auth.TaskProgressDialogFragment;
import com.dalbevel.kidslauncher.dexprotected.adapters.EditCategory.Item;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetSecretAnswerFragment;
import com.dalbevel.kidslauncher.dexprotected.receiver.DeviceAdmin;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import java.util.Date;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SettingsScreensTest {

    static SettingsActivity_ openSettings() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceState device = DeviceState.getInstance(context);
        // getInstance can return null when no device state exists yet, so a new one is created
        // before the PIN is set.
        if (device == null) device = new DeviceState(context);
        device.pinCode = "1234";
        // saveSync and then reload make the stored PIN the one the PIN activity compares against.
        device.saveSync(context);
        DeviceState.reload();
        PinCodeActivity_ pin = Robolectric.buildActivity(PinCodeActivity_.class).setup().get();
        ((EditText) pin.findViewById(R.id.pinCodeEditText)).setText("1234");
        shadowOf(Looper.getMainLooper()).idle();
        // Typing the four digits is enough to move on: no button is pressed before the started
        // activity is read.
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), next.getComponent().getClassName());
        // Building the activity from the PIN screen's own intent passes along any extras that
        // screen put on it.
        return Robolectric.buildActivity(SettingsActivity_.class, next).setup().get();
    }

    static Fragment shown(SettingsActivity_ settings) {
        // The drain runs pending fragment transactions before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getSupportFragmentManager().findFragmentById(R.id.mdContent);
    }

    /**
     * A boolean condition that may throw, used by waitFor.
     */
    interface Check { boolean ok() throws Exception; }

    static void waitFor(Check check) throws Exception {
        // Checks first, then makes up to 150 rounds of a 20 ms sleep and a looper drain, about
        // three seconds. The final assertTrue calls the check once more, so a check with side
        // effects, like longPress's taps, runs an extra time.
        for (int i = 0; i < 150 && !check.ok(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.ok());
    }

    static List<PackageIconView> appViews(View root) {
        List<PackageIconView> out = new ArrayList<PackageIconView>();
        // Only icons with a click listener are collected; the walk is depth first through every
        // ViewGroup.
        if (root instanceof PackageIconView && root.hasOnClickListeners()) out.add((PackageIconView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(appViews(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    static void touch(SettingsActivity_ settings, int action, View target) {
        Rect r = new Rect();
        target.getGlobalVisibleRect(r);
        // A single event at the centre of the target's on-screen rectangle, with times and meta
        // state of 0. It is sent through the activity, so the full view tree routes it.
        settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ExpandableAppsListView appList(SettingsActivity_ settings) {
        return (ExpandableAppsListView) settings.findViewById(R.id.settings_expandable_apps_list);
    }

    /** Finds the app's icon by tapping each one (a tap launches its app), waits for its bitmap, long-presses it. */
    static void longPress(SettingsActivity_ settings, final String pkg) throws Exception {
        final ExpandableAppsListView list = appList(settings);
        final PackageIconView[] icon = new PackageIconView[1];
        // Each poll taps every icon and reads one started intent from the application shadow. The
        // last icon whose launch names pkg wins. The poll also waits until the icon shows a
        // BitmapDrawable, so the icon has loaded before the press.
        waitFor(new Check() { public boolean ok() {
            for (PackageIconView v : appViews(list)) {
                v.performClick();
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (started != null && pkg.equals(started.getComponent().getPackageName())) icon[0] = v;
            }
            return icon[0] != null
                    && ((ImageView) icon[0].findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable;
        }});
        Rect r = new Rect();
        icon[0].getGlobalVisibleRect(r);
        // A down event at the icon's centre comes before the long click, as in a real press.
        icon[0].onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        icon[0].performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void dropOn(SettingsActivity_ settings, View target) {
        // A move and then an up over the target end the drag there.
        touch(settings, MotionEvent.ACTION_MOVE, target);
        touch(settings, MotionEvent.ACTION_UP, target);
    }

    static View group(SettingsActivity_ settings, int position) {
        // Group position comes from the adapter's group views. In these tests, dropping on group 0
        // stores games_category, dropping on group 4 clears the category, and group 1 leads to
        // growth_category.
        return ((ExpandableAppsAdapter) appList(settings).getExpandableListAdapter()).getGroupViews()[position];
    }

    static App stored(String pkg) {
        // Linear search over every stored app; it returns null when the scanner has not stored
        // pkg.
        for (App app : App.getAll(RuntimeEnvironment.getApplication()).values()) {
            if (pkg.equals(app.packageName)) return app;
        }
        return null;
    }

    @Test
    public void appsScreenMovesLaunchesUninstallsAndBlocksApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStartTest.installApps(context, "org.example.paint", "org.example.abc");
        // handleIntent runs the scan on the test thread, so the installed apps are stored before
        // settings opens.
        Robolectric.buildIntentService(AppScanner.class, new Intent(context, AppScanner.class)).create().handleIntent();
        // Usage access starts out ignored, so the turn-on button leads to the usage access
        // settings. It is allowed right after.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        SettingsActivity_ settings = openSettings();
        settings.findViewById(R.id.turnOnButton).performClick();
        started(settings, Settings.ACTION_USAGE_ACCESS_SETTINGS);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);

        longPress(settings, "org.example.paint");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.custom_action_mode).getVisibility());
        dropOn(settings, group(settings, 0));
        waitFor(new Check() { public boolean ok() { return "games_category".equals(stored("org.example.paint").category); }});

        longPress(settings, "org.example.paint");
        dropOn(settings, group(settings, 4));
        waitFor(new Check() { public boolean ok() { return stored("org.example.paint").category == null; }});

        longPress(settings, "org.example.abc");
        // The drop target is the parent of the delete icon; the drop starts an uninstall for the
        // app's package URI.
        dropOn(settings, (View) settings.findViewById(R.id.action_mode_delete).getParent());
        Intent uninstall = started(settings, Intent.ACTION_DELETE);
        assertEquals("package:org.example.abc", uninstall.getDataString());

        longPress(settings, "org.example.abc");
        // Dropping on block opens the time limits screen for that single app.
        dropOn(settings, (View) settings.findViewById(R.id.action_mode_block).getParent());
        TimeLimitsFragment limits = (TimeLimitsFragment) shown(settings);
        assertEquals("org.example.abc", ((App) limits.getContent()).packageName);

        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) group(settings, 1)).getChildAt(3).performClick();
        limits = (TimeLimitsFragment) shown(settings);
        assertEquals("growth_category", ((CategoryBlock) limits.getContent()).getCategory());
    }

    @Test
    public void appGroupLoadsAgainOnceItsLoaderIsResetAndStoreItemNeedsTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStartTest.installApps(context, "org.example.paint");
        Robolectric.buildIntentService(AppScanner.class, new Intent(context, AppScanner.class)).create().handleIntent();
        SettingsActivity_ settings = openSettings();
        final ExpandableAppsAdapter adapter = (ExpandableAppsAdapter) appList(settings).getExpandableListAdapter();
        // The uncategorized app lands in group 4, so its row count becomes 1 once the loader
        // delivers.
        waitFor(new Check() { public boolean ok() { return adapter.getChildrenCount(4) == 1; }});
        // The loader closes its cursor: the group lets go of it, draws no rows from it, and the
        // redrawn list loads it again.
        settings.getSupportLoaderManager().destroyLoader(4);
        // Every row that the adapter still counts is drawn after the loader closed its cursor, so
        // these calls must not fail.
        for (int i = 0; i < adapter.getChildrenCount(4); i++) adapter.getChildView(4, i, false, null, appList(settings));
        adapter.notifyDataSetChanged();
        waitFor(new Check() { public boolean ok() { return adapter.getChildrenCount(4) == 1; }});

        // The store item does nothing while no store app is installed, and opens it once there.
        while (shadowOf(settings).getNextStartedActivity() != null) { }
        shadowOf(settings).clickMenuItem(R.id.google_play);
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        AppStartTest.installApps(context, "com.android.vending");
        shadowOf(settings).clickMenuItem(R.id.google_play);
        // Once the store package is installed, the same menu item starts an activity in it.
        assertEquals("com.android.vending", shadowOf(settings).getNextStartedActivity().getComponent().getPackageName());
    }

    static View row(Fragment screen, String key) {
        // Looks the row up in the preference list's adapter, builds a fresh view for it and tags
        // it with its position for tapRow. An unknown key throws AssertionError, so it fails like
        // an assert.
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                View view = adapter.getView(i, null, list);
                view.setTag(i);
                return view;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps a preference row the way the list does. */
    static void tapRow(Fragment screen, String key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        View view = row(screen, key);
        int position = (Integer) view.getTag();
        // performItemClick passes position and id to the list's item click listener, the path a
        // real tap takes.
        list.performItemClick(view, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens an EditTextPreference's dialog, types the text and presses OK. */
    static void typeInto(PreferenceFragment screen, String key, String text) {
        tapRow(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first activity the screen started with this action (earlier ones are passed over). */
    static Intent started(android.app.Activity activity, String action) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Intents read before the match are consumed, and so is the match itself, so a second call
        // only sees later starts.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("nothing started with " + action);
    }

    static void openDrawerItem(SettingsActivity_ settings, int id) {
        // Clicks a drawer item and drains the looper so its fragment is in place.
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editCategoryTakesNameAndAddonIconsToTheHomeTile() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SettingsActivity_ settings = openSettings();
        ((ViewGroup) group(settings, 0)).getChildAt(3).performClick();
        tapRow(shown(settings), "limits_category_name");
        EditCategoryFragment edit = (EditCategoryFragment) shown(settings);
        // The newest broadcast is the editor's data request to add-ons.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.dalbevel.kidslauncher.addons.receive_data", request.getAction());
        assertEquals("getData", request.getStringExtra("command"));

        final GridView grid = (GridView) edit.getView().findViewById(R.id.gridViewIconCategory);
        // The grid starts with 4 built-in icons; the add-on answer with two icons brings it to 6.
        assertEquals(4, grid.getAdapter().getCount());
        context.sendBroadcast(new Intent("com.dalbevel.kidslauncher.addons.answer_data")
                .putExtra("data", "{\"pack\":\"org.example.icons\",\"icons\":[\"star\",\"moon\"]}"));
        waitFor(new Check() { public boolean ok() { return grid.getAdapter().getCount() == 6; }});
        // Position 5 is the second add-on icon, and it carries the pack name from the answer.
        assertEquals("org.example.icons", ((Item) grid.getAdapter().getItem(5)).categoryIconPackage);

        ((EditText) edit.getView().findViewById(R.id.editTextNameCategory)).setText("Fun");
        // Picks the icon at position 2; going back saves the name in upper case ("Fun" becomes
        // "FUN") and that icon as "cat_edu".
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FUN", context.getSharedPreferences("CategoryNames", 0).getString("games_category", null));
        assertEquals("cat_edu", context.getSharedPreferences("CategoryIcons", 0).getString("games_category", null));

        // A fresh launcher start reads the stored name and icon for the games tile.
        MainActivity_ home = AppStartTest.startFromLauncher(context);
        TextView tile = (TextView) home.findViewById(R.id.games_category_text);
        assertEquals("FUN", tile.getText().toString());
        assertEquals(R.drawable.cat_edu, shadowOf(tile.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void timeLimitsLockTextAndWeekendsAreSavedOnPauseAndReadByTheBlocker() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SettingsActivity_ settings = openSettings();
        openDrawerItem(settings, R.id.menu_times_limits);
        TimeLimitsFragment limits = (TimeLimitsFragment) shown(settings);

        // The lock row is tapped to switch the lock on, then the lock text is typed; the summary
        // shows the new text at once.
        tapRow(limits, "limits_lock");
        typeInto(limits, "limits_lock_text", "Homework first");
        assertEquals("Homework first", limits.findPreference("limits_lock_text").getSummary());
        ViewGroup days = (ViewGroup) row(limits, "limits_weekend_category").findViewById(R.id.repeat_days);
        // Tapping one weekend-day toggle is expected to change the stored weekendsOfWeek to a
        // 3-character value.
        days.getChildAt(1).performClick();
        // free user: the allowed-time switch shows the premium lock, and its tap goes to the purchase
        View weekday = row(limits, "limits_weekday_allowed_time");
        assertEquals(View.VISIBLE, weekday.findViewById(R.id.radiobutton_premium_disabled).getVisibility());
        assertEquals(View.GONE, weekday.findViewById(R.id.radiobutton).getVisibility());
        row(limits, "limits_buy_premium").performClick();
        // the server check's dialog, or (if the check ended within one idle) the unpaid purchase flow
        waitFor(new Check() { public boolean ok() {
            for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
                if (f instanceof TaskProgressDialogFragment) return true;
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PREMIUM")) {
                if (item.msg.startsWith("Error purchasing") && item.msg.contains("_unlock_time_limits ")) return true;
            }
            return false;
        }});
        assertFalse(settings.getPremiumHelper().isPremium());

        // Switching to another screen saves the time limits; the check then polls the stored
        // DeviceState.
        openDrawerItem(settings, R.id.menu_statistic);
        waitFor(new Check() { public boolean ok() {
            DeviceState stored = DeviceState.get(context);
            return stored.isBlocked && "Homework first".equals(stored.udBlockText) && stored.weekendsOfWeek.length() == 3;
        }});
        App app = new App("org.example.paint", "org.example.paint.Main", "games_category", false, "Paint");
        // With the lock on, the blocker returns LOCK for any app, with the typed text as its
        // message.
        CheckPermission.LockMessage lock = CheckPermission.checkApp(context, app, null, new AppStat[0], true);
        assertEquals(CheckPermission.LockType.LOCK, lock.lockType);
        assertEquals("Homework first", lock.message);
    }

    @Test
    public void statisticsShowLastWeekUsagePerAppOrTheEmptyView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsActivity_ settings = openSettings();
        openDrawerItem(settings, R.id.menu_statistic);
        final View empty = settings.findViewById(R.id.noStatistic);
        // With no stats stored, the list shows its empty view.
        waitFor(new Check() { public boolean ok() { return empty.getVisibility() == View.VISIBLE; }});

        AppStartTest.installApps(context, "org.example.paint");
        Robolectric.buildIntentService(AppScanner.class, new Intent(context, AppScanner.class)).create().handleIntent();
        App paint = stored("org.example.paint");
        AppStat stat = new AppStat(paint.id);
        stat.day = Util.truncToDay(new Date());
        // Duration is in seconds: 2*3600 + 5*60 = 7500 s, which is 125 minutes.
        stat.duration = 2L * 3600 + 5 * 60;
        context.getContentResolver().insert(AppStat.ContentDescription.CONTENT_URI, stat.toContentValues());
        AppStat old = new AppStat(paint.id);
        // A stat from 10 days ago is outside the last week, so only today's stat makes a row.
        old.day = Util.truncToDay(new Date(System.currentTimeMillis() - 10 * 86400000L));
        old.duration = 600L;
        context.getContentResolver().insert(AppStat.ContentDescription.CONTENT_URI, old.toContentValues());

        // Leaving for another screen and coming back reloads the list with the new rows.
        openDrawerItem(settings, R.id.menu_about);
        openDrawerItem(settings, R.id.menu_statistic);
        final StickyListHeadersListView list = (StickyListHeadersListView) settings.findViewById(R.id.statisticList);
        waitFor(new Check() { public boolean ok() { return list.getAdapter() != null && list.getAdapter().getCount() == 1; }});
        StatisticItem item = (StatisticItem) list.getAdapter().getView(0, null, list.getWrappedList());
        assertEquals(Utils.minutesToTimeString(125), ((TextView) item.findViewById(R.id.appStatTime)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.noStatistic).getVisibility());
    }

    @Test
    public void statisticsListLetsGoOfCursorsItsLoaderCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStartTest.installApps(context, "org.example.paint");
        Robolectric.buildIntentService(AppScanner.class, new Intent(context, AppScanner.class)).create().handleIntent();
        AppStat stat = new AppStat(stored("org.example.paint").id);
        stat.day = Util.truncToDay(new Date());
        stat.duration = 600L;
        context.getContentResolver().insert(AppStat.ContentDescription.CONTENT_URI, stat.toContentValues());
        SettingsActivity_ settings = openSettings();
        openDrawerItem(settings, R.id.menu_statistic);
        final StickyListHeadersListView list = (StickyListHeadersListView) settings.findViewById(R.id.statisticList);
        waitFor(new Check() { public boolean ok() { return list.getAdapter() != null && list.getAdapter().getCount() == 1; }});

        // The stats are gone at the next resume: the list holds no cursor the loader closed.
        context.getContentResolver().delete(AppStat.ContentDescription.CONTENT_URI, null, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        final View empty = settings.findViewById(R.id.noStatistic);
        waitFor(new Check() { public boolean ok() { return empty.getVisibility() == View.VISIBLE; }});
        assertFalse(((StatisticAdapter) list.getAdapter()).getCursor().isClosed());

        // A row again, then the loader is reset: the list lets go of its cursor.
        context.getContentResolver().insert(AppStat.ContentDescription.CONTENT_URI, stat.toContentValues());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        waitFor(new Check() { public boolean ok() { return list.getAdapter().getCount() == 1; }});
        // Resetting loader 1 must leave the adapter with no cursor at all.
        settings.getSupportLoaderManager().destroyLoader(1);
        assertEquals(null, ((StatisticAdapter) list.getAdapter()).getCursor());
    }

    @Test
    public void securityPermitsCallsTogglesAdminChangesPinAndResets() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SettingsActivity_ settings = openSettings();
        // The device is marked as a phone before the security screen is built.
        DeviceState.getInstance(context).isPhone = true;
        openDrawerItem(settings, R.id.menu_security);
        SecurityFragment security = (SecurityFragment) shown(settings);
        // The tap toggles permit_calls; after the screen is left, the stored value is false.
        tapRow(security, "permit_calls");

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, DeviceAdmin.class);
        // While the app is not admin, the tap asks for confirmation and then starts the add-admin
        // request for DeviceAdmin.
        tapRow(security, "device_admin");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent ask = started(settings, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(dpm).setActiveAdmin(admin);
        // Once the app is admin, the same tap deactivates it.
        tapRow(security, "device_admin");
        assertFalse(dpm.isAdminActive(admin));

        openDrawerItem(settings, R.id.menu_about);
        waitFor(new Check() { public boolean ok() { return !DeviceState.get(context).permitCalls; }});
        openDrawerItem(settings, R.id.menu_security);
        // PIN change and secret answer each open their own fragment, and back returns to the
        // security list.
        tapRow(security, "change_pin_code");
        assertTrue(shown(settings) instanceof SetPinCodeFragment);
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(shown(settings), "change_secret_answer");
        assertTrue(shown(settings) instanceof SetSecretAnswerFragment);
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        tapRow(shown(settings), "reset");
        // Confirming reset finishes settings, starts the home activity and leaves no PIN stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity_.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        DeviceState.reload();
        DeviceState device = DeviceState.getInstance(context);
        // The assert accepts a missing state, a null PIN or an empty PIN.
        assertTrue(device == null || device.pinCode == null || device.pinCode.isEmpty());
    }

    @Test
    public void personNameChildSettingsAndBackgroundAreSavedOnPause() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SettingsActivity_ settings = openSettings();
        openDrawerItem(settings, R.id.menu_person);
        PersonFragment person = (PersonFragment) shown(settings);
        typeInto(person, "device_child_name", "Anna");
        assertEquals("Anna", person.findPreference("device_child_name").getSummary());
        // Child settings stay disabled until the default background is switched off by the tap
        // below.
        assertFalse(person.findPreference("permit_child_settings").isEnabled());
        tapRow(person, "permit_default_background");
        assertTrue(person.findPreference("permit_child_settings").isEnabled());
        tapRow(person, "permit_child_settings");
        openDrawerItem(settings, R.id.menu_about);
        // Leaving for About saves the name, the wallpaper permission and the background switch.
        waitFor(new Check() { public boolean ok() {
            DeviceState stored = DeviceState.get(context);
            return "Anna".equals(stored.deviceName) && stored.isPermitWallpapers && !stored.isDefaultBackground;
        }});
    }

    @Test
    public void aboutShowsVersionAndSupportLinkMailsTheLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsActivity_ settings = openSettings();
        openDrawerItem(settings, R.id.menu_about);
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertEquals(context.getString(R.string.about_version, version),
                ((TextView) settings.findViewById(R.id.about_version)).getText().toString());
        settings.findViewById(R.id.about_error_link).performClick();
        // The support link starts a chooser that wraps a multi-attachment send with at least one
        // stream attached.
        Intent chooser = started(settings, Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertFalse(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        SettingsActivity_ settings = openSettings();
        // Settings opens on the apps manager screen.
        assertTrue(shown(settings) instanceof AppsManageFragment);
        int[] items = {R.id.menu_times_limits, R.id.menu_statistic, R.id.menu_person, R.id.menu_security,
                R.id.menu_about, R.id.menu_applications};
        // The two arrays run in parallel: clicking items[i] must show screens[i].
        Class[] screens = {TimeLimitsFragment.class, StatisticFragment.class, PersonFragment.class,
                SecurityFragment.class, AboutFragment.class, AppsManageFragment.class};
        for (int i = 0; i < items.length; i++) {
            settings.findViewById(items[i]).performClick();
            assertEquals(screens[i], shown(settings).getClass());
        }
        // Drains earlier starts so that only the exit's intents are examined.
        while (shadowOf(settings).getNextStartedActivity() != null) { }
        settings.findViewById(R.id.menu_exit).performClick();
        boolean killed = false, home = false;
        Intent intent;
        while ((intent = shadowOf(settings).getNextStartedActivity()) != null) {
            // The flags are ORed over every started intent, so the kill flag and the home category
            // may come on different intents.
            killed |= intent.getBooleanExtra(MainActivity.KILL_MAIN_ACTIVITY, false);
            home |= intent.hasCategory(Intent.CATEGORY_HOME);
        }
        assertTrue(killed && home);
        assertTrue(settings.isFinishing());
    }
}
