/*
 * Tests the launcher's home activity, which Robolectric starts from a HOME intent, after the
 * content provider has been filled with installed apps and category or app rows. home() builds the
 * activity and waits for its support loaders. openFolder taps a category tile and waits for the
 * folder title, and icons walks the view tree for the app tiles inside the folder. Most checks
 * read the next started activity, the header and body of the latest toast, or the notification
 * posted under id 11. waitFor idles the main looper between polls, because loaders and background
 * writes deliver their results there. Device settings change through the cached DeviceState and
 * saveSync, and row settings through update.
 */
package com.dalbevel.kidslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LauncherContentProvider;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.MainActivity;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity_;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.utils.IconUtilities;
import com.dalbevel.kidslauncher.dexprotected.utils.ListAsGrid;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.views.Cling;
import com.dalbevel.kidslauncher.dexprotected.views.PackageIconView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The home screen as a child uses it: category folders, launching apps through the permission
 * check, the phone and SMS buttons, the device block overlay, keys and intents, the ongoing
 * notification and the first-run hint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class HomeScreenTest {

    /**
     * Robolectric's application context; the installs, provider updates and system services all go
     * through it.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    private void idle() {
        // Runs every task already queued on the main looper; results from other threads land here
        // only after they post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (loaders and background work end on it). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 tries with a 10 ms sleep between them, about 4 seconds plus idle time,
        // before the test fails; the sleep gives background threads time to post.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** Installs a launchable app and stores its row in the given category. */
    private void addApp(String pkg, String category) {
        AppStartTest.installApps(c, pkg);
        // Inserts the row after the install, so the package manager can resolve the activity pkg +
        // ".Main", which the launch test expects as the started component.
        new App(pkg, pkg + ".Main", category, false, pkg).insert(c, false, false);
    }

    /**
     * pairs alternate a column name and its value. Integer and Long values are put as numbers, and
     * any other value is cast to String. For example, update(uri, "package_name",
     * "org.example.paint", "is_blocked", 1) runs "package_name=?" with the package as its
     * argument. The assertion requires exactly one matching row, so a wrong key fails at once.
     */
    private void update(android.net.Uri uri, String where, String arg, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) cv.put((String) pairs[i], (Integer) v);
            else if (v instanceof Long) cv.put((String) pairs[i], (Long) v);
            else cv.put((String) pairs[i], (String) v);
        }
        assertEquals(1, c.getContentResolver().update(uri, cv, where + "=?", new String[]{arg}));
    }

    private void updateCategory(String category, Object... pairs) {
        update(CategoryBlock.ContentDescription.CONTENT_URI, "category_id", category, pairs);
    }

    private void updateApp(String pkg, Object... pairs) {
        update(App.ContentDescription.CONTENT_URI, "package_name", pkg, pairs);
    }

    /** The home screen as the system starts it, with its loaders done. */
    private ActivityController<MainActivity_> home() throws Exception {
        // ACTION_MAIN with CATEGORY_HOME is the intent the system starts a home screen with.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(c, MainActivity_.class);
        ActivityController<MainActivity_> controller =
                Robolectric.buildActivity(MainActivity_.class, intent).setup();
        loadersDone(controller.get());
        return controller;
    }

    private void loadersDone(final MainActivity_ main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !main.getSupportLoaderManager().hasRunningLoaders();
            }
        });
    }

    private void openFolder(final MainActivity_ main, int tile) throws Exception {
        // The folder counts as open only once its title is attached and no loader is running, so
        // the grid already holds its apps.
        main.findViewById(tile).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View title = main.findViewById(R.id.apps_grid_title);
                return title != null && title.getParent() != null
                        && !main.getSupportLoaderManager().hasRunningLoaders();
            }
        });
    }

    /** Taps the screen beside the open folder, after its opening animation; returns the folder. */
    private View tapOutsideFolder(MainActivity_ main) {
        // The folder is the title's grandparent and the screen is the folder's parent; the screen
        // child just before the folder is tapped as the area beside it.
        View folder = (View) main.findViewById(R.id.apps_grid_title).getParent().getParent();
        ViewGroup screen = (ViewGroup) folder.getParent();
        // 500 ms of looper time lets the opening animation end before the tap, and the second wait
        // lets the closing one end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.getChildAt(screen.indexOfChild(folder) - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return folder;
    }

    /**
     * Walks the tree depth first, the root included, adding every view of the given class to out.
     */
    private static void collect(View view, Class<?> cls, List<View> out) {
        if (cls.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cls, out);
            }
        }
    }

    /** The icons in the open folder that show an app, by the app's label. */
    private List<PackageIconView> icons(MainActivity_ main, List<String> labels) {
        List<View> all = new ArrayList<View>();
        collect(main.findViewById(R.id.apps_grid), PackageIconView.class, all);
        List<PackageIconView> result = new ArrayList<PackageIconView>();
        for (View v : all) {
            List<View> texts = new ArrayList<View>();
            collect(v, TextView.class, texts);
            // A tile's label is the text of its first TextView. Tiles with no text are skipped, so
            // result and labels stay index-aligned for the callers.
            String label = texts.isEmpty() ? "" : ((TextView) texts.get(0)).getText().toString();
            if (label.length() > 0) {
                result.add((PackageIconView) v);
                labels.add(label);
            }
        }
        return result;
    }

    private String[] toastTexts() {
        Toast toast = ShadowToast.getLatestToast();
        // The block toast uses a custom view, so its header and body are read by id; with no toast
        // at all, the assertion fails first.
        assertNotNull("a toast is shown", toast);
        View v = toast.getView();
        return new String[]{((TextView) v.findViewById(R.id.block_toast_header)).getText().toString(),
                ((TextView) v.findViewById(R.id.block_toast_content)).getText().toString()};
    }

    private CategoryBlock category(String name) {
        return CategoryBlock.get(c, name);
    }

    @Test
    public void tileOpensFolderWithItsAppsAndRollsCategoriesOverOnNewDay() throws Exception {
        addApp("org.example.paint", App.CATEGORY_GAMES);
        addApp("org.example.abc", App.CATEGORY_EDUCATION);
        // Midnight of yesterday: today's truncated time minus 86,400,000 ms, so the categories
        // look like they were last used the day before.
        long yesterday = Util.truncToDay(new Date()) - 24L * 3600 * 1000;
        // Games used 1200 minutes yesterday against a 90-minute allowance on both weekdays and
        // weekends.
        updateCategory(App.CATEGORY_GAMES, "day", yesterday, "todays_activity", 1200,
                "is_weekday_allowed", 1, "is_weekend_allowed", 1,
                "weekday_allowed_time", 90, "weekend_allowed_time", 90);
        updateCategory(App.CATEGORY_GROWTH, "day", yesterday, "todays_activity", 600);
        MainActivity_ main = home().get();

        openFolder(main, R.id.games_category);

        assertEquals(c.getString(R.string.games_category),
                ((TextView) main.findViewById(R.id.apps_grid_title)).getText().toString());
        List<String> labels = new ArrayList<String>();
        icons(main, labels);
        assertEquals(1, labels.size());
        assertTrue(labels.toString(), labels.get(0).contains("paint"));
        // The new day starts with nothing used, so the whole allowance of 90 minutes is left.
        assertEquals(Utils.minutesToTimeString(90),
                ((TextView) main.findViewById(R.id.apps_grid_time)).getText().toString());
        // The rollover is written in the background, so the test polls until both categories show
        // zero use for today.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return category(App.CATEGORY_GAMES).todaysActivity == 0
                        && category(App.CATEGORY_GROWTH).todaysActivity == 0;
            }
        });
        // The new day is stored as today's truncated date.
        assertEquals(Util.truncToDay(new Date()), category(App.CATEGORY_GAMES).day);
        assertEquals(Util.truncToDay(new Date()), category(App.CATEGORY_GROWTH).day);

        // A tap outside the folder closes it.
        View folder = tapOutsideFolder(main);
        // A folder that is detached from the screen has been closed.
        assertNull(folder.getParent());

        // Another tile opens its own apps.
        openFolder(main, R.id.education_category);
        labels.clear();
        icons(main, labels);
        assertEquals(1, labels.size());
        assertTrue(labels.toString(), labels.get(0).contains("abc"));
    }

    @Test
    public void appIconLaunchesAllowedAppAndToastsBlockedOnes() throws Exception {
        addApp("org.example.paint", App.CATEGORY_GAMES);
        addApp("org.example.puzzle", App.CATEGORY_GAMES);
        updateApp("org.example.puzzle", "is_blocked", 1, "ud_block_text", "Puzzle after homework");
        MainActivity_ main = home().get();
        openFolder(main, R.id.games_category);
        List<String> labels = new ArrayList<String>();
        List<PackageIconView> icons = icons(main, labels);

        // The tile order is not fixed, so the paint tile is chosen by its label.
        icons.get(labels.get(0).contains("paint") ? 0 : 1).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.paint", "org.example.paint.Main"), started.getComponent());
        // The folder title is gone once the launch starts.
        assertNull("the folder closes when the app starts", main.findViewById(R.id.apps_grid_title));

        openFolder(main, R.id.games_category);
        labels.clear();
        icons = icons(main, labels);
        icons.get(labels.get(0).contains("puzzle") ? 0 : 1).performClick();
        // Nothing was started, which shows that the blocked app was stopped before launch.
        assertNull(shadowOf(main).getNextStartedActivity());
        String[] toast = toastTexts();
        assertEquals(c.getString(R.string.app_blocked_header), toast[0]);
        // The body of the toast is the block text stored on the app row.
        assertEquals("Puzzle after homework", toast[1]);
    }

    @Test
    public void homeComesBackAfterAnAppWithFolderClosedOrOpen() throws Exception {
        addApp("org.example.paint", App.CATEGORY_GAMES);
        ActivityController<MainActivity_> controller = home();
        MainActivity_ main = controller.get();
        openFolder(main, R.id.games_category);
        List<String> labels = new ArrayList<String>();
        icons(main, labels).get(0).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivity());
        // The child returns from the app: the loaders deliver again to the closed folder.
        controller.pause().stop().restart().resume();
        loadersDone(main);
        assertNull(main.findViewById(R.id.apps_grid_title));

        // The screen goes off and on with the folder open: it stays, once.
        openFolder(main, R.id.games_category);
        // Counting titles over the whole decor view catches a second folder added on the way back,
        // which would give 2.
        controller.pause().stop().restart().resume();
        loadersDone(main);
        List<View> titles = new ArrayList<View>();
        collect(main.getWindow().getDecorView(), TextView.class, titles);
        int shown = 0;
        for (View t : titles) if (t.getId() == R.id.apps_grid_title) shown++;
        assertEquals(1, shown);
    }

    @Test
    public void blockedCategoryAndClosedTimeWindowStopTheLaunch() throws Exception {
        addApp("org.example.paint", App.CATEGORY_GAMES);
        addApp("org.example.abc", App.CATEGORY_EDUCATION);
        updateCategory(App.CATEGORY_GAMES, "is_blocked", 1);
        // from == to: the window is never open.
        updateCategory(App.CATEGORY_EDUCATION, "weekday_can_run", 1, "weekend_can_run", 1,
                "weekday_time_from", 600, "weekday_time_to", 600,
                "weekend_time_from", 600, "weekend_time_to", 600);
        MainActivity_ main = home().get();

        openFolder(main, R.id.games_category);
        List<String> labels = new ArrayList<String>();
        icons(main, labels).get(0).performClick();
        // The blocked category stops the launch and shows the generic lock_text_content body.
        assertNull(shadowOf(main).getNextStartedActivity());
        String[] toast = toastTexts();
        assertEquals(c.getString(R.string.app_blocked_header), toast[0]);
        assertEquals(c.getString(R.string.lock_text_content), toast[1]);
        tapOutsideFolder(main);
        openFolder(main, R.id.education_category);
        labels.clear();
        icons(main, labels).get(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        toast = toastTexts();
        // A closed time window uses the timeout header, with a body naming both bounds, here 600
        // and 600.
        assertEquals(c.getString(R.string.app_timeout_header), toast[0]);
        assertEquals(c.getString(R.string.app_timeperiod_text, Utils.minutesToTimeString(600),
                Utils.minutesToTimeString(600)), toast[1]);
    }

    @Test
    public void folderTimeRunsToTheEndOfAWindowOverMidnight() throws Exception {
        addApp("org.example.paint", App.CATEGORY_GAMES);
        // Opens in two hours and runs over midnight to an hour from now, as 22:00 to 06:00 does
        // at 05:00.
        Calendar clock = Calendar.getInstance();
        // Minutes since midnight, from 0 to 1439.
        int now = clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
        // The modulo wraps the bounds past midnight. For example, at 23:30 now is 1410, from is
        // 1530 % 1440 = 90 and to is 1470 % 1440 = 30, so the window runs from 01:30 across
        // midnight to 00:30.
        int from = (now + 120) % 1440, to = (now + 60) % 1440;
        updateCategory(App.CATEGORY_GAMES, "weekday_can_run", 1, "weekend_can_run", 1,
                "weekday_time_from", from, "weekday_time_to", to,
                "weekend_time_from", from, "weekend_time_to", to);
        MainActivity_ main = home().get();
        openFolder(main, R.id.games_category);
        String left = ((TextView) main.findViewById(R.id.apps_grid_time)).getText().toString();
        // Either 59 or 60 is accepted, since the folder reads the clock later than the line above
        // and a minute may pass between the two reads.
        assertTrue(left, left.equals(Utils.minutesToTimeString(59)) || left.equals(Utils.minutesToTimeString(60)));
    }

    @Test
    public void phoneAndSmsButtonsShowOnlyOnPhoneWithCallsPermitted() throws Exception {
        // With telephony reported, the phone and SMS buttons are expected to show.
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity_ main = home().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_button).getVisibility());
        main.findViewById(R.id.phone_button).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.sms_button).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The SMS button starts ACTION_MAIN with CATEGORY_DEFAULT.
        assertEquals(Intent.ACTION_MAIN, sms.getAction());
        assertTrue(sms.hasCategory(Intent.CATEGORY_DEFAULT));

        DeviceState state = DeviceState.getInstance(c);
        state.permitCalls = false;
        // saveSync stores the state before a new activity is built, and each new home() reads it
        // when it is created.
        state.saveSync(c);
        MainActivity_ noCalls = home().get();
        assertEquals(View.GONE, noCalls.findViewById(R.id.phone_button).getVisibility());
        assertEquals(View.GONE, noCalls.findViewById(R.id.sms_button).getVisibility());

        // Without telephony the phone button stays hidden even though calls are permitted.
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        state.permitCalls = true;
        state.saveSync(c);
        MainActivity_ tablet = home().get();
        assertEquals(View.GONE, tablet.findViewById(R.id.phone_button).getVisibility());
    }

    @Test
    public void blockOverlayFollowsDeviceStateLiveAndOpensPinScreen() throws Exception {
        MainActivity_ main = home().get();
        // No overlay shows while the device is not blocked.
        assertNull(main.findViewById(R.id.block_text));

        DeviceState state = DeviceState.getInstance(c);
        state.isBlocked = true;
        state.udBlockText = "Dinner time";
        state.saveSync(c);
        // The overlay appears without a restart, so the running activity reacts to the stored
        // state through work queued on the main looper.
        idle();
        TextView text = (TextView) main.findViewById(R.id.block_text);
        assertNotNull("the overlay covers the screen", text);
        assertEquals("Dinner time", text.getText().toString());
        View overlay = (View) text.getParent();
        // dispatchTouchEvent returning true means the overlay consumed the touch instead of
        // passing it to the screen below.
        assertTrue("touches are swallowed", overlay.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));

        state.udBlockText = "Bed time";
        state.saveSync(c);
        idle();
        // A text change on a device that is already blocked updates the overlay in place.
        assertEquals("Bed time", ((TextView) main.findViewById(R.id.block_text)).getText().toString());

        main.findViewById(R.id.block_settings_button).performClick();
        // The settings button on the overlay opens the PIN screen.
        assertEquals(PinCodeActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        state.isBlocked = false;
        state.saveSync(c);
        idle();
        // Clearing the block removes the overlay as soon as the looper has idled.
        assertNull(main.findViewById(R.id.block_text));
    }

    @Test
    public void keysAndIntentsOfTheHomeScreen() throws Exception {
        ActivityController<MainActivity_> controller = home();
        MainActivity_ main = controller.get();

        // The menu key is consumed and opens the PIN screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(PinCodeActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        // Back does not finish the home screen.
        assertFalse(main.isFinishing());

        // A new intent with a message and the ALLOWED_TIME lock type shows the timeout header with
        // that message as the body.
        controller.newIntent(new Intent(c, MainActivity_.class)
                .putExtra(MainActivity.EXTRA_MESSAGE, "Out of time for today")
                .putExtra(MainActivity.EXTRA_LOCK_TYPE, CheckPermission.LockType.ALLOWED_TIME));
        String[] toast = toastTexts();
        assertEquals(c.getString(R.string.app_timeout_header), toast[0]);
        assertEquals("Out of time for today", toast[1]);

        // Not the default home: the default-launcher request opens the home picker.
        controller.newIntent(new Intent(c, MainActivity_.class).putExtra("extra_default_launcher", true));
        // The home picker is an ACTION_MAIN intent with CATEGORY_HOME.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_HOME));

        controller.newIntent(new Intent(c, MainActivity_.class).putExtra(MainActivity.KILL_MAIN_ACTIVITY, true));
        // The KILL_MAIN_ACTIVITY extra finishes the activity.
        assertTrue(main.isFinishing());
    }

    private Notification postedNotification() throws Exception {
        // Notifications are posted from background work, so the helper polls until id 11 is
        // present and then returns it.
        final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getNotification(11) != null;
            }
        });
        return shadowOf(nm).getNotification(11);
    }

    @Test
    public void notificationAsksForDefaultHomeThenShowsKidsMode() throws Exception {
        MainActivity_ main = home().get();
        Notification setDefault = postedNotification();
        assertEquals(c.getString(R.string.set_default_title_notification),
                shadowOf(setDefault).getContentTitle().toString());
        // The notification is ongoing, so the user cannot swipe it away.
        assertTrue((setDefault.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(setDefault.contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        // Tapping it reopens the main activity with extra_default_launcher, the extra that
        // keysAndIntentsOfTheHomeScreen shows opening the home picker.
        assertTrue(tap.getBooleanExtra("extra_default_launcher", false));

        // A preferred activity of this app for another intent does not make it the default home.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        c.getPackageManager().addPreferredActivity(view, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(c, PinCodeActivity_.class));
        assertFalse(SetDefaultUtil.isOurLauncherDefault(c));

        // The user picks this app as the default home.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        c.getPackageManager().addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(c, MainActivity_.class));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A fresh activity checks the default-home state again when it is created.
        home();
        Notification kids = postedNotification();
        assertEquals(c.getString(R.string.set_kids_mode_title_notification),
                shadowOf(kids).getContentTitle().toString());
        assertEquals(MainActivity_.class.getName(),
                shadowOf(kids.contentIntent).getSavedIntent().getComponent().getClassName());
        // The main activity's component is left explicitly enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, c.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(c, MainActivity_.class)));
    }

    @Test
    public void firstScanShowsCategoryHintOnceUntilSettingsTapped() throws Exception {
        AppStartTest.installApps(c, "org.example.paint");
        MainActivity_ main = AppStartTest.startFromLauncher(c);
        // The hint appears after a delay, so 300 ms of looper time passes before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<View> clings = new ArrayList<View>();
        collect(main.getWindow().getDecorView(), Cling.class, clings);
        // The first scan shows exactly one hint.
        assertEquals(1, clings.size());

        main.findViewById(R.id.settings_button).performClick();
        assertEquals(PinCodeActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clings.clear();
        collect(main.getWindow().getDecorView(), Cling.class, clings);
        assertEquals(0, clings.size());
        // Tapping settings removes the hint and stores category_select_cling as true, and that
        // stored flag is what keeps it from showing again.
        assertTrue(c.getSharedPreferences("cling_prefs", 0).getBoolean("category_select_cling", false));

        // A later first-scan result no longer shows the hint.
        android.os.Bundle again = new android.os.Bundle();
        again.putBoolean("app_scanner", true);
        // Feeds in a first-scan result again, with app_scanner set, as the scan loader would
        // deliver it.
        main.onLoadFinished(again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The list is still empty from the earlier check, so any hint found here comes from this
        // new result.
        collect(main.getWindow().getDecorView(), Cling.class, clings);
        assertEquals(0, clings.size());
    }
}
