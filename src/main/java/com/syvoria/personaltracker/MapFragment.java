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
import android.support.v4.content.ContextCompat;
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
        fragment.setArguments(args);
        return fragment;
    }

    private void requestLocation() {

        // Does nothing without ACCESS_FINE_LOCATION. The location is added as one point with flags
        // 1 and time 0, and time 0 gives its marker an empty title.
        if (ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation != null) {
                TrackPoint ev = new TrackPoint();
                ev.latitude = lastLocation.getLatitude();
                ev.longitude = lastLocation.getLongitude();
                ev.eventCode = 1;
                ev.time = 0;
                logEvents.add(ev);
                updateMarkers();
                // Without a geocoder no address is requested, and addressRequestPending keeps its
                // value.
                if (!Geocoder.isPresent()) {
                    Toast.makeText(getActivity(), R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
                    return;
                }
                if (addressRequestPending) {
                    startAddressService();
                }
            } else {
                Toast.makeText(getActivity(), R.string.no_location_data_provided, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            ((MainActivity) context).setCurrentPage((Section) getArguments().get("section_number"));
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
        apiClient.connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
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
        String errorMessage = getString(R.string.err_google_play) + " :" + connectionResult.getErrorCode();
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_maps, container,
                false);
        setHasOptionsMenu(true);

        try {
            mapView = (MapView) rootView.findViewById(R.id.mapView);
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Cannot initialize Maps", Toast.LENGTH_LONG).show();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Either this callback or requestLocation draws the markers, whichever comes last,
                // because updateMarkers returns early while map is null.
                updateMarkers();
                if (!NetworkUtils.isOnline(requireActivity())) {
                    Toast.makeText(requireActivity(), R.string.network_not_avail, Toast.LENGTH_LONG).show();
                }
            }
        });

        Bundle bundle = getArguments();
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
                apiClient.connect();
                // Sets the pending flag, so requestLocation starts the address service once the
                // location is known.
                fetchAddress();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAddressService();
        if (apiClient != null && apiClient.isConnected())
            apiClient.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_position_save) {
            if (lastLocation != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // The doubles are stored as raw long bits, so readers must decode them with
                // Double.longBitsToDouble.
                editor.putLong("def_pos_latitude", Double.doubleToLongBits(lastLocation.getLatitude()));
                editor.putLong("def_pos_longitude", Double.doubleToLongBits(lastLocation.getLongitude()));
                editor.commit();
                addressListener.onAddressResult(getString(R.string.default_pos_saved));
            } else {
                addressListener.onAddressResult(getString(R.string.service_not_available));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            if (!isAdded())
                return;

            addressResult = resultData.getString(FetchAddressIntentService.RESULT_DATA_KEY);
            // Result code 0 counts as success. Any other code reports service_not_available, and
            // the pending flag is cleared either way.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                addressListener.onAddressResult(addressResult);
            } else {
                addressListener.onAddressResult(getString(R.string.service_not_available));
            }
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
            addressRequestPending = false;
        }
    }

    public void fetchAddress() {
        // When the client is not connected yet, only the flag is set, and requestLocation starts
        // the service later.
        if (apiClient.isConnected()) {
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
        // The single-point camera target comes from the first point only when it has a position,
        // that is a latitude other than zero.
        if (logEvents.get(0).latitude != 0.0)
            pos = new LatLng(logEvents.get(0).latitude, logEvents.get(0).longitude);

        // The markers of an earlier call are taken off, so each point is drawn once.
        map.clear();
        markers.clear();
        for (int i = 0; i < logEvents.size(); i++) {
            // Points with a latitude or longitude of exactly 0.0 get no marker.
            if (logEvents.get(i).latitude == 0.0 || logEvents.get(i).longitude == 0.0)
                continue;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            long timeMillis = logEvents.get(i).time * 1000L;
            // Seconds become milliseconds. A time of 0 gives an empty marker title.
            String time = (timeMillis == 0) ? "" : sdf.format(timeMillis);
            LatLng curPos = new LatLng(logEvents.get(i).latitude, logEvents.get(i).longitude);
            Marker marker = map.addMarker(new MarkerOptions().position(curPos).title(time));
            markers.add(marker);
        }
        // A single point is centred at zoom 14. Otherwise the camera fits the bounds of all
        // markers with 60 px padding.
        if(pos != null && logEvents.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.latitude, pos.longitude), 14));
            return;
        }

        if (markers.size() == 0)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers)
            builder.include(marker.getPosition());

        LatLngBounds bounds = builder.build();
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("address-request-pending", addressRequestPending);
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void startAddressService() {
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        intent.putExtra(FetchAddressIntentService.RECEIVER, resultReceiver);
        intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, lastLocation);
        // A SecurityException from startService is only reported with a toast.
        try {
            requireActivity().startService(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Cannot start Geocode service", Toast.LENGTH_LONG).show();
        }
    }

    protected void stopAddressService() {
        Intent intent = new Intent(getActivity(), FetchAddressIntentService.class);
        requireActivity().stopService(intent);
    }
}
