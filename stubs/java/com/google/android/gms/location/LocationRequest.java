// Stand-in for Google Play services location, for running under Robolectric: the real library needs
// the Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.location;

/** What a caller asks of location updates; FusedLocationProviderApi uses the interval. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Starts at 0, unlike the real class's one hour; negatives are not rejected here.
     */
    private long interval;
    private long fastestInterval;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
