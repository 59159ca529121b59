/*
 * Sets MainActivity's update prefs, notification manager and analytics helper in init_, which
 * onCreate calls before the base onCreate runs.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.os.Bundle;

import com.dalbevel.kidslauncher.dexprotected.prefs.UpdatePref_;
import com.dalbevel.kidslauncher.dexprotected.utils.LauncherNotificationManager_;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil_;

public final class MainActivity_
    extends MainActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, because PortraitIfPhoneActivity.onCreate already uses
        // analyticsUtil and MainActivity.onCreate reads updatePref.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        updatePref = new UpdatePref_(this);
        // These two come from getInstance_ with this activity, while updatePref is a new object
        // for each activity instance.
        launcherNotificationManager = LauncherNotificationManager_.getInstance_(this);
        analyticsUtil = AnalyticsUtil_.getInstance_(this);
    }

}
