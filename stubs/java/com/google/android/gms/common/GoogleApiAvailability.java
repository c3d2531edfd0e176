// Stand-in for Google Play services, for running under Robolectric: the real library needs the
// Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Tells whether the services are there: the stand-ins in this package always are. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, without looking; the real library checks that the Google Play services
        // app is installed, enabled and current.
        return ConnectionResult.SUCCESS;
    }

    /** No error here can be mended by the user (there is no services app to update). */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
