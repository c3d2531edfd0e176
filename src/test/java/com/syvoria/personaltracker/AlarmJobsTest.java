/*
 * Drives the alarm flows end to end under Robolectric: the panic countdown, long press, photo,
 * call, widget and PTT triggers. Each is checked by what ends up in the log database, the
 * compressed attachment files, the started activities and services, toasts and notifications. Host
 * stands in for the system, so after each user action the test calls Host.deliver to run the
 * AppService intents that the action started. tick moves the main looper's clock through the
 * countdowns. Static flags of NavigationState and NavnetCoreService are reset before each test and
 * the uploader is stopped after it, since their values would otherwise carry into the next test.
 */
package com.syvoria.personaltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import app.data.LogDatabase;
import app.data.TrackPoint;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private Context app;
    /**
     * Kept so tests can pause, stop and resume the main screen, as the call and widget tests do.
     */
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        // Committed rather than applied, so these values are already stored when the service and
        // activity below read them.
        prefs().putString("udid", "dev7").putBoolean("eula_1", true).putString("rec_centre_ip", "127.0.0.1")
                .putString("rec_centre_udp_port", "1").putString("tracking_mode", "0").commit();
        // Static fields outlive a test, so each test starts with no pending stop, restart or
        // setup.
        NavigationState.stopRequested = NavigationState.pendingRestart = NavigationState.pendingSetup = false;
        NavnetCoreService.linkSuspended = NavnetCoreService.linkUp = false;
        // Numbering restarts at 1 for every test, which is why the first alarm's attachment is
        // read back as json(1).
        NavnetCoreService.attachmentCounter = 1;
        // FileProvider may still hold roots from an earlier test's files dir; clearing them makes
        // URIs resolve under this test's dir.
        Host.clearFileProviderCache();
        Host.grantAll();
        // Created before the activity is built, so the activity's binding reaches this instance.
        Host.service();
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
    }

    @After
    public void tearDown() throws Exception {
        NavnetCoreService.linkSuspended = false;
        // The stop request is only recorded by Robolectric, so it is run through deliver right
        // after.
        AppService.newServiceIntent(app).stopAll(true).start();
        Host.deliver();
        // The uploader stops on its own thread, so this waits at most 100 × 100 ms = 10 s before
        // the assertion fails.
        for (int i = 0; i < 100 && NavnetCoreService.uploaderRunning; i++) Thread.sleep(100);
        assertFalse(NavnetCoreService.uploaderRunning);
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * idleFor advances the looper's fake clock and runs everything posted to fall due in that
     * span, so countdown ticks fire without real waiting.
     */
    private static void tick(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    /**
     * Pops the next activity the application started, or returns null when there is none, so each
     * call consumes one launch.
     */
    private Intent started() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Event code 0 selects every code, as the log test in LibraryTest shows, and the time range
     * covers everything; entries come newest first.
     */
    private List<Integer> logged() {
        List<Integer> flags = new ArrayList<>();
        for (TrackPoint p : new LogDatabase(app).queryLogs(0, 0, Long.MAX_VALUE)) flags.add(p.eventCode);
        return flags;
    }

    /**
     * Attachments are stored zlib-compressed; ISO-8859-1 maps each byte to one char, so contains()
     * on ASCII text works whatever the other bytes are.
     */
    private String json(int id) throws Exception {
        try (InputStream in = new InflaterInputStream(new FileInputStream(new File(app.getFilesDir(), "allegato." + id)))) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * A click on the displayed tab is the panic button; it must open CountDownActivity, which is
     * then built from that very intent so it sees the same extras.
     */
    private CountDownActivity countdown() {
        main.findViewById(R.id.txtDisplayedTab).performClick();
        Host.deliver();
        Intent cd = started();
        assertEquals(CountDownActivity.class.getName(), cd.getComponent().getClassName());
        return Robolectric.buildActivity(CountDownActivity.class, cd).setup().get();
    }

    /**
     * Checks the screen the app opened next: the generic sent message and the label of the given
     * event code.
     */
    private void assertAlarmSentShown(int event) {
        Intent sent = started();
        assertEquals(AlarmSentActivity.class.getName(), sent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(AlarmSentActivity.class, sent).setup().get();
        assertEquals(app.getString(R.string.alarm_sent), text(a, R.id.txtAlarmSentMessage));
        assertEquals(EventType.getLabelForCode(app, event), text(a, R.id.txtAlarmSentEvent));
    }

    // Panic: the Home button counts down, then logs and sends ROBBERY, confirmed on screen.
    @Test
    public void panicButtonCountsDownThenSendsRobbery() throws Exception {
        CountDownActivity screen = countdown();
        // The countdown starts at ten seconds and shows the panic label.
        assertEquals("00:10", text(screen, R.id.txtCountDown));
        assertEquals(app.getString(R.string.panic), text(screen, R.id.txtCountDownEvent));
        // After 3 s the display reads 00:07 and nothing is logged yet.
        tick(3);
        assertEquals("00:07", text(screen, R.id.txtCountDown));
        assertTrue(logged().isEmpty());
        // 3 + 8 = 11 s, one second past the countdown: exactly one entry, with code 1.
        tick(8);
        assertEquals(List.of(1), logged());
        assertTrue(screen.isFinishing());
        assertAlarmSentShown(1);
        // Runs the upload request the alarm started; only then is the uploader thread running.
        Host.deliver();
        assertTrue(NavnetCoreService.uploaderRunning);
        assertTrue(json(1).contains("\"PANIC\""));
    }

    // A long press sends at once, also offline (a warning only), and calls the centre when set so.
    @Test
    public void longPressSendsAtOnceOfflineAndCallsCentre() throws Exception {
        // With startcall on and a number set, the alarm also dials the centre.
        prefs().putBoolean("event_arobbery_startcall", true).putString("rec_centre_phone_number", "112").commit();
        // No active network: the alarm must still be logged and its attachment written, with only
        // a toast as warning.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.txtDisplayedTab).performLongClick();
        Host.deliver();
        assertEquals(app.getString(R.string.network_not_avail), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(1), logged());
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
        // The call is the only screen opened; no further activity follows it.
        assertNull(started());
        assertTrue(json(1).contains("\"PANIC\""));
    }

    // An alarm whose message can't be saved is reported as not received.
    @Test
    public void alarmNotSavedIsReported() throws Exception {
        // A directory sitting at the attachment's path makes writing allegato.1 fail, which takes
        // the not-received path.
        assertTrue(new File(app.getFilesDir(), "allegato.1").mkdirs());
        main.findViewById(R.id.txtDisplayedTab).performLongClick();
        Host.deliver();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 4 carries the alarm outcome; the widget test reads the success text from
        // the same id.
        assertEquals(app.getString(R.string.err_alarm_received),
                shadowOf(shadowOf(nm).getNotification(4)).getContentText().toString());
    }

    // With the link suspended the panic, photo and call buttons refuse and nothing is sent.
    @Test
    public void suspendedLinkRefusesPanicPhotoAndCall() throws Exception {
        // Drops the service starts left from setUp, so only what these clicks start could remain.
        shadowOf(Host.app()).clearStartedServices();
        NavnetCoreService.linkSuspended = true;
        // Photo, call and panic buttons are each tried; the toast is reset after each so the next
        // check sees only that click's toast.
        for (int id : new int[] {R.id.takePhoto, R.id.makeCall, R.id.txtDisplayedTab}) {
            main.findViewById(id).performClick();
            Host.deliver();
            assertEquals(app.getString(R.string.cd_not_auth), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // Twenty seconds is well past the ten-second countdown, so a countdown started anyway
        // would have logged by now.
        tick(20);
        assertNull(started());
        assertTrue(logged().isEmpty());
        assertFalse(NavnetCoreService.uploaderRunning);
    }

    // Countdown screen: +5 rounds up to whole 5 minutes up to an hour; cancel closes it and sends nothing.
    @Test
    public void countdownPlus5ThenCancel() throws Exception {
        CountDownActivity screen = countdown();
        // From 00:10 one press gives 05:00, rounded up to a whole five minutes.
        screen.findViewById(R.id.btnCountDownPlus5).performClick();
        Host.deliver();
        assertEquals("05:00", text(screen, R.id.txtCountDown));
        // After a minute the display reads 04:00; the next press yields 10:00, again a multiple of
        // five.
        tick(60);
        assertEquals("04:00", text(screen, R.id.txtCountDown));
        screen.findViewById(R.id.btnCountDownPlus5).performClick();
        Host.deliver();
        assertEquals("10:00", text(screen, R.id.txtCountDown));
        // Thirteen more presses would reach 10 + 65 = 75 minutes, but the display stops at 60:00.
        for (int i = 0; i < 13; i++) screen.findViewById(R.id.btnCountDownPlus5).performClick();
        Host.deliver();
        assertEquals("60:00", text(screen, R.id.txtCountDown));
        screen.findViewById(R.id.btnCountDownCancel).performClick();
        Host.deliver();
        assertTrue(screen.isFinishing());
        // 3700 s is longer than the hour the countdown can reach, so a countdown that kept running
        // after cancel would have logged.
        tick(3700);
        assertTrue(logged().isEmpty());
        assertNull(started());
    }

    // Countdown screen: a released hold restarts ten seconds, send now sends within a second.
    @Test
    public void countdownHoldReleaseThenSendNow() throws Exception {
        CountDownActivity screen = countdown();
        // While the hold button is pressed the display shows 00:01 and the press message;
        // releasing it restores 00:10 and the empty message.
        touch(screen, MotionEvent.ACTION_DOWN);
        assertEquals("00:01", text(screen, R.id.txtCountDown));
        assertEquals(app.getString(R.string.cd_press), text(screen, R.id.txtCountDownMessage));
        touch(screen, MotionEvent.ACTION_UP);
        assertEquals("00:10", text(screen, R.id.txtCountDown));
        assertEquals(app.getString(R.string.cd_empty), text(screen, R.id.txtCountDownMessage));
        // Five seconds is half the countdown, so nothing is logged yet.
        tick(5);
        assertTrue(logged().isEmpty());
        // Send now logs the alarm within the 2 s ticked below, instead of waiting out the
        // remaining 5 s.
        screen.findViewById(R.id.btnCountDownSendNow).performClick();
        Host.deliver();
        tick(2);
        assertEquals(List.of(1), logged());
        assertEquals(app.getString(R.string.cd_trasmitted), text(screen, R.id.txtCountDownMessage));
        assertAlarmSentShown(1);
    }

    /**
     * Builds a touch at (5, 5) with down time and event time both now, sends it straight to the
     * hold button, then delivers any service start it caused.
     */
    private static void touch(Activity a, int action) {
        long t = SystemClock.uptimeMillis();
        a.findViewById(R.id.btnCountDownHold).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
        Host.deliver();
    }

    /**
     * Registers a fake camera for image capture so the app finds an activity to launch, then
     * presses the photo button and checks that a capture was requested for a result.
     */
    private ShadowActivity.IntentForResult shoot() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "cam";
        camera.activityInfo.name = "cam.Shoot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main.findViewById(R.id.takePhoto).performClick();
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        // Also removes the camera launch from the application's list, so a later started() returns
        // the screen shown after the photo.
        started();
        return r;
    }

    /**
     * Writes a 2600 × 1300 black JPEG where the app expects the capture and reports success, then
     * polls up to 100 × 50 ms = 5 s, because the picture is processed off the main thread.
     */
    private Intent photoTaken(ShadowActivity.IntentForResult r) throws Exception {
        ImageIO.write(new BufferedImage(2600, 1300, BufferedImage.TYPE_INT_RGB), "jpg", ImageCapture.photoFile);
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, null);
        Intent sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            Thread.sleep(50);
            // peek rather than get, so the intent stays queued for Host.deliver; the result is
            // null on timeout.
            sent = shadowOf(Host.app()).peekNextStartedService();
        }
        return sent;
    }

    // Photo: the camera's picture is scaled, kept as allegato.N and sent as a PHOTO event; a cancelled or empty shot sends nothing, an empty one is reported.
    @Test
    public void photoIsScaledKeptAndSent() throws Exception {
        // Runs the service starts left by setUp, so the peeks below see only what the photo steps
        // start.
        Host.deliver();
        ShadowActivity.IntentForResult r = shoot();
        // A cancelled capture starts nothing.
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        // The camera answers OK but leaves the file empty: reported, nothing sent
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(main).receiveResult(shoot().intent, Activity.RESULT_OK, null);
        // The toast comes from background work, so the main looper is idled every 50 ms until it
        // appears, for up to 5 s.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++, Host.idle()) Thread.sleep(50);
        assertNotNull("empty photo reported", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        Intent sent = photoTaken(shoot());
        // Extras of the upload request: the event is PHOTO, codice 12 and tipo 1, and fileprog
        // numbers the saved picture.
        assertEquals(1, sent.getIntExtra("select_service", 0));
        assertEquals(EventType.PHOTO.getCode(), sent.getIntExtra("event", 0));
        assertEquals(12, sent.getIntExtra("codice", 0));
        assertEquals(1, sent.getIntExtra("tipo", 0));
        int id = sent.getIntExtra("fileprog", 0);
        // inJustDecodeBounds reads only the size: the 2600 × 1300 capture came out 1300 × 650,
        // halved with its 2:1 ratio kept.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "allegato." + id).getPath(), o);
        assertEquals(1300, o.outWidth);
        assertEquals(650, o.outHeight);
        assertAlarmSentShown(EventType.PHOTO.getCode());
        Host.deliver();
    }

    // A photo taken while an alarm waits for the centre keeps the alarm's attachment.
    @Test
    public void photoKeepsQueuedAlarmAttachment() throws Exception {
        // The long press queues the alarm, which takes allegato.1.
        main.findViewById(R.id.txtDisplayedTab).performLongClick();
        Host.deliver();
        Intent sent = photoTaken(shoot());
        Host.deliver();
        assertTrue(json(1).contains("\"PANIC\""));
        // The default of 1 makes a missing extra fail as well; the photo must get a number other
        // than the alarm's.
        assertNotEquals(1, sent.getIntExtra("fileprog", 1));
        // The photo's own file holds the scaled picture, 1300 wide, while allegato.1 still holds
        // the alarm.
        assertEquals(1300, ImageIO.read(new File(app.getFilesDir(), "allegato." + sent.getIntExtra("fileprog", 1))).getWidth());
    }

    // Call the centre: a missing number or refused call is reported; else the call starts and the speaker goes on off-hook.
    @Test
    public void callCentreWithSpeakerOnOffHook() throws Exception {
        // An empty number and "-" both count as no number.
        for (String none : new String[] {"", "-"}) {
            prefs().putString("rec_centre_phone_number", none).commit();
            main.findViewById(R.id.makeCall).performClick();
            assertEquals(app.getString(R.string.err_phone_number), ShadowToast.getTextOfLatestToast());
            assertNull(started());
        }
        prefs().putString("rec_centre_phone_number", "0612345").commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // No screen in front, or the call refused: no speaker forced on a later call
        mainCtl.pause();
        // Started from the application context while no screen is resumed.
        new CallHelper().startCall(app);
        Robolectric.buildActivity(NoCallActivity.class).setup();
        // NoCallActivity is now the resumed screen; its refusal must show the missing phone
        // permission toast.
        new CallHelper().startCall(app);
        assertEquals(app.getString(R.string.all_permission_need) + ": " + app.getString(R.string.perm_phone), ShadowToast.getTextOfLatestToast());
        // Going off-hook after those two attempts must leave the speaker off.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.idle();
        assertFalse("speaker forced on a later call", audio.isSpeakerphoneOn());
        // Back to idle, so the next off-hook belongs to the call started below.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        mainCtl.resume();
        main.findViewById(R.id.makeCall).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0612345", call.getDataString());
        // The speaker waits for off-hook; only then is it switched on, with mode IN_CALL and the
        // start toast.
        assertFalse(audio.isSpeakerphoneOn());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.idle();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(app.getString(R.string.call_start), ShadowToast.getTextOfLatestToast());
    }

    /** A screen whose call the system refuses, as without the phone permission. */
    public static class NoCallActivity extends Activity {
        @Override
        public void startActivity(Intent intent) {
            throw new SecurityException("CALL_PHONE not granted");
        }
    }

    // Widgets: each size's panic button intent raises the alarm, counted down and confirmed in the background.
    @Test
    public void widgetPanicRaisesAlarmInBackground() throws Exception {
        // Pausing and stopping the main screen puts the app in the background, where no countdown
        // screen is opened.
        mainCtl.pause().stop();
        Host.deliver();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // One widget is created for each provider before each provider's panic intent is sent.
        widgets.createWidgets(PtWidgetProvider1x1.class, R.layout.widget_layout1x1, 1);
        widgets.createWidgets(PtWidgetProvider2x2.class, R.layout.widget_layout2x2, 1);
        widgets.createWidgets(PtWidgetProvider4x4.class, R.layout.widget_layout4x4, 1);
        PtWidgetProvider1x1.createPanicIntent(app).send();
        PtWidgetProvider2x2.createPanicIntent(app).send();
        PtWidgetProvider4x4.createPanicIntent(app).send();
        // The first queued start asks AppService for a ROBBERY alarm.
        assertEquals(EventType.ROBBERY, shadowOf(Host.app()).peekNextStartedService().getSerializableExtra("alarm_event"));
        // All three presses reach AppService, yet only one alarm is logged below.
        assertEquals(3, Host.deliver());
        assertNull(started());
        // Nine seconds is short of the ten-second countdown; two more pass it, and exactly one
        // entry with code 1 appears.
        tick(9);
        assertTrue(logged().isEmpty());
        tick(2);
        assertEquals(List.of(1), logged());
        // No wake lock is left held once the alarm has gone out.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Host.deliver();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.alarm_sent),
                shadowOf(shadowOf(nm).getNotification(4)).getContentText().toString());
        assertTrue(json(1).contains("\"PANIC\""));
    }

    // PTT key: one press raises one alarm (event 11) for the centre, none during a call.
    @Test
    public void pttKeyAlarmsButNotDuringCall() throws Exception {
        Host.deliver();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // In in-call audio mode the PTT broadcast starts nothing.
        audio.setMode(AudioManager.MODE_IN_CALL);
        app.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        Host.idle();
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        audio.setMode(AudioManager.MODE_NORMAL);
        app.sendBroadcast(new Intent("android.intent.action.PTT.down"));
        Host.idle();
        Intent ptt = shadowOf(Host.app()).peekNextStartedService();
        // Event 11 marks the PTT alarm; it is delivered once and writes a single attachment,
        // allegato.1, with no allegato.2.
        assertEquals(11, ptt.getIntExtra("event", 0));
        assertEquals(1, ptt.getIntExtra("select_service", 0));
        assertEquals(1, Host.deliver());
        assertTrue(json(1).contains("\"PANIC\""));
        assertFalse(new File(app.getFilesDir(), "allegato.2").exists());
    }
}
