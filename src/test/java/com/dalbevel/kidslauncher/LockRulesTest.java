/*
 * Checks, under Robolectric, which lock verdict and message CheckPermission.checkApp gives for one
 * games app. setUp builds a fresh App, loads the games CategoryBlock and gets the DeviceState.
 * Each test then changes fields on these objects and calls check, which creates the service on its
 * first call in a test and passes a one-element stat array to checkApp. Time windows are set
 * relative to the current minute, so the results do not depend on the clock. tearDown destroys
 * whatever service is left.
 */
package com.dalbevel.kidslauncher;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;
import android.text.format.Time;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LimitedTimeContent;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission.LockType;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission_;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the blocking service applies to the app in front (CheckPermission.checkApp, as its
 * loop calls it), with the categories the created service has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

    private Application context;
    /**
     * Null until check first runs; the daily-totals test destroys and nulls it so that the next
     * check creates a service that reloads the saved category activity.
     */
    private ServiceController<CheckPermission_> service;
    private DeviceState device;
    private App app;
    private CategoryBlock games;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        device = DeviceState.getInstance(context);
        app = new App("org.example.paint", "org.example.paint.Main", App.CATEGORY_GAMES, false, "Paint");
        app.id = 7L;
        games = CategoryBlock.get(context, App.CATEGORY_GAMES);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** Creates the service (it loads the categories) and checks the app as the loop does. */
    CheckPermission.LockMessage check(AppStat stat) {
        if (service == null) service = Robolectric.buildService(CheckPermission_.class).create();
        return CheckPermission.checkApp(context, app, games, new AppStat[]{stat}, true);
    }

    void assertLock(LockType type, String message, CheckPermission.LockMessage lock) {
        assertEquals(type, lock.lockType);
        assertEquals(message, lock.message);
    }

    static int nowInMinutes() {
        Time now = new Time();
        now.setToNow();
        // Minutes since midnight, 0 to 1439; for example 14:05 gives 14 * 60 + 5 = 845.
        return now.hour * 60 + now.minute;
    }

    static String today() {
        Time now = new Time();
        now.setToNow();
        // Time.weekDay runs from 0 (Sunday) to 6, so this is a single digit that weekendsOfWeek
        // can hold.
        return Integer.toString(now.weekDay);
    }

    @Test
    public void lockTypesInTheirOrder() {
        // Each step below adds a condition on top of the last, so the assertions show which
        // condition wins and whose message is used.
        assertLock(LockType.NONE, "", check(null));

        app.isBlocked = true;
        app.udBlockText = "No painting now";
        assertLock(LockType.LOCK, "No painting now", check(null));

        games.isBlocked = true;
        assertLock(LockType.LOCK, context.getString(R.string.lock_text_content), check(null));

        // With no category and app.isBlocked still set, the message is the app-block string
        // formatted with the label "Paint" instead of udBlockText.
        app.category = null;
        assertLock(LockType.LOCK, context.getString(R.string.lock_app_block_text, "Paint"), check(null));

        app.isPhone = true;
        device.permitCalls = false;
        assertLock(LockType.PHONE_LOCK, context.getString(R.string.block_phone_toast_text), check(null));

        app = null;
        assertLock(LockType.UNAVAILABLE, context.getString(R.string.unavaliable_app_block_text), check(null));

        // A device block outranks even a null app, and its own text is shown.
        device.isBlocked = true;
        device.udBlockText = "Dinner time";
        assertLock(LockType.LOCK, "Dinner time", check(null));
    }

    @Test
    public void timeWindowsOfDeviceCategoryAndApp() {
        int now = nowInMinutes();
        // Both ends wrap with % 1440 and still exclude now; for example now = 1410 (23:30) gives
        // from 30 and to 90.
        int from = (now + 60) % 1440;
        int to = (now + 120) % 1440;
        String message = context.getString(R.string.app_timeperiod_text,
                Utils.minutesToTimeString(from), Utils.minutesToTimeString(to));
        // Set for both kinds of day, so the result does not depend on today.
        window(app, from, to);
        assertLock(LockType.TIME_LIMITS, message, check(null));
        window(games, from, to);
        // Adding the same window at another level gives the same message, so the message does not
        // tell which level locked.
        assertLock(LockType.TIME_LIMITS, message, check(null));
        window(device, from, to);
        assertLock(LockType.TIME_LIMITS, message, check(null));

        // Windows that hold the current minute, one of them running over midnight.
        window(device, now, (now + 1) % 1440);
        window(games, (now + 2) % 1440, (now + 1) % 1440);
        window(app, (now + 1439) % 1440, (now + 30) % 1440);
        assertLock(LockType.NONE, "", check(null));
    }

    @Test
    public void weekdayAndWeekendLimits() {
        games.setIsWeekdayAllowed(true);
        games.setWeekdayAllowedTime(20);
        games.setIsWeekendAllowed(true);
        games.setWeekendAllowedTime(60);
        // todaysActivity is in seconds: 1800 is 30 minutes, over the 20-minute weekday limit but
        // under the 60-minute weekend one.
        games.todaysActivity = 30 * 60;

        // Listing today's digit makes today a weekend, so the 60-minute limit applies; the empty
        // string below falls back to the weekday limit.
        device.weekendsOfWeek = today();
        assertLock(LockType.NONE, "", check(null));

        device.weekendsOfWeek = "";
        assertLock(LockType.ALLOWED_TIME, context.getString(R.string.lock_text_content), check(null));
    }

    @Test
    public void dailyTotalsOfDeviceCategoryAndAppWithOneMinuteWarning() {
        // App: 10 minutes a day; 9 used gives the one-minute warning once, 10 locks.
        app.setIsWeekdayAllowed(true);
        app.setWeekdayAllowedTime(10);
        app.setIsWeekendAllowed(true);
        app.setWeekendAllowedTime(10);
        AppStat stat = new AppStat(app.id);
        // Duration is in seconds: 540 is one minute short of the 10-minute limit.
        stat.duration = 9 * 60L;
        assertLock(LockType.NONE, "", check(stat));
        // The toast is posted to the main looper, so it shows only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.minute_before_close), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A second check at the same duration posts no new toast.
        check(stat);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        stat.duration = 10 * 60L;
        assertLock(LockType.ALLOWED_TIME, context.getString(R.string.lock_text_content), check(stat));
        // A stat from an earlier day starts again from zero.
        stat.day = Util.truncToDay(new Date()) - 24 * 3600 * 1000L;
        AppStat[] holder = {stat};
        assertEquals(LockType.NONE, CheckPermission.checkApp(context, app, games, holder, true).lockType);
        // The array's element is read after the call, and it shows the duration reset to 0.
        assertEquals(0L, holder[0].duration.longValue());

        // Device: 60 minutes a day over all categories counted today.
        device.setIsWeekdayAllowed(true);
        device.setWeekdayAllowedTime(60);
        device.setIsWeekendAllowed(true);
        device.setWeekendAllowedTime(60);
        device.udBlockText = "Enough for today";
        // Games (31) and education (28) give 59 minutes today; growth's 40 minutes is dated
        // yesterday and does not count.
        saveActivity(App.CATEGORY_GAMES, 31 * 60, 0);
        saveActivity(App.CATEGORY_EDUCATION, 28 * 60, 0);
        saveActivity(App.CATEGORY_GROWTH, 40 * 60, 1);
        // saveSync stored the totals; a new service has to be created to load them.
        service.destroy();
        service = null;
        // The app's own limit is turned off, so only the device total is left to decide.
        app.setIsWeekdayAllowed(false);
        app.setIsWeekendAllowed(false);
        assertEquals(LockType.NONE, check(null).lockType);
        // Education rises to 29, giving 31 + 29 = 60 minutes, which reaches the device limit.
        saveActivity(App.CATEGORY_EDUCATION, 29 * 60, 0);
        service.destroy();
        service = null;
        assertLock(LockType.ALLOWED_TIME, "Enough for today", check(null));
    }

    /**
     * Sets the same from and to for weekdays and weekends.
     */
    static void window(LimitedTimeContent content, int from, int to) {
        content.setIsWeekdayCanRun(true);
        content.setWeekdayTimeFrom(from);
        content.setWeekdayTimeTo(to);
        content.setIsWeekendCanRun(true);
        content.setWeekendTimeFrom(from);
        content.setWeekendTimeTo(to);
    }

    void saveActivity(String category, int seconds, int daysAgo) {
        CategoryBlock block = CategoryBlock.get(context, category);
        block.todaysActivity = seconds;
        // daysAgo * 24 * 3600 is computed as an int, then multiplied by 1000L, so the milliseconds
        // are long.
        block.day = Util.truncToDay(new Date()) - daysAgo * 24 * 3600 * 1000L;
        block.saveSync(context);
    }
}
