// Stand-in for Google Play services, for running under Robolectric: the real library needs the
// Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.common.api;

/** Names a service a GoogleApiClient is built for (LocationServices.API). */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
