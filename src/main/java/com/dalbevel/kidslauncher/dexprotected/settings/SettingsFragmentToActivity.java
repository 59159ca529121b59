/*
 * Contract the settings activity offers its fragments. It lets them enable, disable, toggle and
 * query the side menu, swap in a fragment with a tag and optional back-stack entry, and find the
 * active tab. It also provides sync checks per DeviceState, the update dialog, and the shared
 * analytics and premium helpers.
 */
package com.dalbevel.kidslauncher.dexprotected.settings;

import android.support.v4.app.Fragment;

import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.premium.PremiumHelper;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil;

public interface SettingsFragmentToActivity {
    boolean isSyncEnabled(DeviceState deviceState);

    boolean isMenuStatic();

    Fragment getActiveTab();

    void onFragmentChanged(String tagName);

    void enableMenu();

    void disableMenu();

    void toggleMenu();

    int getMenuState();

    AnalyticsUtil getAnalytics();

    void replaceFragment(Fragment screen, boolean addToBackStack, String tag);

    boolean showUpdateDialog();

    PremiumHelper getPremiumHelper();
}
