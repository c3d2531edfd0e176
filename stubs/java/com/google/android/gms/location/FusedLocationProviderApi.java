// Stand-in for Google Play services location, for running under Robolectric: the real library needs
// the Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fused location provider, handed on to Android's LocationManager of the client's context:
 * the newest last known fix of its providers, and updates from GPS and the other enabled
 * providers, forwarded to the app's listener.
 */
public class FusedLocationProviderApi {
    /** The LocationManager listeners (one per provider) that each app listener is fed by. */
    private final Map<LocationListener, List<android.location.LocationListener>> forwards = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * There is no check that the client is connected, whereas the real API throws
     * IllegalStateException for a client that is not yet connected; here the client only supplies
     * its context.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location newest = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime()))
                newest = l;
        }
        return newest;
    }

    /** A new request for the same listener replaces the earlier one. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        List<android.location.LocationListener> list = new ArrayList<>();
        for (String provider : lm.getAllProviders()) {
            // GPS is asked even while off (it delivers once switched on); passive would repeat
            // the fixes of the others.
            if (provider.equals(LocationManager.GPS_PROVIDER)
                    || (!provider.equals(LocationManager.PASSIVE_PROVIDER) && lm.isProviderEnabled(provider))) {
                android.location.LocationListener forward = listener::onLocationChanged;
                // Only the request's interval reaches LocationManager, and the minimum distance is
                // always 0. The request's priority and its other settings are ignored, though the
                // real fused provider uses them to choose its sources.
                lm.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                list.add(forward);
            }
        }
        forwards.put(listener, list);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> list = forwards.remove(listener);
        if (list != null)
            for (android.location.LocationListener forward : list)
                manager(client).removeUpdates(forward);
    }
}
