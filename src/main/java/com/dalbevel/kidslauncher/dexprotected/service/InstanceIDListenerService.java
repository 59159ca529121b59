/*
 * When the instance ID token is refreshed, removes the stored push token from Settings_ and
 * registers for push again with this service as context.
 */
package com.dalbevel.kidslauncher.dexprotected.service;

import com.dalbevel.kidslauncher.dexprotected.shared_pref.Settings_;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        final Settings_ settings = new Settings_(this);
        settings.pushToken().remove();
        Utils.registerPush(this);
    }
}
