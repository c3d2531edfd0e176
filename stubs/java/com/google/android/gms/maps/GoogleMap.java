// Stand-in for Google Maps, for running under Robolectric: the real library needs the Google Play
// services app on the device, which Robolectric has not. It draws no map: it keeps what it is given.
// Only what this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The map of one MapView: the markers added to it and the last camera move. */
public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Only stores the move; the real map throws for a bounds update before it is laid out.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** What the map shows, for a look at it (the stand-in draws nothing). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
