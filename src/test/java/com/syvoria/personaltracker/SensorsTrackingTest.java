/*
 * Drives the tracking, presence-check, immobility, man-down and Bluetooth button features under
 * Robolectric by feeding simulated fixes, accelerometer events, alarms and GATT callbacks into the
 * app, then checking what it sent, logged and scheduled. Service work reaches the app only through
 * deliver(), which drains queued service intents into Host.service() and records outgoing event
 * codes in sent. Time moves only through wait(), which advances the main looper, and
 * Host.fireAlarms. Each test starts from the preferences and static flags that setUp writes.
 * stopLink then shuts the link down so the uploader of one test cannot run into the next.
 */
package com.syvoria.personaltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import app.data.LogDatabase;
import app.data.TrackPoint;

@RunWith(RobolectricTestRunner.class)
public class SensorsTrackingTest {
    /**
     * The same address is stored as bt_button_address and used to look up the remote device in
     * button(), so the GATT opened by the app is found under it.
     */
    private static final String BUTTON = "00:11:22:33:44:55";
    private final android.app.Application app = Host.app();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Event codes of service intents with select_service 1 and a positive event extra, in the
     * order deliver() dispatched them; tests read or clear it to see what went out.
     */
    private final List<Integer> sent = new ArrayList<>();
    private ActivityController<MainActivity> main;

    /**
     * The baseline is written with commit() so it is on disk before any service reads it. Tracking
     * mode "0" and an accepted eula_1 make every test start configured and idle. The static flags
     * of TrackingService, NavigationState and MainActivity are reset so a dialog or timeout left
     * by one test does not change the next.
     */
    @Before
    public void setUp() throws Exception {
        prefs.edit().putString("udid", "1001").putString("rec_centre_ip", "127.0.0.1").putString("rec_centre_udp_port", "1")
                .putString("tracking_mode", "0").putBoolean("eula_1", true).commit();
        Host.grantAll();
        Host.clearLocalBroadcasts();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(sm).addSensor(acc);
        // The media player shadow needs registered info for each data source, so the default
        // ringtone URI is given a 1000 ms clip that presence checks can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        TrackingService.timeoutShown = false;
        TrackingService.lastLocation = null;
        NavigationState.lastStatus = 0;
        NavigationState.stopRequested = NavigationState.pendingRestart = NavigationState.pendingSetup = false;
        MainActivity.bluetoothLostDialog = MainActivity.timeoutDialog = null;
    }

    /**
     * Sends a forced stop-all and delivers it, then polls uploaderRunning every 100 ms for at most
     * 300 rounds (30 s); the assertion fails the test if the uploader is still running after that.
     */
    @After
    public void stopLink() throws Exception {
        AppService.newServiceIntent(app).stopAll(true).start();
        deliver();
        for (int i = 0; i < 300 && NavnetCoreService.uploaderRunning; i++)
            Thread.sleep(100);
        assertFalse(NavnetCoreService.uploaderRunning);
    }

    /**
     * Idles first so pending work can queue its service starts. It then pops each started-service
     * intent and hands it to onStartCommand on the shared service, idling after each one because
     * handling an intent may start more. The event is recorded before dispatch, and the loop ends
     * only when the queue is empty.
     */
    private void deliver() {
        Host.idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; Host.idle()) {
            if (i.getIntExtra("select_service", 0) == 1 && i.getIntExtra("event", 0) > 0)
                sent.add(i.getIntExtra("event", 0));
            Host.service().onStartCommand(i, 0, 1);
        }
    }

    /**
     * Takes settings as key/value pairs; for example start("tracking_mode", "1", "tracking_time",
     * "30") writes two strings. An odd count fails at settings[i + 1]. It commits before
     * Host.service() and deliver() so the service reads the new values.
     */
    private void start(String... settings) {
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < settings.length; i += 2)
            e.putString(settings[i], settings[i + 1]);
        e.commit();
        Host.service();
        deliver();
    }

    /**
     * Keeps the controller in the main field so later tests can pass intents to the same activity
     * through newIntent.
     */
    private MainActivity main() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
        return main.get();
    }

    /**
     * Delivers before the clock moves so queued work is scheduled from the current time, and
     * delivers after so intents started by timers that fired are handled.
     */
    private void wait(int s) {
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        deliver();
    }

    /**
     * Reads the latest attachment, the one numbered attachmentCounter - 1, and returns null if it
     * was never written. The file is inflated and decoded one char per byte. The regex removes
     * everything up to the last :" and the closing "}, so a text such as {"m":"PANIC"} yields
     * PANIC.
     */
    private String help() throws Exception {
        File f = new File(app.getFilesDir(), "allegato." + (NavnetCoreService.attachmentCounter - 1));
        if (!f.exists())
            return null;
        try (InputStream in = new InflaterInputStream(new FileInputStream(f))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).replaceAll(".*:\"|\"}", "");
        }
    }

    /**
     * Every entry the log database holds, from a new LogDatabase on the app context.
     */
    private List<TrackPoint> log() {
        return new LogDatabase(app).queryLogs(0, 0, Long.MAX_VALUE);
    }

    /**
     * Inserting at index 0 reverses queryLogs' order. In trackingDuringAlarm logged() lists code 1
     * first, while log().get(1) is the fix at latitude 45.
     */
    private List<Integer> logged() {
        List<Integer> l = new ArrayList<>();
        for (TrackPoint p : log())
            l.add(0, p.eventCode);
        return l;
    }

    /**
     * Returns the seconds until the first scheduled alarm whose saved intent carries the given
     * boolean extra as true, rounded; for example a trigger 1 800 000 ms ahead gives 1800. Returns
     * -1 when no alarm matches.
     */
    private long due(String extra) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getBooleanExtra(extra, false))
                return Math.round((a.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
        return -1;
    }

    /**
     * Uses the current wall time and elapsed time, so the fix reads as fresh. simulateLocation
     * passes it to the registered listeners, then deliver() handles what they started.
     */
    private void fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(9);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        deliver();
    }

    /**
     * Tracking counts as on while any listener is registered for GPS updates.
     */
    private boolean tracking() {
        return !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    /**
     * Sends one accelerometer reading, stamped with the current elapsed time, to every listener on
     * acc. Gravity on y, as in (0, 9.8, 0), is used as upright and gravity on z as lying flat.
     */
    private void tilt(float x, float y, float z) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        deliver();
    }

    /**
     * String.valueOf turns a null message into the text "null", which makes the assertions fail
     * with a readable value.
     */
    private static String dialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Idles after the click so the button's handler has run before the test continues.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    // Job 16: during an alarm the fixes are logged and sent; the 15-minute timeout's stop ends tracking.
    @Test
    public void trackingDuringAlarm() throws Exception {
        // Prealarm 0 with mode 2. Clicking the tab in MainActivity must start GPS updates.
        start("tracking_mode", "2", "event_arobbery_prealarm", "0");
        main().findViewById(R.id.txtDisplayedTab).performClick();
        deliver();
        assertTrue(tracking());
        // The first fix sends GPS_ON and event 1 with a PANIC attachment. The second fix, 6 s
        // later and 0.001 degrees north, sends event 4. Both are logged.
        fix(45);
        wait(6);
        fix(45.001);
        assertEquals(Arrays.asList(EventType.GPS_ON.getCode(), 1, 4), sent);
        assertEquals("PANIC", help());
        assertEquals(Arrays.asList(1, 4), logged());
        assertEquals(45, log().get(1).latitude, 0);
        // Firing the alarms due within 15 minutes brings up the timeout dialog. Its positive
        // button must end alarm tracking, send GPS_OFF last and remove the GPS listener.
        Host.fireAlarms(15 * 60000);
        deliver();
        assertEquals(app.getString(R.string.tit_tracking_timeout), dialog());
        click(AlertDialog.BUTTON_POSITIVE);
        deliver();
        assertFalse(MainActivity.isTrackingInAlarm(app));
        assertEquals(EventType.GPS_OFF.getCode(), (int) sent.get(sent.size() - 1));
        assertFalse(tracking());
    }

    // The mode decides when fixes are taken; in standby they are logged, not sent, and near ones dropped.
    @Test
    public void trackingModes() throws Exception {
        // Mode 2 alone registers no GPS listener. Mode 1 does, once service 3 is restarted to pick
        // up the new mode.
        start("tracking_mode", "2");
        assertFalse(tracking());
        start("tracking_mode", "1", "tracking_time", "30");
        AppService.newServiceIntent(app).selectService(3).restart().start();
        deliver();
        assertTrue(tracking());
        // Two fixes 31 s apart differ by only 0.00003 degrees, so only one POSITION is logged. In
        // this mode nothing is sent.
        fix(45);
        wait(31);
        fix(45.00003);
        assertEquals(Arrays.asList(EventType.POSITION.getCode()), logged());
        assertTrue(sent.isEmpty());
        // Going back to mode 0 with another restart of service 3 must remove the listener.
        start("tracking_mode", "0");
        AppService.newServiceIntent(app).selectService(3).restart().start();
        deliver();
        assertFalse(tracking());
    }

    // Without a fix the alarm goes out after 1 s; a timeout while the app is away is asked at its next start.
    @Test
    public void alarmWithoutFixAndTimeoutWhileAway() throws Exception {
        // The robbery alarm is prepared with no fix, so event 1 is held back. After wait(1) it
        // goes out behind GPS_ON, and it is logged.
        start("tracking_mode", "2", "event_arobbery_prealarm", "0");
        AppService.newServiceIntent(app).prepareAlarmExtra(EventType.ROBBERY).start();
        deliver();
        assertFalse(sent.contains(1));
        wait(1);
        assertEquals(Arrays.asList(EventType.GPS_ON.getCode(), 1), sent);
        assertEquals(Arrays.asList(1), logged());
        // The timeout fires with no activity shown. It sets timeoutShown and posts notification 3,
        // and the next MainActivity start shows the dialog.
        Host.fireAlarms(15 * 60000);
        assertTrue(TrackingService.timeoutShown);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
        main();
        assertEquals(app.getString(R.string.tit_tracking_timeout), dialog());
        // The negative answer keeps alarm tracking on and schedules tracking_timer_ready another
        // 900 s ahead.
        click(AlertDialog.BUTTON_NEGATIVE);
        deliver();
        assertTrue(MainActivity.isTrackingInAlarm(app));
        assertEquals(15 * 60, due("tracking_timer_ready"));
    }

    // Job 17: when due the phone rings and notifies; the confirmation sends PRESENCE_OK and schedules the next check.
    @Test
    public void presenceConfirmed() throws Exception {
        // Presence settings are written as ints, not with start(), which stores strings. With
        // presencecheck 30 the first check is due 1800 s after start.
        prefs.edit().putInt("presencecheck", 30).putInt("presenceto", 5).commit();
        start();
        assertEquals(30 * 60, due("runnable_presence_check_action"));
        // The check holds a wake lock and posts notification 5. Sending its content intent answers
        // it: MAN_PRESENT is sent, the lock is released, the notification is removed and the next
        // check is again 1800 s ahead.
        Host.fireAlarms(30 * 60000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals(app.getString(R.string.presence_confirm), shadowOf(n).getContentText());
        n.contentIntent.send();
        deliver();
        assertEquals("MAN_PRESENT", help());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(nm).getNotification(5));
        assertEquals(30 * 60, due("runnable_presence_check_action"));
    }

    // Unanswered, the ring stops, rings again before the timeout, then PRESENCE_FAIL is sent and logged.
    @Test
    public void presenceSilence() throws Exception {
        // presencesound 25 makes the ring stop after 25 s, seen as the wake lock being released.
        prefs.edit().putInt("presencecheck", 30).putInt("presenceto", 5).putInt("presencesound", 25).commit();
        start();
        Host.fireAlarms(30 * 60000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        wait(25);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 280000 ms is 4 min 40 s, short of the 300000 ms at which MAN_ABSENT goes out. The second
        // ring holds the lock again with nothing sent yet.
        Host.fireAlarms(280000);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(help());
        Host.fireAlarms(300000);
        assertEquals("MAN_ABSENT", help());
        assertEquals(Arrays.asList(EventType.PRESENCE_FAIL.getCode()), logged());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(30 * 60, due("runnable_presence_check_action"));
    }

    // Job 18: lying still past the set time starts the IMMOBILITY countdown, which unanswered sends MAN_DOWN.
    @Test
    public void immobility() throws Exception {
        // Immobility is enabled with a boolean and its detect time given as the string "60". The
        // 0.5 change on z at 30 s does not count as movement, so the countdown stands at 10 after
        // 61 s. Unanswered for 11 more seconds, it sends and logs MAN_DOWN.
        prefs.edit().putBoolean("event_immobility_enable", true).commit();
        start("event_immobility_detect_time", "60");
        tilt(0, 9.8f, 0);
        wait(30);
        tilt(0, 9.8f, 0.5f);
        wait(31);
        tilt(0, 9.8f, 0.5f);
        assertEquals(10, Host.service().getCountDownValue());
        wait(11);
        assertEquals("MAN_DOWN", help());
        assertEquals(Arrays.asList(EventType.MAN_DOWN.getCode()), logged());
    }

    // A movement or the countdown's cancel counts the immobility time again.
    @Test
    public void immobilityReset() throws Exception {
        // Moving to x 3 at 40 s restarts the count. Forty seconds later there is no countdown yet,
        // and after 21 more (61 s since the move) it reaches 10.
        prefs.edit().putBoolean("event_immobility_enable", true).commit();
        start("event_immobility_detect_time", "60");
        tilt(0, 9.8f, 0);
        wait(40);
        tilt(3, 9.8f, 0);
        wait(40);
        tilt(3, 9.8f, 0);
        assertEquals(0, Host.service().getCountDownValue());
        wait(21);
        tilt(3, 9.8f, 0);
        assertEquals(10, Host.service().getCountDownValue());
        // Cancelling the countdown also restarts the count. 50 s later there is none and nothing
        // has been sent, and 61 s after the cancel it shows 10 again.
        AppService.newServiceIntent(app).onClickCancel().start();
        wait(50);
        tilt(3, 9.8f, 0);
        assertEquals(0, Host.service().getCountDownValue());
        assertNull(help());
        wait(11);
        tilt(3, 9.8f, 0);
        assertEquals(10, Host.service().getCountDownValue());
    }

    // MD_ANGLE: lying flat for 3 s raises MAN_DOWN; MD_SHAKE: a shake past the threshold sends the panic once.
    @Test
    public void manDownAngleAndShake() throws Exception {
        // With angle mode and prealarm 20, the reading goes upright for 5 s and then flat. Flat
        // for 2 s gives no countdown, and flat for 4 s starts one at the prealarm value of 20.
        start("event_mandown_mode", "1", "event_mandown_prealarm", "20");
        tilt(0, 9.8f, 0);
        wait(5);
        tilt(0, 9.8f, 0);
        tilt(0, 0, 9.8f);
        wait(2);
        tilt(0, 0, 9.8f);
        assertEquals(0, Host.service().getCountDownValue());
        wait(2);
        tilt(0, 0, 9.8f);
        assertEquals(20, Host.service().getCountDownValue());
        // Shake mode needs service 6 restarted. sent is cleared so only shake events are checked.
        // A z of 15 sends nothing, and two readings of 22 send event 1 once with PANIC.
        start("event_mandown_mode", "2");
        AppService.newServiceIntent(app).selectService(6).restart().start();
        deliver();
        sent.clear();
        tilt(0, 9.8f, 15);
        assertTrue(sent.isEmpty());
        tilt(0, 9.8f, 22);
        tilt(0, 9.8f, 22);
        assertEquals(Arrays.asList(1), sent);
        assertEquals("PANIC", help());
    }

    /**
     * Enables the adapter, starts the service and MainActivity, and takes the first GATT the app
     * opened to BUTTON. The characteristic has property 16, the notify bit, and its descriptor is
     * CommService.CCCD. Reporting a connection with status 0 must make the app discover the
     * service and write ENABLE_NOTIFICATION_VALUE to the descriptor. Started activities are
     * cleared so send() sees only what a press starts.
     */
    private BluetoothGatt button() {
        prefs.edit().putString("bt_button_address", BUTTON).commit();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        start();
        main();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(BUTTON)).getBluetoothGatts().get(0);
        BluetoothGattService s = new BluetoothGattService(CommService.BUTTON_SERVICE, 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CommService.BUTTON_CHAR, 16, 1);
        c.addDescriptor(new BluetoothGattDescriptor(CommService.CCCD, 1));
        s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        Host.idle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(CommService.CCCD).getValue());
        shadowOf(app).clearNextStartedActivities();
        return gatt;
    }

    /**
     * Writes the single byte b to the button characteristic and reports it as changed. It returns
     * the activity the app started in response, or null when none started.
     */
    private Intent send(BluetoothGatt gatt, int b) {
        BluetoothGattCharacteristic c = gatt.getService(CommService.BUTTON_SERVICE).getCharacteristic(CommService.BUTTON_CHAR);
        c.setValue(new byte[]{(byte) b});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, c.getValue());
        deliver();
        return shadowOf(app).getNextStartedActivity();
    }

    // Job 19: a press starts the BT_BUTTON countdown, which unanswered sends the panic.
    @Test
    public void buttonPress() throws Exception {
        // Byte 1 is a press. It starts CountDownActivity for BT_BUTTON at 10, and 11 s unanswered
        // sends PANIC and logs event 1.
        Intent cd = send(button(), 1);
        assertEquals(CountDownActivity.class.getName(), cd.getComponent().getClassName());
        assertEquals(EventType.BT_BUTTON.getCode(), cd.getIntExtra("event", 0));
        assertEquals(10, cd.getIntExtra("cnt", 0));
        wait(11);
        assertEquals("PANIC", help());
        assertEquals(Arrays.asList(1), logged());
    }

    // A fall counts only with event_bt_button_fall; low battery and a lost link are shown in MainActivity.
    @Test
    public void buttonFallBatteryAndLostLink() throws Exception {
        BluetoothGatt gatt = button();
        // Byte 2 starts nothing until event_bt_button_fall is set; with the flag it opens a
        // BT_BUTTON_FALL_DETECTION countdown.
        assertNull(send(gatt, 2));
        prefs.edit().putBoolean("event_bt_button_fall", true).commit();
        assertEquals(EventType.BT_BUTTON_FALL_DETECTION.getCode(), send(gatt, 2).getIntExtra("event", 0));
        // The activity started for byte 3 is passed to MainActivity, which shows the low-battery
        // toast.
        main.newIntent(send(gatt, 3));
        assertEquals(app.getString(R.string.bt_level_low), ShadowToast.getTextOfLatestToast());
        // A disconnect shows the lost-link dialog and starts an activity whose intent makes
        // MainActivity show bt_disconnected.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertEquals(app.getString(R.string.bt_button_disconnected), dialog());
        main.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.bt_disconnected), ShadowToast.getTextOfLatestToast());
        // Dismissing with back must not stop the dialog coming back on the next disconnect. Once
        // the dialog is confirmed and service 2 is stopped, a disconnect shows nothing.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertTrue("lost again after back: shown again", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        AppService.newServiceIntent(app).stopServiceFor(2).start();
        deliver();
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertNull(MainActivity.bluetoothLostDialog);
    }
}

