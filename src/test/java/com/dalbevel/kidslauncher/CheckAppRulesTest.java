package com.dalbevel.kidslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.text.format.Time;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LimitedTimeContent;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission.LockMessage;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission.LockType;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * The rules the home screen asks before it starts an app (CheckPermission.checkApp): which lock
 * wins, time windows (also across midnight) and daily allowances of category and app.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckAppRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private static final long DAY = 24L * 3600 * 1000;

    private App app(String category) {
        return new App("org.example.paint", "org.example.paint.Main", category, false, "Paint");
    }

    private LockMessage check(App app, CategoryBlock category, AppStat[] stats) {
        return CheckPermission.checkApp(c, app, category, stats, false);
    }

    private static void window(LimitedTimeContent x, int from, int to) {
        x.setIsWeekdayCanRun(true);
        x.setIsWeekendCanRun(true);
        x.setWeekdayTimeFrom(from);
        x.setWeekendTimeFrom(from);
        x.setWeekdayTimeTo(to);
        x.setWeekendTimeTo(to);
    }

    private static void allowance(LimitedTimeContent x, int minutes) {
        x.setIsWeekdayAllowed(true);
        x.setIsWeekendAllowed(true);
        x.setWeekdayAllowedTime(minutes);
        x.setWeekendAllowedTime(minutes);
    }

    private String period(int from, int to) {
        return c.getString(R.string.app_timeperiod_text, Utils.minutesToTimeString(from), Utils.minutesToTimeString(to));
    }

    private static void assertLock(LockType type, String message, LockMessage actual) {
        assertEquals(type, actual.lockType);
        assertEquals(message, actual.message);
    }

    @Test
    public void blocksWinInTheirOrder() {
        DeviceState device = DeviceState.getInstance(c);
        CategoryBlock games = new CategoryBlock(App.CATEGORY_GAMES);
        App paint = app(App.CATEGORY_GAMES);

        device.isBlocked = true;
        device.udBlockText = "Device off";
        assertLock(LockType.LOCK, "Device off", check(null, null, new AppStat[1]));
        assertLock(LockType.LOCK, "Device off", check(paint, games, new AppStat[1]));
        device.isBlocked = false;

        assertLock(LockType.UNAVAILABLE, c.getString(R.string.unavaliable_app_block_text),
                check(null, games, new AppStat[1]));

        App dialer = app(App.CATEGORY_GAMES);
        dialer.isPhone = true;
        assertLock(LockType.NONE, "", check(dialer, games, new AppStat[1]));
        device.permitCalls = false;
        assertLock(LockType.PHONE_LOCK, c.getString(R.string.block_phone_toast_text),
                check(dialer, games, new AppStat[1]));

        assertLock(LockType.LOCK, c.getString(R.string.lock_app_block_text, "Paint"),
                check(app(null), games, new AppStat[1]));

        paint.isBlocked = true;
        paint.udBlockText = "Paint is off";
        games.isBlocked = true;
        games.udBlockText = "No games";
        assertLock(LockType.LOCK, "No games", check(paint, games, new AppStat[1]));
        games.isBlocked = false;
        assertLock(LockType.LOCK, "Paint is off", check(paint, games, new AppStat[1]));
        paint.isBlocked = false;
        assertLock(LockType.NONE, "", check(paint, games, new AppStat[1]));
    }

    @Test
    public void timeWindowsAndDailyAllowances() {
        Time t = new Time();
        t.setToNow();
        int now = t.hour * 60 + t.minute;
        int in30 = (now + 30) % 1440;
        int in60 = (now + 60) % 1440;
        CategoryBlock games = new CategoryBlock(App.CATEGORY_GAMES);
        App paint = app(App.CATEGORY_GAMES);

        // Opens in half an hour: closed now.
        window(games, in30, in60);
        assertLock(LockType.TIME_LIMITS, period(in30, in60), check(paint, games, new AppStat[1]));
        // Closed only from +30 to +60 minutes: the rest of the day, across midnight, is open.
        window(games, in60, in30);
        assertLock(LockType.NONE, "", check(paint, games, new AppStat[1]));
        window(paint, in30, in60);
        assertLock(LockType.TIME_LIMITS, period(in30, in60), check(paint, games, new AppStat[1]));
        DeviceState device = DeviceState.getInstance(c);
        window(device, 600, 600);
        assertLock(LockType.TIME_LIMITS, period(600, 600), check(paint, games, new AppStat[1]));
        device.setIsWeekdayCanRun(false);
        device.setIsWeekendCanRun(false);
        paint.setIsWeekdayCanRun(false);
        paint.setIsWeekendCanRun(false);

        // A category with its hour used up is out of time until a new day starts.
        allowance(games, 60);
        games.todaysActivity = 3600;
        games.udBlockText = "Games are over";
        assertLock(LockType.ALLOWED_TIME, "Games are over", check(paint, games, new AppStat[1]));
        games.day = Util.truncToDay(new Date()) - DAY;
        assertLock(LockType.NONE, "", check(paint, games, new AppStat[1]));
        assertEquals(Integer.valueOf(0), games.todaysActivity);

        // The same for the app's own allowance, counted by today's stat.
        allowance(paint, 30);
        paint.udBlockText = "Paint is over";
        AppStat stat = new AppStat(7L);
        stat.duration = 30L * 60;
        assertLock(LockType.ALLOWED_TIME, "Paint is over", check(paint, games, new AppStat[]{stat}));
        stat.day -= DAY;
        AppStat[] stats = {stat};
        assertLock(LockType.NONE, "", check(paint, games, stats));
        assertNotSame(stat, stats[0]);
        assertEquals(Long.valueOf(0), stats[0].duration);
    }
}
