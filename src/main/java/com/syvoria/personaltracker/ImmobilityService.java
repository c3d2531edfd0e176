/*
 * Every accelerometer sample goes through onSensorChanged, which runs up to two independent
 * checks: the immobility timer, and either the flat check or the shake check, chosen by mode. Each
 * check keeps its own state and raises at most once per episode. Immobility raises again only
 * after a movement resets the timer, flat only after the phone has left the flat position, and
 * shake at most once per SHAKE_PAUSE_MS. onStartCommand always begins with stopMonitoring, so a
 * new start never leaves two listeners registered.
 */
package com.syvoria.personaltracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.syvoria.trigger.AppService;

import app.data.MotionMode;

/**
 * Sub-service 6 of AppService: watches the accelerometer. With event_immobility_enable, no
 * movement above the threshold for event_immobility_detect_time seconds raises IMMOBILITY; by
 * event_mandown_mode, the phone lying flat raises MAN_DOWN (MD_ANGLE) and a shake raises SHAKE
 * (MD_SHAKE). Times come from SystemClock.elapsedRealtime when an event arrives.
 */
public class ImmobilityService extends TrackerServiceBase implements SensorEventListener {
    /** The phone must lie flat this long before MAN_DOWN is raised. */
    private static final long FLAT_MS = 3000;
    /** Shakes closer than this to the last one raised count as the same shake. */
    private static final long SHAKE_PAUSE_MS = 5000;

    private SensorManager sensorManager;
    private boolean immobilityEnabled;
    private MotionMode mode = MotionMode.MD_DISABLED;
    // Both thresholds are 0-100: movement is the change between two samples, up to 5 m/s^2;
    // a shake is the acceleration above gravity, up to 20 m/s^2.
    private float moveLimit;
    private float shakeLimit;
    private long detectMs;
    private float[] lastValues;
    private long lastMoveTime;
    private boolean immobilityRaised;
    private long flatSince = -1;
    private boolean flatRaised;
    /**
     * Set one pause in the past so that the very first shake passes the pause check:
     * elapsedRealtime is never negative, and now - (-5000) is at least 5000.
     */
    private long lastShakeTime = -SHAKE_PAUSE_MS;

    /**
     * (Re)reads the settings and registers the listener, so a restart after a new setup applies
     * them.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopMonitoring();
        NavigationState.Settings2 settings = new NavigationState.Settings2(service);
        immobilityEnabled = settings.isImmobilityEnabled();
        mode = settings.getMandownMode();
        // With a threshold of 40, moveLimit is 40 / 20 = 2 m/s^2 and shakeLimit would be 40 / 5 =
        // 8 m/s^2; a detect time of 60 seconds gives 60000 ms.
        moveLimit = settings.getImmobilityThreshold() / 20f;
        shakeLimit = settings.getMandownShakeThreshold() / 5f;
        detectMs = settings.getImmobilityDetectTime() * 1000L;
        if (!immobilityEnabled && mode == MotionMode.MD_DISABLED)
            return Service.START_STICKY;
        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer gets no listener, so none of these events is ever
        // raised.
        if (accelerometer != null) {
            resetImmobilityTimer();
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return Service.START_STICKY;
    }

    /**
     * AppService also calls this when it creates the sub-service, where it only clears the state.
     */
    public void onDestroy() {
        stopMonitoring();
    }

    /** Counts the immobility time again from now, as after a movement. */
    public void resetImmobilityTimer() {
        lastMoveTime = SystemClock.elapsedRealtime();
        immobilityRaised = false;
    }

    public void stopMonitoring() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        sensorManager = null;
        lastValues = null;
        flatSince = -1;
        flatRaised = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.elapsedRealtime();
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float g = (float) Math.sqrt(x * x + y * y + z * z);

        if (immobilityEnabled) {
            // The first sample after registration has nothing to compare with; stopMonitoring
            // cleared lastValues so that a sample from an earlier run is not used.
            if (lastValues != null) {
                float dx = x - lastValues[0], dy = y - lastValues[1], dz = z - lastValues[2];
                // Movement is the length of the change between two samples: from (0, 0, 9.8) to
                // (1, 2, 9.8) it is about 2.24, which resets the timer when moveLimit is 2.
                if (Math.sqrt(dx * dx + dy * dy + dz * dz) > moveLimit)
                    resetImmobilityTimer();
            }
            lastValues = new float[]{x, y, z};
            // immobilityRaised limits the raise to once per still period, until
            // resetImmobilityTimer clears it.
            if (!immobilityRaised && now - lastMoveTime >= detectMs) {
                immobilityRaised = true;
                raise(EventType.IMMOBILITY);
            }
        }

        // A phone lying on its back gives z and g both near 9.8, a ratio near 1, so it counts as
        // flat; held upright, z is near 0.
        if (mode == MotionMode.MD_ANGLE) {
            // Flat: gravity lies along the screen's normal within about 20 degrees.
            if (g > 0 && Math.abs(z) / g > 0.94f) {
                if (flatSince < 0)
                    flatSince = now;
                if (!flatRaised && now - flatSince >= FLAT_MS) {
                    flatRaised = true;
                    raise(EventType.MAN_DOWN);
                }
            } else {
                flatSince = -1;
                flatRaised = false;
            }
        } else if (mode == MotionMode.MD_SHAKE) {
            // g includes gravity, so at rest g - GRAVITY_EARTH is near 0. With shakeLimit 8, a
            // sample must exceed about 17.8 m/s^2 in total.
            if (g - SensorManager.GRAVITY_EARTH > shakeLimit && now - lastShakeTime >= SHAKE_PAUSE_MS) {
                lastShakeTime = now;
                raise(EventType.SHAKE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void raise(EventType ev) {
        AppService.newServiceIntent(service).prepareAlarmExtra(ev).start();
    }
}
