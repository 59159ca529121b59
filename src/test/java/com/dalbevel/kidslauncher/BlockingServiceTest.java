/*
 * Each test builds its own device state. homeStartsService installs two apps, opens the home
 * screen, runs the app scanner on the test thread and captures the start the home screen requested
 * for CheckPermission_. runService then pauses the home screen and builds the service from that
 * captured intent. toFront feeds foreground changes as usage events, and runLoop lets time pass
 * while reading back what the service started. The service controller is kept in a field so that
 * tearDown destroys it after any test that ran it.
 */
package com.dalbevel.kidslauncher;

import static com.dalbevel.kidslauncher.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_;
import com.dalbevel.kidslauncher.dexprotected.receiver.DeviceAdmin;
import com.dalbevel.kidslauncher.dexprotected.service.AppScanner;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The blocking service from its start on the home screen, driven by its own 200 ms loop with the
 * foreground app set as usage events on the device; the boot and install-referrer broadcasts; the
 * device admin receiver as the system sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingServiceTest {

    static final String PAINT = "org.example.paint";
    static final String ABC = "org.example.abc";

    /**
     * The Robolectric application; its shadow records the activity and service starts and stops
     * that the tests read back.
     */
    private Application context;
    private ActivityController<MainActivity_> home;
    /**
     * Set only by runService, so it stays null in tests that never run the service.
     */
    private ServiceController<CheckPermission_> service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The boot, referrer, device admin and wallpaper-free paths that skip runService leave
        // this null.
        if (service != null) service.destroy();
    }

    /** Opens the home screen, runs the app scanner and returns the service start it asked for. */
    Intent homeStartsService() {
        AppStartTest.installApps(context, PAINT, ABC);
        // Built with a plain intent carrying no extras, as when the home screen is opened
        // normally.
        home = Robolectric.buildActivity(MainActivity_.class).setup();
        Intent start = null;
        Intent i;
        // Every recorded start is consumed: AppScanner starts run at once, the last
        // CheckPermission_ start is kept, and any other start is dropped.
        while ((i = shadowOf(context).getNextStartedService()) != null) {
            if (AppScanner.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildIntentService(AppScanner.class, i).create().handleIntent();
            } else if (CheckPermission_.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("home screen starts the service", start);
        return start;
    }

    /** The child leaves the home screen; the service the home screen asked for runs. */
    void runService(Intent start) {
        // The home screen is paused before the service is created, as when the child switches away
        // from it.
        home.pause();
        // Starts recorded so far are thrown away, so that runLoop's result comes only from what
        // the service starts.
        drainStartedActivities();
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        service = Robolectric.buildService(CheckPermission_.class, start).create().startCommand(0, 1);
    }

    void drainStartedActivities() {
        // getNextStartedActivity removes one intent per call, so the empty loop body runs until
        // the queue is empty.
        while (shadowOf(context).getNextStartedActivity() != null) { }
    }

    void toFront(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The event is stamped with the current time, so it is later than every event the test
        // added before it.
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Lets the loop run for the given time and returns the first activity it started, if any. */
    Intent runLoop(long millis) throws InterruptedException {
        Intent first = null;
        // Each 50 ms round reads and removes one started activity. For example, 600 ms gives 12
        // rounds, about three turns of a 200 ms loop. Only the first non-null intent is returned;
        // later ones are read and discarded, and a round that started two activities leaves the
        // second in the queue.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(context).getNextStartedActivity();
            if (first == null) first = next;
        }
        return first;
    }

    static void setCategory(Context context, String pkg, String category) {
        // The package must already be in the app table, so this is called after homeStartsService;
        // an unknown package gives null here and the next line throws.
        App app = App.getPackages(context).get(pkg);
        app.category = category;
        app.saveSync(context);
    }

    @Test
    public void serviceFromHomeLocksForegroundAppsLeavesAllowedOnesAndStopsForSettings() throws Exception {
        Intent start = homeStartsService();
        // Games gets 30 minutes on both weekdays and weekends, so PAINT is allowed whatever day
        // the test runs.
        setCategory(context, PAINT, App.CATEGORY_GAMES);
        CategoryBlock games = CategoryBlock.get(context, App.CATEGORY_GAMES);
        games.setIsWeekdayAllowed(true);
        games.setWeekdayAllowedTime(30);
        games.setIsWeekendAllowed(true);
        games.setWeekendAllowedTime(30);
        games.saveSync(context);
        runService(start);
        assertTrue(CheckPermission.isRunning);

        // An allowed app: nothing is started over it, the time-left toast shows the category's 30 min.
        toFront(PAINT);
        assertNull(runLoop(600));
        // The category's 30 allowed minutes appear in the toast in hours and minutes, as 0:30.
        assertEquals(context.getString(R.string.appTimeMessage, "0:30"), ShadowToast.getTextOfLatestToast());

        // An app with no category: the home screen comes back with the lock message and type.
        toFront(ABC);
        Intent back = runLoop(600);
        assertNotNull(back);
        assertEquals(MainActivity_.class.getName(), back.getComponent().getClassName());
        assertEquals(CheckPermission.LockType.LOCK, back.getSerializableExtra(MainActivity_.EXTRA_LOCK_TYPE));
        String name = App.getPackages(context).get(ABC).appName;
        assertEquals(context.getString(R.string.lock_app_block_text, name),
                back.getStringExtra(MainActivity_.EXTRA_MESSAGE));

        // With the overlay permission the block dialog covers the app; its button goes home.
        ShadowSettings.setCanDrawOverlays(true);
        // ABC is still the latest foreground event, so the loop blocks it again, this time with
        // the overlay permission granted.
        runLoop(400);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's window manager shadow keeps the views added to it. The dialog is
        // recognised by its btn_close view, and if several windows match, the last one is used.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        View dialog = null;
        for (View view : views) {
            if (view.findViewById(R.id.btn_close) != null) dialog = view;
        }
        assertNotNull("block dialog shown", dialog);
        assertEquals(context.getString(R.string.app_blocked_header),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(context.getString(R.string.lock_app_block_text, name),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Clears the restarts from the loop, so the next started activity is the one the close
        // button sent.
        drainStartedActivities();
        dialog.findViewById(R.id.btn_close).performClick();
        Intent closed = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), closed.getComponent().getClassName());
        // Unlike the restart from the loop, the close button's intent carries no lock type.
        assertFalse(closed.hasExtra(MainActivity_.EXTRA_LOCK_TYPE));

        // Opening the settings stops the service.
        Robolectric.buildActivity(SettingsActivity_.class).setup();
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(CheckPermission_.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void eachSecondInFrontCountsIntoAppStatAndCategory() throws Exception {
        Intent start = homeStartsService();
        setCategory(context, PAINT, App.CATEGORY_GAMES);
        setCategory(context, ABC, App.CATEGORY_GROWTH);
        runService(start);

        toFront(PAINT);
        // 2300 ms with PAINT in front, long enough for at least one whole second to be counted for
        // it.
        runLoop(2300);
        // Switching to another app stores what the first one used.
        toFront(ABC);
        // Gives the loop time to see the switch and hand PAINT's usage over to be saved.
        runLoop(600);

        final App paint = App.getPackages(context).get(PAINT);
        // The stat and the category are saved on background threads: wait for both rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppStat.getTodays(context).get(paint.id) != null
                        && CategoryBlock.get(context, App.CATEGORY_GAMES).todaysActivity > 0;
            }
        });
        AppStat stat = AppStat.getTodays(context).get(paint.id);
        assertNotNull("appstat row for today", stat);
        assertTrue("seconds counted: " + stat.duration, stat.duration >= 1);
        int games = CategoryBlock.get(context, App.CATEGORY_GAMES).todaysActivity;
        // The category total equals PAINT's own seconds, because PAINT is the only games app and
        // ABC counts toward growth.
        assertEquals(stat.duration.intValue(), games);
    }

    @Test
    public void permittedWallpaperPickerIsLeftOpen() throws Exception {
        ComponentName picker = new ComponentName("org.example.wallpapers", "org.example.wallpapers.Picker");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(picker);
        // Registered before homeStartsService, so the activity answering ACTION_SET_WALLPAPER
        // exists when the scanner and the service run.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(picker, new IntentFilter(Intent.ACTION_SET_WALLPAPER));
        Intent start = homeStartsService();
        DeviceState state = DeviceState.getInstance(context);
        // With wallpapers permitted, nothing is expected to be started over the picker, even
        // though it has no category.
        state.isPermitWallpapers = true;
        state.saveSync(context);
        runService(start);

        toFront(picker.getPackageName());
        assertNull(runLoop(600));
    }

    @Test
    public void bootStartsServiceOnlyWhileLauncherIsActive() {
        home = Robolectric.buildActivity(MainActivity_.class).setup();
        // Starts recorded during the home screen's setup are dropped, so only what the boot
        // broadcast causes is seen.
        shadowOf(context).clearStartedServices();

        // While the launcher counts as active, boot is expected to start the blocking service.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(CheckPermission_.class.getName(), started.getComponent().getClassName());

        // closeLauncher disables the home component and writes the active flag as false, so the
        // second boot starts nothing.
        SetDefaultUtil.closeLauncher(home.get());
        shadowOf(context).clearStartedServices();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void installReferrerStoresUtmValues() {
        // The referrer arrives URL-encoded, with %3D standing for = and %26 for &. The assertions
        // below check both the decoded whole and each utm field split out of it.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail%26utm_campaign%3Dspring");
        context.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        InstallPrefs_ prefs = new InstallPrefs_(context);
        assertEquals("utm_source=newsletter&utm_medium=email&utm_campaign=spring", prefs.utm_referrer().get());
        assertEquals("newsletter", prefs.utm_source().get());
        assertEquals("email", prefs.utm_medium().get());
        assertEquals("spring", prefs.utm_campaign().get());
        // utm_term is not in the referrer, so it reads back as an empty string rather than null.
        assertEquals("", prefs.utm_term().get());
    }

    @Test
    public void deviceAdminIsAcceptedBySystemAndActiveOnceEnabled() throws Exception {
        ComponentName admin = new ComponentName(context, DeviceAdmin.class);
        // Finds the receiver the way the system finds device admins: by the DEVICE_ADMIN_ENABLED
        // action within this package, with meta-data loaded so the admin xml is available.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, receivers.size());
        ResolveInfo info = receivers.get(0);
        assertEquals(DeviceAdmin.class.getName(), info.activityInfo.name);
        // BIND_DEVICE_ADMIN on the receiver limits who may send to it to holders of that
        // permission, which the system requires of an admin receiver.
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, info.activityInfo.permission);
        // What the system's "activate device admin" screen builds from the receiver and its xml.
        DeviceAdminInfo adminInfo = new DeviceAdminInfo(context, info);
        // The DeviceAdminInfo constructor parses the device-admin meta-data and throws if it is
        // missing or malformed, so reaching this line shows the xml is accepted.
        assertEquals(admin, adminInfo.getComponent());

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertFalse(dpm.isAdminActive(admin));
        // There is no system screen to confirm activation, so the shadow marks the admin active
        // directly.
        shadowOf(dpm).setActiveAdmin(admin);
        assertTrue(dpm.isAdminActive(admin));
    }
}
