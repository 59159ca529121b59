/*
 * Empty device-admin receiver; every callback keeps DeviceAdminReceiver's default behaviour.
 */
package com.dalbevel.kidslauncher.dexprotected.receiver;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdmin extends DeviceAdminReceiver {

}
