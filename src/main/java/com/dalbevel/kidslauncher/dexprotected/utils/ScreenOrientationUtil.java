/*
 * Decides whether the device counts as a tablet from its screen size class. It uses that answer to
 * lock phones to portrait and to give tablets a density one bucket above the real one. The answer
 * is cached in a static field on the first call, so later calls ignore the context passed in.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenOrientationUtil {

    /**
     * Null until the first isTablet call; after that it holds the answer for the life of the
     * process.
     */
    private static Boolean mIsTablet = null;

    public static void portraitIfPhone(Activity activity) {
        if(!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // SCREEN_ORIENTATION_USER lets tablets follow the user's rotation preference.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public static boolean isTablet(Context context) {
        if(mIsTablet != null) {
            return mIsTablet;
        } else {
            // Masking keeps only the size bits of screenLayout; for example SIZE_NORMAL, a usual
            // phone, gives false.
            switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    mIsTablet = false;
                    return false;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // default also counts an undefined size class as a tablet.
                default:
                    mIsTablet = true;
                    return true;
            }
        }
    }

    /**
     * Phones get their own density, and tablets get one bucket higher: 160 dpi gives 240, 240
     * gives 320 and 320 gives 480, while any other value comes back unchanged.
     */
    public static int getTargetDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        if(!isTablet(context)) {
            return dm.densityDpi;
        }
        else {
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    return DisplayMetrics.DENSITY_HIGH;
                case DisplayMetrics.DENSITY_HIGH:
                    return DisplayMetrics.DENSITY_XHIGH;
                case DisplayMetrics.DENSITY_XHIGH:
                    return DisplayMetrics.DENSITY_XXHIGH;
                default:
                    return dm.densityDpi;
            }
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
