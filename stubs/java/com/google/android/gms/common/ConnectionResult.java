// Stand-in for Google Play services, for running under Robolectric: the real library needs the
// Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.common;

/** The outcome of connecting to a service; SUCCESS when it went well. */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
