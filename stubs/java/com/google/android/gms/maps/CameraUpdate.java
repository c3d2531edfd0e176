// Stand-in for Google Maps, for running under Robolectric: the real library needs the Google Play
// services app on the device, which Robolectric has not. It draws no map: it keeps what it is given.
// Only what this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a target with a zoom, or bounds to fit with a padding in pixels. */
public final class CameraUpdate {
    /**
     * Public here for tests to read; the real CameraUpdate exposes none of these.
     */
    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
