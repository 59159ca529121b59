/*
 * Declares the InstallPrefs file: six utm_ strings, four ints named Day, Week, Month and Year, and
 * a string ab, none of them with a declared default.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface InstallPrefs {
    String utm_referrer();
    String utm_source();
    String utm_medium();
    String utm_term();
    String utm_content();
    String utm_campaign();
    int Day();
    int Week();
    int Month();
    int Year();
    String ab();
}
