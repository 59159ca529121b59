// Stand-in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService (Play services cannot be had here).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the host when the instance's tokens must be fetched again: each start calls
 * onTokenRefresh, then the service stops.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
