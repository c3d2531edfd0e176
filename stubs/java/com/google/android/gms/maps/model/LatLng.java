// Stand-in for Google Maps, for running under Robolectric: the real library needs the Google Play
// services app on the device, which Robolectric has not. It draws no map: it keeps what it is given.
// Only what this app calls.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Kept as given; the real LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
