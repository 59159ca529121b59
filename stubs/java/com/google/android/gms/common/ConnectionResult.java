// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services cannot be had here).
package com.google.android.gms.common;

/**
 * The outcome of reaching Google Play services: SUCCESS or an error code.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
