package com.syvoria.personaltracker;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.data.Section;
import app.data.TrackPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows track points as markers. With "log_event_array" in its arguments it draws those points.
 * Without it, it connects to Google Play services, takes the last known location and asks
 * FetchAddressIntentService for that location's address, which is passed to the host through
 * AddressListener.
 */
public class MapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    private Section section;
    private MapView mapView;
    private GoogleMap map;
    private AddressResultReceiver resultReceiver;
    private AddressListener addressListener;
    private List<Marker> markers = new ArrayList<>();
    private ArrayList<TrackPoint> logEvents;
    protected GoogleApiClient apiClient;
    protected Location lastLocation;
    /**
     * True while an address is wanted but not yet delivered. It is saved in the instance state so
     * a recreated fragment asks again once a location arrives.
     */
    protected boolean addressRequestPending;
    protected String addressResult;

    public interface AddressListener {
        void onAddressResult(String addr);
    }

    private void restoreState(Bundle icicle) {
        if (icicle != null) {
            // The flag is read only when the key is present, so it otherwise stays false.
            if (icicle.keySet().contains("address-request-pending")) {
                addressRequestPending = icicle.getBoolean("address-request-pending");
            }
        }
    }


    public static MapFragment newInstance(Section sectionNumber) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putSerializable("section_number", sectionNumber);
        fragment.e1(args);
        return fragment;
    }

    private void requestLocation() {

        // Does nothing without ACCESS_FINE_LOCATION. The location is added as one point with flags
        // 1 and time 0, and time 0 gives its marker an empty title.
        if (d.f_2.a(k(), permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.d.c(apiClient);
            if (lastLocation != null) {
                TrackPoint ev = new TrackPoint();
                ev.latitude = lastLocation.getLatitude();
                ev.longitude = lastLocation.getLongitude();
                ev.flags = 1;
                ev.time = 0;
                logEvents.add(ev);
                updateMarkers();
                // Without a geocoder no address is requested, and addressRequestPending keeps its
                // value.
                if (!Geocoder.isPresent()) {
                    Toast.makeText(k(), R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
                    return;
                }
                if (addressRequestPending) {
                    startAddressService();
                }
            } else {
                Toast.makeText(k(), R.string.no_location_data_provided, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            ((MainActivity) context).setCurrentPage((Section) p().get("section_number"));
            try {
                // The host must implement AddressListener; any other activity gets a
                // ClassCastException here.
                addressListener = (AddressListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnMapListener");
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.d();
    }

    @Override
    public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (d.f_2.a(k(), permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 8 is the value onRequestPermissionsResult matches.
            requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, 8);
        } else {
            requestLocation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_menu, menu);
        menu.findItem(R.id.action_position_save).setVisible(section == Section.MAP_SAVE_POS);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String errorMessage = I(R.string.err_google_play) + " :" + connectionResult.b();
        Toast.makeText(k(), errorMessage, Toast.LENGTH_LONG).show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_maps, container,
                false);
        f1(true);

        try {
            mapView = (MapView) rootView.findViewById(R.id.mapView);
            mapView.b(savedInstanceState);
            mapView.c();
            MapsInitializer.initialize(k().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(k(), "Cannot initialize Maps", Toast.LENGTH_LONG).show();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Either this callback or requestLocation draws the markers, whichever comes last,
                // because updateMarkers returns early while map is null.
                updateMarkers();
                if (!NetworkUtils.checkConnectivity(r())) {
                    Toast.makeText(r(), R.string.network_not_avail, Toast.LENGTH_LONG).show();
                }
            }
        });

        Bundle bundle = p();
        if (bundle != null) {
            section = (Section) bundle.getSerializable("section_number");
            logEvents = bundle.getParcelableArrayList("log_event_array");
            // Only this no-history path creates resultReceiver and apiClient. With a history both
            // stay null.
            if (logEvents == null) {
                logEvents = new ArrayList<TrackPoint>();
                resultReceiver = new AddressResultReceiver(new Handler());
                addressResult = "";
                restoreState(savedInstanceState);
                buildApiClient();
                apiClient.d();
                // Sets the pending flag, so requestLocation starts the address service once the
                // location is known.
                fetchAddress();
            }
        }

        return rootView;
    }

    @Override
    public void h0() {
        super.h0();
        stopAddressService();
        if (apiClient != null && apiClient.k())
            apiClient.f();
    }

    @Override
    public boolean q0(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_position_save) {
            if (lastLocation != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(r());
                SharedPreferences.Editor editor = prefs.edit();
                // The doubles are stored as raw long bits, so readers must decode them with
                // Double.longBitsToDouble.
                editor.putLong("def_pos_latitude", Double.doubleToLongBits(lastLocation.getLatitude()));
                editor.putLong("def_pos_longitude", Double.doubleToLongBits(lastLocation.getLongitude()));
                editor.commit();
                addressListener.onAddressResult(I(R.string.default_pos_saved));
            } else {
                addressListener.onAddressResult(I(R.string.service_not_available));
            }
        }
        return super.q0(item);
    }

    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(k())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .a(LocationServices.c)
                .d();
    }

    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            if (!N())
                return;

            addressResult = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
            // Result code 0 counts as success. Any other code reports service_not_available, and
            // the pending flag is cleared either way.
            if (resultCode == 0) {
                addressListener.onAddressResult(addressResult);
            } else {
                addressListener.onAddressResult(I(R.string.service_not_available));
            }
            if (apiClient.k()) {
                apiClient.f();
            }
            addressRequestPending = false;
        }
    }

    public void fetchAddress() {
        // When the client is not connected yet, only the flag is set, and requestLocation starts
        // the service later.
        if (apiClient.k()) {
            startAddressService();
        }
        addressRequestPending = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults) {
        switch (requestCode) {
            case 8:
                // Runs whatever the grant result is. requestLocation checks the permission again
                // and does nothing if it was denied.
                requestLocation();
                break;
        }
    }

	/*
     * Adds the available markers to the map and moves the camera to the marker
	 * positions
	 */
    void updateMarkers() {
        if (logEvents == null)
            return;

        if (logEvents.size() == 0)
            return;

        if (map == null)
            return;

        LatLng pos = null;
        // The single-point camera target comes from the first point only when its latitude is
        // above zero.
        if (logEvents.get(0).latitude > 0.0)
            pos = new LatLng(logEvents.get(0).latitude, logEvents.get(0).longitude);

        for (int i = 0; i < logEvents.size(); i++) {
            // Points with a latitude or longitude of exactly 0.0 get no marker.
            if (logEvents.get(i).latitude == 0.0 || logEvents.get(i).longitude == 0.0)
                continue;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            long timeMillis = logEvents.get(i).time * 1000L;
            // Seconds become milliseconds. A time of 0 gives an empty marker title.
            String time = (timeMillis == 0) ? "" : sdf.format(timeMillis);
            LatLng curPos = new LatLng(logEvents.get(i).latitude, logEvents.get(i).longitude);
            Marker marker = map.addMarker(new MarkerOptions().position(curPos).p(time));
            markers.add(marker);
        }
        // A single point is centred at zoom 14. Otherwise the camera fits the bounds of all
        // markers with 60 px padding. markers also keeps the markers added by earlier calls, so
        // the bounds cover those too.
        if(pos != null && logEvents.size() == 1) {
            map.b(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.b, pos.c), 14));
            return;
        }

        if (markers.size() == 0)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers)
            builder.include(marker.a());

        LatLngBounds bounds = builder.a();
        map.b(CameraUpdateFactory.newLatLngBounds(bounds, 60));
    }

    @Override
    public void x0(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("address-request-pending", addressRequestPending);
        super.x0(savedInstanceState);
    }

    protected void startAddressService() {
        Intent intent = new Intent(k(), FetchAddressIntentService.class);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", resultReceiver);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", lastLocation);
        // A SecurityException from startService is only reported with a toast.
        try {
            r().startService(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(k(), "Cannot start Geocode service", Toast.LENGTH_LONG).show();
        }
    }

    protected void stopAddressService() {
        Intent intent = new Intent(k(), FetchAddressIntentService.class);
        r().stopService(intent);
    }
}
