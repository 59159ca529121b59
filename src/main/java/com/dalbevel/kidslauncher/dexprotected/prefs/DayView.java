/*
 * Declares a preference file with a single long, day, which reads as 0 until it is written.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface DayView {
    @DefaultLong(0)
    long day();
}
