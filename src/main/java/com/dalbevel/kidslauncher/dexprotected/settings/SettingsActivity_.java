package com.dalbevel.kidslauncher.dexprotected.settings;

import android.os.Bundle;

import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.utils.LauncherNotificationManager_;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil_;

public final class SettingsActivity_
    extends SettingsActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are set before super.onCreate, which already sends analytics events.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        analyticsUtil = AnalyticsUtil_.getInstance_(this);
        launcherNotificationManager = LauncherNotificationManager_.getInstance_(this);
        kidsInfo = new KidsInfo_(this);
        trialPref = new TrialPref_(this);
    }

}
