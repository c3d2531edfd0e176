// Stand-in for Google Maps, for running under Robolectric: the real library needs the Google Play
// services app on the device, which Robolectric has not. It draws no map: it keeps what it is given.
// Only what this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
