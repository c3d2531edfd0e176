/*
 * Tracks location for the service with the fused location client and runs a tracking timeout
 * alarm. onStartCommand acts on boolean extras for restart, the start, stop and ready states of
 * the tracking timer, and a one-second GPS timer. With none of these, it picks the interval and
 * distance from the tracking mode and from whether an alarm is active, then requests updates.
 * Updates are registered only once init has connected the client and a request exists. Accepted
 * fixes go to AppService as service 1 events, with lastLocation and NavigationState.lastStatus as
 * shared static state.
 */
package com.syvoria.personaltracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.syvoria.trigger.AppService;

import app.data.TrackingMode;

public class TrackingService extends TrackerServiceBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient googleApiClient;
    private Handler handler = new Handler();
    private Runnable timeoutRunnable;
    private LocationRequest locationRequest;
    /**
     * Filters for onLocationChanged, set by onStartCommand; both stay 0 until a tracking mode sets
     * them.
     */
    private int minTimeMs;
    private int minDistanceM;

    LocalBroadcastManager helper;

    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    private PendingIntent timerIntent;
    /**
     * Last accepted fix; static, so it outlives instances and is readable from other classes.
     */
    public static Location lastLocation;

    /**
     * Set when the timeout notification is shown and cleared by tracking_timer_stop.
     */
    static boolean timeoutShown;
    /**
     * Set by a restart command; stopTracking clears it and asks AppService to start service 3
     * again.
     */
    static boolean restartPending;
    private NavigationState.Settings2 settings;

    /**
     * Runs one second after get_gps_timer_start and sends the pending lastStatus even without a
     * new fix. It resets the status to -1, and onLocationChanged does the same, so whichever runs
     * first sends the status only once.
     */
    private Runnable gpsTimerRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(gpsTimerRunnable);
            AppService.newServiceIntent(service).selectService(1).withEvent(NavigationState.lastStatus).start();
            if (NavigationState.lastStatus > 0)
                MainActivity.saveEvent(service, NavigationState.lastStatus);
            NavigationState.lastStatus = -1;
        }
    };

    private String channelId = "pt_channel_tracking_timeout";

    public TrackingService() {
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                showTimeoutNotification();
            }
        };
    }

    /**
     * Cancels the alarm that may have fired, sends a local broadcast so an open screen can show a
     * dialog, and posts notification 3, which stopTracking and tracking_timer_stop cancel.
     */
    private void showTimeoutNotification() {
        if (timerIntent != null)
            alarmManager.cancel(timerIntent);
        timeoutShown = true;

        // Broadcast the event so that a dialog can be displayed
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvoria.intent.action.COMM_TRACKING_TIMEOUT_DIALOG");
        helper.sendBroadcast(broadcastIntent);

        // Issue the notification
        Intent notifIntent = new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT updates any existing pending intent with request code 0 instead of
        // creating a second one.
        PendingIntent intent = PendingIntent.getActivity(service, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId)
                .setContentIntent(intent);
        builder.setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentText(service.getString(R.string.tit_tracking_timeout));
        builder.setAutoCancel(false);
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        builder.setLights(Color.CYAN, 1000, 1000);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notif = builder.build();
        notificationManager.notify(3, notif);
    }

    // Connection to the location client was suspended: connect again
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects; onConnected then requests updates again.
        googleApiClient.connect();
    }

    // Connected to the location client
    @Override
    public void onConnected(Bundle bundle) {
        requestLocationUpdates();
    }

    // Connection to the location client failed
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(service)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Uses minTimeMs as both the interval and the fastest interval, so it must run after
     * onStartCommand has set minTimeMs.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(minTimeMs);
        locationRequest.setFastestInterval(minTimeMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void init() {
        alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later show the notification only through a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = service.getString(R.string.not_tracking);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            // Register the channel with the system
            notificationManager.createNotificationChannel(mChannel);
        }

        settings = new NavigationState.Settings2(service);
        buildGoogleApiClient();
        // Only starts connecting. Location updates are requested in onConnected() once the client is
        // connected.
        googleApiClient.connect();
        helper = LocalBroadcastManager.getInstance(service);

        // If an alarm is already active, the tracking timer starts at once.
        if (MainActivity.isTrackingInAlarm(service))
            AppService.newServiceIntent(service).selectService(3).trackingTimerStart().start();
    }

    public void stopTracking() {
        removeLocationUpdates();
        notificationManager.cancel(3);
        if (timerIntent != null)
            alarmManager.cancel(timerIntent);
        handler.removeCallbacks(timeoutRunnable);
        // Consuming the flag here lets a restart command stop tracking and then start service 3
        // again.
        if (restartPending) {
            restartPending = false;
            AppService.newServiceIntent(service).selectService(3).start();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return Service.START_STICKY;

        if (intent.getBooleanExtra("restart", false)) {
            restartPending = true;
            stopTracking();
            return Service.START_STICKY;
        }

        // 15 × 60 × 1000 = 900000 ms. On M and later an exact alarm fires even while the device is
        // idle, KitKat to L uses an exact alarm, and older versions use a handler post, which only
        // fires while the process is alive.
        if (intent.getBooleanExtra("tracking_timer_start", false)) {
            // Start timer for 15 minutes
            Intent intent2 = new Intent(service, AppService.class);
            intent2.putExtra("select_service", 3);
            intent2.putExtra("tracking_timer_ready", true);
            intent2.setAction("tracking_timer_ready");
            timerIntent = PendingIntent.getService(service, 0, intent2, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15*60*1000L, timerIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+15*60*1000L, timerIntent);
                else
                    handler.postDelayed(timeoutRunnable, 15*60*1000);
            }
            return Service.START_STICKY;
        }

        // Resets the timeout state and cancels all three timeout sources: notification, alarm and
        // handler post.
        if (intent.getBooleanExtra("tracking_timer_stop", false)) {
            timeoutShown = false;
            notificationManager.cancel(3);
            if (timerIntent != null)
                alarmManager.cancel(timerIntent);
            handler.removeCallbacks(timeoutRunnable);
            return Service.START_STICKY;
        }

        if (intent.getBooleanExtra("tracking_timer_ready", false)) {
            showTimeoutNotification();
            return Service.START_STICKY;
        }

        if (intent.getBooleanExtra("get_gps_timer_start", false)) {
            handler.postDelayed(gpsTimerRunnable, 1*1000);
            return Service.START_STICKY;
        }

        if (intent.getBooleanExtra("get_gps_timer_stop", false)) {
            handler.removeCallbacks(gpsTimerRunnable);
            return Service.START_STICKY;
        }

        TrackingMode trackingMode = settings.getTrackingMode();

        // During an alarm, TR_ONLY_ALARM and TR_STANDBY track at the alarmed interval; otherwise
        // only TR_STANDBY tracks, at the normal update interval. For example, an alarmed time of 5
        // gives minTimeMs 5000. The other listed modes stop tracking.
        if (MainActivity.isTrackingInAlarm(service)) {
            switch (trackingMode) {
                case TR_NEVER:
                case TR_DEF_POSITION:
                    stopTracking();
                    return Service.START_STICKY;
                case TR_ONLY_ALARM:
                case TR_STANDBY:
                    minDistanceM = 10;
                    minTimeMs = 1000*settings.getTrackingTimeAlarmed();
            }
        } else {
            switch (trackingMode) {
                case TR_NEVER:
                case TR_ONLY_ALARM:
                case TR_DEF_POSITION:
                    stopTracking();
                    return Service.START_STICKY;
                case TR_STANDBY:
                    minDistanceM = 10;
                    minTimeMs = 1000*settings.getUpdateInterval();
                    break;
            }
        }
        // Rebuilds the request with the new interval; if the client is not connected yet,
        // onConnected registers it later.
        createLocationRequest();
        requestLocationUpdates();

        return Service.START_STICKY;
    }

    protected void requestLocationUpdates() {
        // Skipped unless the client is connected, a request exists and fine location is granted.
        // onConnected() calls this again after connecting.
        if (googleApiClient != null
                && googleApiClient.isConnected()
                && locationRequest != null
                && ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onLocationChanged(Location curLocation) {
        // Decide whether this location should be used or discarded. Both a big enough
        // distance from the previous location and a big enough time difference are needed
        float travelDistance = 0;
        double travelTime = 0;
        // Times are elapsed-realtime nanoseconds converted to ms. With minDistanceM 10 and
        // minTimeMs 5000, a fix 12 m and 6 s after the last one is accepted, while 12 m after 3 s
        // is dropped. The first fix passes through values set just above both limits.
        if (lastLocation != null) {
            travelDistance = lastLocation.distanceTo(curLocation);
            travelTime = curLocation.getElapsedRealtimeNanos() / 1000000L - lastLocation.getElapsedRealtimeNanos() / 1000000L;
        } else {
            travelDistance = minDistanceM + 1;
            travelTime = minTimeMs + 1;
        }
        if (travelDistance > (float) minDistanceM && travelTime > minTimeMs) {
            lastLocation = curLocation;

            // Update location
            AppService.newServiceIntent(service).selectService(1).newLocation().start();

            // A pending status takes precedence over a plain position and cancels the GPS timer;
            // otherwise POSITION is saved and is sent only during an alarm.
            if (NavigationState.lastStatus > 0) {
                MainActivity.saveEvent(service, NavigationState.lastStatus);
                AppService.newServiceIntent(service).selectService(1).withEvent(NavigationState.lastStatus).start();
                handler.removeCallbacks(gpsTimerRunnable);
                NavigationState.lastStatus = -1;
            } else {
                MainActivity.saveEvent(service, EventType.POSITION.getCode());
                if (MainActivity.isTrackingInAlarm(service))
                    AppService.newServiceIntent(service).selectService(1).withEvent(EventType.POSITION.getCode()).start();
            }
        }
    }

    /**
     * Updates can only be removed while the client is connected.
     */
    protected void removeLocationUpdates() {
        if (googleApiClient != null
                && googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }
}
