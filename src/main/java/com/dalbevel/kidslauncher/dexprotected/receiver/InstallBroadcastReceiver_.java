/*
 * Subclass that creates the installPrefs field from the receiving context each time a broadcast
 * arrives, then hands the broadcast to the parent handler.
 */
package com.dalbevel.kidslauncher.dexprotected.receiver;

import android.content.Context;
import android.content.Intent;

import com.dalbevel.kidslauncher.dexprotected.prefs.InstallPrefs_;

public final class InstallBroadcastReceiver_
    extends InstallBroadcastReceiver
{

    private void init_(Context context) {
        installPrefs = new InstallPrefs_(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before super.onReceive so installPrefs is already set when the parent handler runs.
        init_(context);
        super.onReceive(context, intent);
    }

}
