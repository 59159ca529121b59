/*
 * Declares a preference file holding one int, version, which reads 0 until it is written.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface UpdatePref {
    @DefaultInt(0)
    int version();
}
