// Stand-in for Google Play services location, for running under Robolectric: the real library needs
// the Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
