/*
 * Declares a preference file with two strings, Birthday and Gender.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface KidsInfo {
    String Birthday();
    String Gender();
}
