/*
 * Declares the UnlimitedPref file: an isPremium flag that defaults to false and a string orderId.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface UnlimitedPref {
    @DefaultBoolean(false)
    boolean isPremium();
    String orderId();
}
