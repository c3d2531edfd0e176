// Stand-in for Google Maps, for running under Robolectric: the real library needs the Google Play
// services app on the device, which Robolectric has not. It draws no map: it keeps what it is given.
// Only what this app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view holding one GoogleMap, handed out later on the main thread as the real one does. */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing is restored: the map's markers and camera are set again by its user. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Nothing runs while the map is paused, so there is nothing to resume. */
    public void onResume() {
    }

    /**
     * Any thread may call this here; the real MapView throws unless called on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
