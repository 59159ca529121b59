/*
 * On any broadcast it receives, requests a data sync through SyncAdapter and then a refresh
 * through SyncUtils, both with the receiving context.
 */
package com.dalbevel.kidslauncher.dexprotected.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbevel.kidslauncher.dexprotected.sync.SyncAdapter;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncUtils;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncAdapter.requestDataSync(context);
        SyncUtils.TriggerRefresh(context);
    }
}
