/*
 * Declares the TrialPref file: three boolean flags, three long times and an order id. Only
 * isTrialAvailable has a declared default, which is true.
 */
package com.dalbevel.kidslauncher.dexprotected.prefs;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface TrialPref {
    @DefaultBoolean(true)
    boolean isTrialAvailable();
    long untilTime();
    long purchaseTime();
    String orderId();
    boolean isOneDayForShareAvailable();

    long oneDayTrialEndTime();
    boolean isOneDayTrialEnabled();
}
