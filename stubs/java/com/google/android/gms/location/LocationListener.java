// Stand-in for Google Play services location, for running under Robolectric: the real library needs
// the Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
