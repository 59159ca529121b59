// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (Play services cannot be had here).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** Scope of the InstanceID tokens that push messages are sent to. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
