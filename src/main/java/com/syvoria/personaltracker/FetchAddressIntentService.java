/*
 * Runs each request on IntentService's worker thread, one after another. It reads the receiver and
 * the location from the intent, asks Geocoder for a single address, and answers through deliver.
 * Each path ends in one deliver call and returns.
 */
package com.syvoria.personaltracker;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of the location MapFragment sends and hands it back to its receiver:
 * SUCCESS_RESULT with the address lines, or FAILURE_RESULT with the reason, under RESULT_DATA_KEY.
 */
public class FetchAddressIntentService extends IntentService {
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if (location == null) {
            deliver(receiver, FAILURE_RESULT, getString(R.string.no_location_data_provided));
            return;
        }
        List<Address> addresses;
        try {
            // Geocoder throws IOException when its service or the network is unavailable, and
            // IllegalArgumentException for a latitude or longitude out of range; both are reported
            // as service_not_available.
            addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            deliver(receiver, FAILURE_RESULT, getString(R.string.service_not_available));
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            deliver(receiver, FAILURE_RESULT, getString(R.string.address_not_found));
            return;
        }
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        deliver(receiver, SUCCESS_RESULT, text.toString());
    }

    private void deliver(ResultReceiver receiver, int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, message);
        receiver.send(resultCode, bundle);
    }
}
