package com.dalbevel.kidslauncher.dexprotected.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalbevel.kidslauncher.dexprotected.MainActivity;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the home screen component (MainActivity_, the HOME activity) on and off, tells whether it
 * is the default home, and leaves kids mode. The "isLauncherActive" flag in the default
 * preferences follows the component's state; BootReceiver reads it.
 */
public class SetDefaultUtil {

    private static final String KEY_LAUNCHER_ACTIVE = "isLauncherActive";

    public static void enableLauncher(Context context, boolean enable) {
        ComponentName home = new ComponentName(context, MainActivity_.class);
        context.getPackageManager().setComponentEnabledSetting(home,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_LAUNCHER_ACTIVE, enable).apply();
    }

    /**
     * When another home (or none) is the default, opens the home picker so the user can choose
     * this one.
     */
    public static void checkLauncher(Activity activity) {
        if (!isOurLauncherDefault(activity)) {
            activity.startActivity(getHomeIntent());
        }
    }

    /**
     * True when this package holds the preferred activity for the HOME intent. Both lists are
     * filled by the PackageManager, one filter per activity, so each activity's filter tells
     * whether that preference is for HOME.
     */
    public static boolean isOurLauncherDefault(Context context) {
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        context.getPackageManager().getPreferredActivities(filters, activities, context.getPackageName());
        for (int i = 0; i < activities.size(); i++) {
            if (filters.get(i).hasAction(Intent.ACTION_MAIN) && filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves kids mode: closes the home screen, turns the launcher component off, stops the app
     * checks and the notification, and hands over to another home.
     */
    public static void closeLauncher(Activity activity) {
        Context context = activity.getApplicationContext();
        // Sent while the component is still enabled, so the running home screen finishes itself.
        Intent kill = new Intent(context, MainActivity_.class);
        kill.putExtra(MainActivity.KILL_MAIN_ACTIVITY, true);
        kill.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(kill);

        enableLauncher(context, false);
        CheckPermission.stopService(context);
        LauncherNotificationManager.hideNotification(context);

        activity.startActivity(getHomeIntent());
        activity.finish();
    }

    private static Intent getHomeIntent() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return home;
    }
}
