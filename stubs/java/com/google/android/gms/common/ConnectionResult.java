// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services cannot be had here).
package com.google.android.gms.common;

/**
 * The outcome of reaching Google Play services; the app names only SUCCESS.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
