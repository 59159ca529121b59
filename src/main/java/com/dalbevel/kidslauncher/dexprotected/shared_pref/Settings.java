package com.dalbevel.kidslauncher.dexprotected.shared_pref;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Interface to use generated shared preferences recorder with standard preferences methods.
 * Easy way to use preferences without boilerplate code.
 *
 * Consists of settings
 * <ul>
 *     <li>deviceUUID - unique identifier of the device</li>
 *     <li>pushToken - push token</li>
 * </ul>
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface Settings {
    /**
     * Empty string is what both getters return when the key has never been written, so callers
     * must treat empty as unset.
     */
    @DefaultString("")
    String deviceUUID();

    @DefaultString("")
    String pushToken();
}
