package com.dalbevel.kidslauncher.dexprotected.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the one SyncAdapter of the process.
 */
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
