/*
 * Reacts to every broadcast it receives by checking a stored flag and, only when it is set,
 * starting the CheckPermission_ service.
 */
package com.dalbevel.kidslauncher.dexprotected.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission_;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received");
        // Reads the app-wide default preferences, so whatever turns the launcher on has to write
        // the flag there for this receiver to see it.
        SharedPreferences  sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean isLauncherActive = sharedPreferences.getBoolean("isLauncherActive",
                false);
        // A missing key counts as false, and the intent's action is never checked.
        if (isLauncherActive) {
            Intent start = new Intent(context, CheckPermission_.class);
            context.startService(start);
        }
    }
}
