// Stand-in for Google Play services, for running under Robolectric: the real library needs the
// Google Play services app on the device, which Robolectric has not. Only what this app calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the services. The services here run in the app's own process (see
 * FusedLocationProviderApi), so connecting always succeeds; as with the real client, it completes
 * later on the main thread, where onConnected is called.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** Connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The services here need no setting up, so the client serves any of them. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            // Builds even when addApi was never called, whereas the real Builder throws
            // IllegalArgumentException when no API has been added.
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private final Runnable completeConnect = new Runnable() {
        @Override
        public void run() {
            connected = true;
            for (ConnectionCallbacks callback : new ArrayList<>(callbacks))
                callback.onConnected(null);
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public void connect() {
        if (connected)
            return;
        handler.removeCallbacks(completeConnect);
        handler.post(completeConnect);
    }

    /** Also drops a connection still under way, whose onConnected then never comes. */
    public void disconnect() {
        handler.removeCallbacks(completeConnect);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context the services act in (the location services use its LocationManager). */
    public Context getContext() {
        return context;
    }
}
