/*
 * A background service that, while the screen is on, checks the foreground app every 200 ms and
 * either counts its usage time or covers it with a block overlay. When overlays can't be drawn, it
 * sends the user back to the launcher's main activity instead. checkForegroundTask finds the
 * foreground package by one of three strategies depending on API level, looks it up in the
 * launcher's app table, and switches the current category and today's stat when the app changes.
 * It then runs the checkApp chain and advances the in-memory counters. Content observers replace
 * the apps, categories and today's-stats maps when their providers change, and a screen receiver
 * stops and restarts the polling thread. Static state (categories, category, sBlockDialog) is
 * shared with the static check methods, so checkApp sees the service's current category and live
 * counters.
 */
package com.dalbevel.kidslauncher.dexprotected.service;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LimitedTimeContent;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.MainActivity;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.utils.LauncherNotificationManager;
import com.dalbevel.kidslauncher.dexprotected.utils.SetDefaultUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

/**
 * Class that check if app is blocked and show BLOCK screen if it is.
 *
 */
@EService
public class CheckPermission extends Service {

    public static final String PHONE_PACKAGE_NAME = "com.android.phone";
    /**
     * Set true in onStartCommand and false in onDestroy; startService skips starting while it is
     * true, and backToKidsLauncher and showBlockDialog do nothing while it is false.
     */
    public static boolean isRunning;
    /**
     * NONE means every check passed; checkApp returns the first other value produced. In the
     * overlay, ALLOWED_TIME gets the timeout title and every other type gets the blocked title.
     */
    public enum LockType {NONE, LOCK, UNAVAILABLE, ALLOWED_TIME, TIME_LIMITS, PHONE_LOCK}

    /**
     * Matched by exact string against the foreground name after cleanAppName; a hit skips every
     * check and hides the overlay.
     */
    private static final List<String> mWhiteListActivities = new ArrayList<String>();

    /**
     * These names pass isPermitActivity only while the device state permits calls.
     */
    private static final List<String> mPhonePackageNames = new ArrayList<String>();

    /**
     * Consulted only while the device state permits wallpapers, together with the per-instance
     * list filled from ACTION_SET_WALLPAPER handlers.
     */
    private static final List<String> mWallpaperActivities = new ArrayList<String>();

    static {
        // System packages
        mWhiteListActivities.add("android");
        mWhiteListActivities.add("system");
        mWhiteListActivities.add("com.android.systemui");
        mWhiteListActivities.add("com.sec.android.app.videoplayer");
        mWhiteListActivities.add("com.android.systemui.recent.RecentsActivity"); // recent apps
        mWhiteListActivities.add("com.android.internal.app.ResolverActivity"); // "Open with" dialog
        mWhiteListActivities.add("com.android.internal.app.ChooserActivity"); // "Open with" dialog
        mWhiteListActivities.add("com.android.systemui.recent.RecentAppFxActivity");
        mWhiteListActivities.add("com.android.packageinstaller");

        // Phone packages
        mPhonePackageNames.add(PHONE_PACKAGE_NAME);
        mPhonePackageNames.add("com.android.dialer");
        mPhonePackageNames.add("com.google.android.talk");
        mPhonePackageNames.add("com.google.android.incallui");
        mPhonePackageNames.add("com.android.incallui");

        // Wallpaper activities in addition to those found by setWallpaperActivities
        mWallpaperActivities.add("com.google.android.googlequicksearchbox:wallpaper_chooser");
        mWallpaperActivities.add("com.android.launcher:wallpaper_chooser");
        mWallpaperActivities.add("com.android.wallpaper.livepicker.LiveWallpaperPreview");
        mWallpaperActivities.add("com.example.wallpaperapp");
        mWallpaperActivities.add("com.htc.home.personalize.WallpaperPreview");
        mWallpaperActivities.add("com.htc.home.personalize.LiveWallpaperPreview");
        mWallpaperActivities.add("com.android.wallpaper.livepicker");
    }

    /**
     * Created without an explicit looper, so it is bound to the looper of the thread that
     * initializes the class. It takes a Context from msg.obj and shows the one-minute warning,
     * letting the polling thread request a toast through PreCloseToastRunner.
     */
    private static Handler preCloseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;
            Toast.makeText(context, context.getString(R.string.minute_before_close), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Keyed by category id, as app.category is used for lookups. It is replaced wholesale by the
     * observer and summed in isDeviceLimitsOff for today's device-wide total.
     */
    private static HashMap<String, CategoryBlock> categories;
    /**
     * Category of the current foreground app. Its todaysActivity grows in memory once per second
     * and is written back on an app switch or every 300 ticks.
     */
    private static CategoryBlock category;
    /**
     * A one-element array, so isAppLimitsOff can replace the element with a fresh AppStat and the
     * caller sees the replacement. It is set and cleared together with category.
     */
    private AppStat[] appStats;

    /**
     * Today's stats keyed by app id.
     */
    private HashMap<Long, AppStat> appStatistics;

    /**
     * The launcher's app table keyed by package name; a name not found here yields a null app and
     * an UNAVAILABLE lock.
     */
    private HashMap<String, App> apps;

    /**
     * Non-null exactly while an overlay view has been added. The null check in showBlockDialog
     * keeps a second overlay from being added, and hideBlockDialog resets it.
     */
    private static View sBlockDialog = null;

    private ScheduledExecutorService scheduler;
    /**
     * Last app found in the table. Unknown packages give a null app, which never replaces it, so
     * the current category and stat stay in place.
     */
    private App prevApp;
    private ActivityManager activityManager;
    private AppChangesObserver appChangesObserver;
    private AppStatChangesObserver appStatChangesObserver;
    private CategoryBlockChangesObserver categoryBlockChangesObserver;
    private ScreenOnOffReceiver screenOnOffReceiver;
    private List<String> wallpaperActivities = new ArrayList<String>();
    /**
     * Written by the screen receiver and read when enabling the scheduler, so polling starts only
     * with the screen on.
     */
    private static volatile boolean isScreenOn = true;
    /**
     * Counts ticks in which a categorized app ran unblocked. It is not reset on app switches, so
     * the 5- and 300-tick boundaries run across apps.
     */
    private long timeCounter = 0;
    /**
     * The starting value for detection, so when no newer foreground event is found the previous
     * name is kept.
     */
    private String lastRunningApp = "";

    /**
     * Default true; checkActionUsageAccessSettings changes it only on API 21 exactly. When false,
     * the running-process list is used instead of UsageStatsManager.
     */
    public static boolean isExistActionUsageAccessSettings = true;

    @Bean
    LauncherNotificationManager launcherNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // This must run before polling begins, because each poll chooses its detection path from
        // this flag.
        checkActionUsageAccessSettings(this);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        appChangesObserver = new AppChangesObserver(new Handler());
        // Each table is observed and then loaded once; afterwards only the observers replace these
        // maps.
        getContentResolver().registerContentObserver(App.ContentDescription.CONTENT_URI, true, appChangesObserver);
        apps = App.getPackages(this);
        categoryBlockChangesObserver = new CategoryBlockChangesObserver(new Handler());
        getContentResolver().registerContentObserver(CategoryBlock.ContentDescription.CONTENT_URI, true, categoryBlockChangesObserver);
        categories = CategoryBlock.getAll(this);
        appStatChangesObserver = new AppStatChangesObserver(new Handler());
        getContentResolver().registerContentObserver(AppStat.ContentDescription.CONTENT_URI, true, appStatChangesObserver);
        appStatistics = AppStat.getTodays(this);
        screenOnOffReceiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, filter);
        setWallpaperActivities();

        // Each service creation deletes the old log and starts an empty one.
        Logger.init(this);
        super.onCreate();
    }

    /**
     * This can run many times, but polling starts at most once because a new scheduler is made
     * only when none is live. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        isRunning = true;
        startCheckForegroundTask();

        // A local instance built with new, which shadows the injected field for the rest of this
        // method.
        LauncherNotificationManager launcherNotificationManager = new LauncherNotificationManager();
        this.startForeground(LauncherNotificationManager.getNotificationId(), launcherNotificationManager.getKidsOrDefaultNotification(this, false));
        launcherNotificationManager.showKidsOrDefaultNotification(this, true);

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a check still in flight can neither start the main activity nor add an
        // overlay.
        isRunning = false;
        stopCheckForegroundTask();
        unregisterReceiver(screenOnOffReceiver);
        if (appStatChangesObserver != null) {
            getContentResolver().unregisterContentObserver(appStatChangesObserver);
        }
        if (appChangesObserver != null) {
            getContentResolver().unregisterContentObserver(appChangesObserver);
        }
        if (categoryBlockChangesObserver != null) {
            getContentResolver().unregisterContentObserver(categoryBlockChangesObserver);
        }
        hideBlockDialog(this);
        super.onDestroy();
    }

    /**
     * Appends the package of every activity that handles ACTION_SET_WALLPAPER. It runs at creation
     * and again on each app-table change, without clearing the list.
     */
    private void setWallpaperActivities() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : list) {
            // Package names, as the foreground check compares package names.
            wallpaperActivities.add(info.activityInfo.packageName);
        }
    }

    public void startCheckForegroundTask() {
        setForegroundTaskCheckerEnabled(true);
    }

    public void stopCheckForegroundTask() {
        setForegroundTaskCheckerEnabled(false);
    }

    /**
     * Synchronized because the main thread calls it from onStartCommand, onDestroy and the screen
     * receiver. Enabling does nothing with the screen off or a live scheduler. Disabling calls
     * shutdownNow, which interrupts a running check, and the next enable makes a fresh executor
     * because isShutdown is then true.
     */
    private synchronized void setForegroundTaskCheckerEnabled(boolean enabled) {
        if (enabled) {
            if (isScreenOn && (scheduler == null || scheduler.isShutdown()))
                {scheduler = Executors.newScheduledThreadPool(1);
                // The first run is after 200 ms and then every 200 ms. The 5- and 300-tick
                // counters in checkForegroundTask assume this rate.
                scheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkForegroundTask();
                        } catch (Exception e) {
                            // A check that throws still sends the user to the main activity, with
                            // no message. Catching the exception also keeps scheduleAtFixedRate
                            // from cancelling every later run, which it does once a task throws.
                            backToKidsLauncher();
                            e.printStackTrace();
                        }
                    }
                }, 200, 200, TimeUnit.MILLISECONDS);}
        } else if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Registered dynamically in onCreate for screen on and off, and unregistered in onDestroy.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
                startCheckForegroundTask();
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
                stopCheckForegroundTask();
            }
        }
    }

    /**
     * Runs on the scheduler thread. It resolves the foreground name, switches the per-app state on
     * a change, and then either counts a second of use or blocks. Exceptions propagate to the
     * runnable, which sends the user to the launcher.
     */
    private void checkForegroundTask() throws PackageManager.NameNotFoundException {
        String appName = lastRunningApp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without the usage-access settings screen on Lollipop and later, it falls back to the
            // process list.
            if (!isExistActionUsageAccessSettings) {
                List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo runningApp : runningApps) {
                    // Takes the first foreground process whose reflected flags field equals 4. If
                    // the field can't be read, the first foreground process reached is taken
                    // instead.
                    if (runningApp.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        try {
                            // hidden process flags field, read by reflection
                            if (runningApp.getClass().getField("flags").getInt(runningApp) == 4) {
                                appName = runningApp.processName;
                                break;
                            }
                        } catch (Exception e) {
                            appName = runningApp.processName;
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            } else {
                // Queries the last 3 seconds of events, and the latest MOVE_TO_FOREGROUND in that
                // window wins. With no such event, appName keeps lastRunningApp.
                UsageStatsManager usm = (UsageStatsManager) getSystemService("usagestats");
                long time = System.currentTimeMillis();
                UsageEvents usageEvents = usm.queryEvents(time - 1000 * 3, time);
                while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        appName = event.getPackageName();
                    }
                }
            }
        } else {
            // Before Lollipop, the top activity of the most recent task gives the package.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            appName = runningTasks.get(0).topActivity.getPackageName();
        }
        // Stored before cleaning, so the next poll starts from the raw name.
        lastRunningApp = appName;
        if (!TextUtils.isEmpty(appName)) {
            // Keeps the part before the first colon; "com.foo:remote" becomes "com.foo", and ":x"
            // becomes the empty string, which gives a null app.
            appName = cleanAppName(appName);
            App app = appName.equals("") ?
                null : getCheckedApp(appName);

            // An app switch happens only for a known app different from prevApp.
            if (app != null && !app.equals(prevApp)) {
                // appStats is set only during a switch that also sets prevApp, so prevApp is
                // non-null here. The old app's category and stat are saved before the fields are
                // replaced.
                if (category != null && appStats != null && appStats[0] != null) {
                    category.save(this);
                    appStats[0].save(this);
                    // Clearing the flag lets the one-minute warning show again on the next visit
                    // to that app.
                    prevApp.isNotifyShown = false;
                }
                if (app.category != null) {
                    category = categories.get(app.category);
                    // The array is built even when no stat exists for today; isAppLimitsOff then
                    // puts a new AppStat in it.
                    appStats = new AppStat[]{appStatistics.get(app.id)};
                    // A stat left over from an earlier day is replaced with a fresh one for today.
                    if (appStats != null && appStats[0] != null && !appStats[0].day.equals(Util.truncToDay(new Date()))) {
                        appStats[0] = new AppStat(app.id);
                    }
                    showAppTimeTillBlockToast(app, appStats[0], category);
                } else {
                    // An app without a category clears the tracked state, so nothing is counted
                    // for it.
                    if (prevApp != null) {
                        category = null;
                        appStats = null;
                    }
                }
                prevApp = app;
            }
            // Three cases skip every check: the launcher itself (including while either
            // MainActivity's isLaunch flag is set), a permitted name, and a phone app while calls
            // are permitted.
            if (!isKidsLauncher(appName) && !isPermitActivity(appName) && !checkIsPhone(this, app)) {
                // Passing true lets the app-level check show its one-minute warning.
                LockMessage lockMessage =
                    checkApp(this, app, category, appStats, true);
                if (appStats != null && category != null && lockMessage.lockType.equals(LockType.NONE)) {
                    // A NONE result means isAppLimitsOff ran, and it fills a null element with a
                    // new AppStat, so appStats[0] is non-null in this branch.
                    timeCounter++;
                    // the check runs every 200 ms, so 5 ticks make one second
                    if (timeCounter % 5 == 0) {
                        appStats[0].duration += 1;
                        category.todaysActivity += 1;
                    }
                    // 300 ticks of 200 ms is one minute, so the category is saved synchronously
                    // and the notification refreshed about once per minute of unblocked use. The
                    // app stat itself is saved only on an app switch.
                    if (timeCounter % 300 == 0) {
                        category.saveSync(this, false);
                        launcherNotificationManager.showKidsOrDefaultNotification(this, true);
                    }
                    // Removes any overlay left from an earlier block once the app is allowed
                    // again.
                    hideBlockDialog(this);
                } else {
                    if (app == null) {
                        Logger.df(appName +"\t"+ lockMessage.lockType.name());
                    } else {
                        Logger.df(app.packageName+"\t"+lockMessage.lockType.name());
                    }
                    // Before Android M, the manifest permission alone allows the overlay; from M
                    // on, Settings.canDrawOverlays must also be true. Otherwise the main activity
                    // is started with the lock message and type as extras, and this repeats on
                    // each tick while the block lasts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        showBlockDialog(lockMessage);
                    }
                    else if (Settings.canDrawOverlays(this)) {
                        showBlockDialog(lockMessage);
                    } else {
                        backToKidsLauncher(lockMessage);
                    }
                }
            } else {
                // The skipped cases also hide any overlay left from an earlier block.
                hideBlockDialog(this);
            }
        }
    }

    /**
     * The outcome of a check: a lock type and the text shown to the user, which is empty for NONE.
     */
    public static class LockMessage {
        public LockType lockType;
        public String message;

        public LockMessage(LockType lockType, String message) {
            this.lockType = lockType;
            this.message = message;
        }

    }

    /**
     * The checks run in this order: block state, time window, device daily total, category daily
     * total, then app daily total. Each runs only while the previous one returned NONE.
     * fromService only decides whether the app-level one-minute warning may show.
     */
    public static LockMessage checkApp(Context context, App app, CategoryBlock category, AppStat[] appStats, boolean fromService) {
        LockMessage lockMessage = isAppAllow(context, app, category);
        if (lockMessage.lockType.equals(LockType.NONE)) {
        lockMessage = canRunInTime(context, app, category);
        if (lockMessage.lockType.equals(LockType.NONE)) {
            lockMessage = isDeviceLimitsOff(context, app);
            if (lockMessage.lockType.equals(LockType.NONE)) {
                lockMessage = isCategoryLimitsOff(context, app, category);
                if (lockMessage.lockType.equals(LockType.NONE)) {
                    lockMessage = isAppLimitsOff(context, app, appStats, fromService);
                }
            }
        }}
        return lockMessage;
    }

    /**
     * Precedence runs device block, unknown app, phone app without calls permitted, app without
     * category, blocked category, then blocked app. The category branch reads category.isBlocked,
     * so a caller must pass that app's category whenever app.category is set.
     */
    private static LockMessage isAppAllow(Context context, App app, CategoryBlock category) {
        LockMessage lockMessage = new LockMessage(LockType.NONE, "");
        if (getDeviceState(context).isBlocked) {
            lockMessage.message = getDeviceState(context).getUdBlockText(context);
            lockMessage.lockType = LockType.LOCK;
        } else if (app == null) {
            lockMessage.message = getDefaultUnavailableMessage(context);
            lockMessage.lockType = LockType.UNAVAILABLE;
        } else if (app.isPhone && !isPermitCalls(context)) {
            lockMessage.lockType = LockType.PHONE_LOCK;
            lockMessage.message = getPhoneLockMessage(context);
        } else if (app.category == null) {
            lockMessage.lockType = LockType.LOCK;
            lockMessage.message = getDefaultLockMessage(context, app);
        } else if (category.isBlocked) {
            lockMessage.lockType = LockType.LOCK;
            lockMessage.message = category.getUdBlockText(context);
        } else if (app.isBlocked) {
            lockMessage.message = app.getUdBlockText(context);
            lockMessage.lockType = LockType.LOCK;
        }
        return lockMessage;
    }

    private static String getPhoneLockMessage(Context context) {
        return context.getString(R.string.block_phone_toast_text);
    }

    private static String getDefaultLockMessage(Context context, App app) {
        // A null app yields an empty name in the formatted text.
        return context.getString(R.string.lock_app_block_text, app == null ? "" : app.appName);
    }

    private static String getDefaultUnavailableMessage(Context context) {
        return context.getString(R.string.unavaliable_app_block_text);
    }

    /**
     * Checks the device window, then the category, then the app, and the first failure wins. A
     * null category or app skips its step, and the weekend flag decides which window applies.
     */
    private static LockMessage canRunInTime(Context context, App app, CategoryBlock category) {
        LockMessage lockMessage = new LockMessage(LockType.NONE, "");
        boolean isWeekend = getDeviceState(context).isWeekend();
        if (!getDeviceState(context).canRunInTime(isWeekend)) {
            lockMessage.message = getTimeLockMessage(context, getDeviceState(context));
            lockMessage.lockType = LockType.TIME_LIMITS;
        }
        else if (category != null && !category.canRunInTime(isWeekend)) {
            lockMessage.lockType = LockType.TIME_LIMITS;
            lockMessage.message = getTimeLockMessage(context, category);
        }
        else if (app != null && !app.canRunInTime(isWeekend)){
            lockMessage.lockType = LockType.TIME_LIMITS;
            lockMessage.message = getTimeLockMessage(context, app);
        }
        return lockMessage;
    }

    /**
     * The window's start and end are given in minutes and formatted by Utils.minutesToTimeString
     * for the message.
     */
    private static String getTimeLockMessage(Context context, LimitedTimeContent limitedTimeContent) {
        boolean isWeekend = getDeviceState(context).isWeekend();
        return context.getString(R.string.app_timeperiod_text, Utils.minutesToTimeString(limitedTimeContent.getTimeFrom(isWeekend)), Utils.minutesToTimeString(limitedTimeContent.getTimeTo(isWeekend)));
    }

    /**
     * The device limit is in minutes and todaysActivity is in seconds, hence the factor of 60; a
     * limit of 24 * 60 minutes means unlimited and skips the check. For example, a 120-minute
     * limit is 7200 s, so a total of 7140 to 7199 s triggers the one-time warning and 7200 s or
     * more gives ALLOWED_TIME.
     */
    private static LockMessage isDeviceLimitsOff(Context context, App app) {
        LockMessage lockMessage = new LockMessage(LockType.NONE, "");
        DeviceState deviceState = getDeviceState(context);
        boolean isWeekend = deviceState.isWeekend();
        if (deviceState.getDuration(isWeekend) != 24 * 60) {
            int duration = 0;
            // Only categories dated today count. For the current category, the static in-memory
            // object is used instead of the map entry, because the map's copy can lag by up to a
            // minute of counting.
            for (CategoryBlock c : categories.values()) {
                if (c.day.equals(Util.truncToDay(new Date()))) {
                    if (category != null && category.id.equals(c.id)) {
                        duration += category.todaysActivity;
                    } else {
                        duration += c.todaysActivity;
                    }
                }
            }
            if (duration >= deviceState.getDuration(isWeekend) * 60) {
                lockMessage.lockType = LockType.ALLOWED_TIME;
                lockMessage.message = deviceState.getUdBlockText(context);
            } else if (duration >= (deviceState.getDuration(isWeekend) - 1) * 60
                && !app.isNotifyShown) {
                // Setting the flag shows the warning once per visit; the service clears it when
                // switching away from this app.
                app.isNotifyShown = true;
                // run() is called directly rather than start(), so the message is posted from the
                // calling thread and the handler shows the toast on its own looper.
                new PreCloseToastRunner(context).run();
            }
        }
        return lockMessage;
    }

    /**
     * A null category or app gives UNAVAILABLE. For example, a 30-minute category limit blocks at
     * 1800 s and warns once from 1740 s.
     */
    private static LockMessage isCategoryLimitsOff(Context context, App app, CategoryBlock category) {
        LockMessage lockMessage = new LockMessage(LockType.NONE, "");
        if (category == null || app == null) {
            lockMessage.lockType = LockType.UNAVAILABLE;
            lockMessage.message = getDefaultUnavailableMessage(context);
        } else if (category != null) {
            boolean isWeekend = getDeviceState(context).isWeekend();
            // A category dated an earlier day is rolled to a new day and passes this tick without
            // being compared against its limit.
            if (!category.day.equals(Util.truncToDay(new Date()))) {
                category.addNewDay();
            } else if (category.todaysActivity >= category.getDuration(isWeekend) * 60) {
                lockMessage.lockType = LockType.ALLOWED_TIME;
                lockMessage.message = category.getUdBlockText(context);
            } else if (category.todaysActivity >= (category.getDuration(isWeekend) - 1) * 60
                && !app.isNotifyShown) {
                app.isNotifyShown = true;
                new PreCloseToastRunner(context).run();
            }
        }
        return lockMessage;
    }

    /**
     * A missing or stale stat is replaced inside the array, and that tick passes. The warning
     * needs fromService, so callers outside the service never show it from here.
     */
    private static LockMessage isAppLimitsOff(Context context, App app, AppStat[] appStat, boolean fromService) {
        LockMessage lockMessage = new LockMessage(LockType.NONE, "");
        if (app == null) {
            lockMessage.lockType = LockType.UNAVAILABLE;
            lockMessage.message = getDefaultUnavailableMessage(context);
        } else {
            boolean isWeekend = getDeviceState(context).isWeekend();
            // Same arithmetic as the category check: a 10-minute app limit blocks at 600 s and
            // warns from 540 s.
            if (appStat[0] == null || !appStat[0].day.equals(Util.truncToDay(new Date()))) {
                appStat[0] = new AppStat(app.id);
            } else if (appStat[0].duration >= app.getDuration(isWeekend) * 60) {
                lockMessage.lockType = LockType.ALLOWED_TIME;
                lockMessage.message = app.getUdBlockText(context);
            } else if (appStat[0].duration >= (app.getDuration(isWeekend) - 1) * 60
                && !app.isNotifyShown && fromService) {
                app.isNotifyShown = true;
                new PreCloseToastRunner(context).run();
            }
        }
        return lockMessage;
    }


    private static boolean isPermitCalls(Context context) {
        return getDeviceState(context).permitCalls;
    }

    /**
     * Every check asks DeviceState.getInstance afresh rather than keeping a reference.
     */
    private static DeviceState getDeviceState(Context context) {
        return DeviceState.getInstance(context);
    }

    /**
     * The observers are constructed in onCreate with a Handler, so onChange runs on the main
     * thread while the polling thread keeps reading the fields they replace.
     */
    private class AppStatChangesObserver extends ContentObserver {
        public AppStatChangesObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // Any change reloads the whole map from the provider. The poll thread reads the field
            // meanwhile, so it is replaced at once and never left null.
            appStatistics = AppStat.getTodays(CheckPermission.this);
        }
    }

    private class AppChangesObserver extends ContentObserver {
        public AppChangesObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // Each app-table change also re-queries the wallpaper handlers.
            apps = App.getPackages(CheckPermission.this);
            setWallpaperActivities();
        }
    }

    private class CategoryBlockChangesObserver extends ContentObserver {
        public CategoryBlockChangesObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            // The static category keeps pointing to the object from the old map until the next app
            // switch, so counting continues on it.
            categories = CategoryBlock.getAll(CheckPermission.this);
        }
    }

    public static void startService(Context context) {
        if (!isRunning) {
            context.startService(new Intent(context, CheckPermission_.class));
        }
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, CheckPermission_.class);
        context.stopService(intent);
    }

    /**
     * A phone app counts as allowed only while the device state permits calls.
     */
    private boolean checkIsPhone(Context context, App app) {
        return app != null && app.isPhone && isPermitCalls(context);
    }

    /**
     * Also true whenever either MainActivity's static isLaunch flag is set, whatever the
     * foreground name.
     */
    private boolean isKidsLauncher(String appName) {
        return (this.getPackageName().equals(appName)
            || MainActivity.isLaunch
            || com.dalbevel.kidslauncher.dexprotected.pincode.MainActivity.isLaunch);
    }

    /**
     * The checks form one else-if chain. While wallpapers are permitted, the app-details branch is
     * never reached. That branch permits the system app-details screen only while this launcher is
     * not the default.
     */
    private boolean isPermitActivity(String appName) throws PackageManager.NameNotFoundException {
        boolean isPermitActivity = false;
        String APP_INFO_ACTIVITY = "com.android.settings.applications.InstalledAppDetails";
        if (mWhiteListActivities.contains(appName)) {
            isPermitActivity = true;
        }
        else if (mPhonePackageNames.contains(appName) && isPermitCalls(this)) {
            isPermitActivity = true;
        }
        else if (getDeviceState(this).isPermitWallpapers) {
            if (mWallpaperActivities.contains(appName) || wallpaperActivities.contains(appName))
                isPermitActivity = true;
        }
        // When user turn off our kids launcher
        else if (APP_INFO_ACTIVITY.equals(appName) && !SetDefaultUtil.isOurLauncherDefault(this)) {
            isPermitActivity = true;
        }
        return isPermitActivity;
    }

    private String cleanAppName(String s) {
        return s.split(":")[0];
    }

    /**
     * A null map, or a name not in it, gives a null app.
     */
    private App getCheckedApp(String appName) {
        return apps == null ?
            null : apps.get(appName);
    }

    private void backToKidsLauncher() {
        backToKidsLauncher(null);
    }

    /**
     * NEW_TASK is required to start an activity from a Service context, and CLEAR_TOP brings back
     * an existing instance of the main activity. A null message starts it with no extras.
     */
    private void backToKidsLauncher(LockMessage lockMessage) {
        if(isRunning) {
            Intent getBack = new Intent(this, MainActivity_.class);
            if (lockMessage != null) {
                getBack.putExtra(MainActivity_.EXTRA_MESSAGE, lockMessage.message);
                getBack.putExtra(MainActivity_.EXTRA_LOCK_TYPE, lockMessage.lockType);
            }
            getBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(getBack);
        }
    }

    @UiThread
    protected void showBlockDialog(LockMessage lockMessage) {
        if (isRunning && sBlockDialog == null) {
            sBlockDialog = LayoutInflater.from(this).inflate(R.layout.block_dialog,null);
            if (sBlockDialog != null) {
                sBlockDialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sBlockDialog != null) {
                            backToKidsLauncher();
                        }
                    }
                });
                // A full-screen window over other apps that is not focusable, so it takes no key
                // input.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (sBlockDialog != null) {
                    TextView messageView = (TextView) sBlockDialog.findViewById(R.id.message);
                    messageView.setText(lockMessage.message);
                    if (sBlockDialog != null) {
                        TextView titleView = (TextView) sBlockDialog.findViewById(R.id.title);
                        // A time-out gets its own title; every other lock type shares the blocked
                        // title.
                        switch (lockMessage.lockType) {
                            case ALLOWED_TIME : {
                                titleView.setText(getResources().getString(R.string.app_timeout_header));
                                break;
                            }
                            default : {
                                titleView.setText(getResources().getString(R.string.app_blocked_header));
                            }
                        }
                        if (sBlockDialog != null) {
                            wm.addView(sBlockDialog, params);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so the same overlay can be removed from any context. A removal failure is only
     * printed, and the field is still cleared so a later show can add a new view.
     */
    public static void hideBlockDialog(Context context) {
        if (sBlockDialog != null) {
            try {
                ((WindowManager)context.getSystemService(WINDOW_SERVICE)).removeView(sBlockDialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sBlockDialog = null;
        }
    }

    /**
     * Shows the minutes left until the nearest of the app, category and device limits.
     */
    private void showAppTimeTillBlockToast(App app, AppStat appStat, CategoryBlock category) {
        DeviceState deviceState = getDeviceState(this);
        List<CategoryBlock> categoryBlockList = new ArrayList<CategoryBlock>(categories.values());
        boolean isWeekend = deviceState.isWeekend();
        // Stored durations are seconds, so integer division gives whole minutes; 125 s counts as 2
        // minutes.
        int appTodaysActivityInMinutes = appStat != null ? (int) (appStat.duration / 60) : 0;
        long appMinutesTillBlock = app.getTimeInMinutesTillBlock(isWeekend, appTodaysActivityInMinutes);
        int categoryTodaysActivityInMinutes = category != null ? category.todaysActivity / 60 : 0;
        // Long.MAX_VALUE stands for no category limit, so the minimum ignores it.
        long categoryMinutesTillBlock = category == null ?
            Long.MAX_VALUE : category.getTimeInMinutesTillBlock(isWeekend, categoryTodaysActivityInMinutes);
        long deviceMinutesTillBlock = deviceState.getTimeInMinutesTillBlock(categoryBlockList);
        // For example, app 20, category 45 and device 30 minutes give 20. A device value smaller
        // than or equal to the running minimum replaces it.
        long minutesTillBlock = appMinutesTillBlock < categoryMinutesTillBlock ? appMinutesTillBlock : categoryMinutesTillBlock;
        if (minutesTillBlock >= deviceMinutesTillBlock) {
            minutesTillBlock = deviceMinutesTillBlock;
        }
        // No toast appears when no limit applies; otherwise the value is cast to int for
        // formatting.
        if (minutesTillBlock < Long.MAX_VALUE) {
            String message = getString(R.string.appTimeMessage, Utils.minutesToTimeString((int) minutesTillBlock));
            new ToastRunner(message).run();
        }
    }

    /**
     * It extends Thread, but its caller calls run() directly, so no thread is started.
     */
    private static class PreCloseToastRunner extends Thread {
        private Context context;

        public PreCloseToastRunner(Context context) {
            this.context = context;
        }
        @Override
        public void run() {
            Message message = Message.obtain();
            message.obj = context;
            // The Context goes in msg.obj because the static handler holds no reference to the
            // service.
            preCloseHandler.sendMessage(message);
        }
    }

    /**
     * Created when the service object is constructed, so it is bound to that thread's looper. It
     * dispatches on the type of msg.obj: a LockMessage goes to Utils.showBlockOrTimeOutToast, and
     * a String becomes a short toast.
     */
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof LockMessage) {
                LockMessage lockMessage = (LockMessage) msg.obj;
                Utils.showBlockOrTimeOutToast(getApplicationContext(), lockMessage);
            }
            else if (msg.obj instanceof String)
                Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Like PreCloseToastRunner, it is run by a direct run() call on the caller's thread.
     */
    private class ToastRunner extends Thread {
        private String text;
        private LockMessage lockMessage;

        public ToastRunner(String text) {
            this.text = text;
        }
        @Override
        public void run() {
            Message message = Message.obtain();
            if (lockMessage != null) message.obj = lockMessage;
            // Assigned last, so the text wins when both fields are set.
            if (text != null) message.obj = text;
            toastHandler.sendMessage(message);
        }
    }

    /**
     * Only API 21 exactly is probed; every other version keeps the default true and uses
     * UsageStatsManager from Lollipop on.
     */
    public static void checkActionUsageAccessSettings(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            isExistActionUsageAccessSettings =
                Utils.isCallable(context, android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        }
    }


    /**
     * A per-launch text log of blocked names and lock types in the app-specific external files
     * directory.
     */
    public static class Logger {
        private static File mLogFile;

        /**
         * When external storage is unavailable (a null directory) or the file can't be created,
         * mLogFile stays null and df writes nothing.
         */
        public static void init(Context context) {
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir != null) {
                filesDir.mkdirs();
                File logFile = new File(filesDir, "lockApps.log");
                // An old log is deleted so each init starts empty.
                if (logFile.exists()) {
                    logFile.delete();
                }
                try {
                    if (logFile.createNewFile()) {
                        mLogFile = logFile;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public static void df(String text) {
            if (mLogFile != null) {
                try {
                    // A formatter is built per call, so no SimpleDateFormat instance is shared
                    // between threads.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                    String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));

                    // Opened in append mode for each line, and closed also when a write fails. Each
                    // line is the timestamp, a tab and the text.
                    BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true));
                    try {
                        buf.append(currentDateandTime);
                        buf.append("\t");
                        buf.append(text);
                        buf.newLine();
                    } finally {
                        buf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Null until init has created the file, or when it failed to.
         */
        public static File getLogFile() {
            return mLogFile;
        }
    }

}
