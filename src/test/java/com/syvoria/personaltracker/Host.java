/*
 * Keeps one AppService per Robolectric application in a static controller and hands its binder to
 * the shadow, so bindService reaches that instance. Tests call deliver after any action that may
 * start the service. deliver idles the main looper, then drains the recorded starts, passing each
 * AppService intent to onStartCommand with a rising start id and idling again so follow-up work
 * runs. fireAlarms sends due alarms and then delivers what they start, and the remaining helpers
 * set permissions and clear static caches that outlive a test.
 */
package com.syvoria.personaltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvoria.trigger.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays the Android host's part under Robolectric, which neither runs started services nor fires
 * alarms: one AppService instance gets the intents the app starts, binders go to the clients that
 * bind it, and due alarms are sent.
 */
public final class Host {
    /**
     * Static, so it survives between tests; service() rebuilds it when the application has
     * changed.
     */
    private static ServiceController<AppService> controller;
    /**
     * Never reset: start ids keep rising across deliveries and across tests.
     */
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one AppService of this application, created and bindable. */
    public static AppService service() {
        // Robolectric gives each test a new Application, so a controller built for an earlier one
        // is replaced.
        if (controller == null || controller.get().getApplication() != app()) {
            controller = Robolectric.buildService(AppService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), AppService.class), controller.get().onBind(null));
        }
        return controller.get();
    }

    /** Delivers the started AppService intents, as Android would, until none is left. */
    public static int deliver() {
        int n = 0;
        idle();
        // Each intent is removed as it is read; intents for other components are dropped without
        // being counted. Idling after each lets work posted by onStartCommand queue further
        // starts, which this same loop then delivers.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; idle()) {
            if (i.getComponent() != null && AppService.class.getName().equals(i.getComponent().getClassName())) {
                service().onStartCommand(i, 0, ++startId);
                n++;
            }
        }
        return n;
    }

    /** Sends every alarm due within the next ms milliseconds, then delivers what it started. */
    public static void fireAlarms(long ms) throws Exception {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager am = shadowOf(manager);
        // The window is measured from wall-clock time; alarms with no PendingIntent operation are
        // skipped.
        long due = System.currentTimeMillis() + ms;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            if (a.getTriggerAtMs() <= due && a.operation != null) {
                // Cancelled first, so the alarm no longer sits in the schedule and a later call
                // can't send it twice.
                manager.cancel(a.operation);
                a.operation.send();
            }
        }
        deliver();
    }

    /** Grants what PermissionActivity asks for, as a user going through its rows would. */
    public static void grantAll() throws Exception {
        Application app = app();
        // Grants exactly the permissions the manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowEnvironment.addExternalDir("storage");
        int uid = app.getApplicationInfo().uid;
        // AppOps modes are kept per uid and package, so the uid must map to this package for the
        // mode below to match.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    /** Forgets the FileProvider roots that an earlier test's files dirs left in its static cache. */
    public static void clearFileProviderCache() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Drops LocalBroadcastManager's static instance, whose receivers earlier tests' activities left. */
    public static void clearLocalBroadcasts() throws Exception {
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance null, the next getInstance builds a fresh manager with no
        // receivers.
        instance.set(null, null);
    }

    public static void idle() {
        // Runs every task due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
