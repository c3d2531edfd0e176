/*
 * Tests the app's start paths under Robolectric: the permission rows, settings import from a
 * picker or a VIEW intent, the EULA, drawer navigation and back, exit with or without a PIN, boot
 * and shutdown broadcasts, and which screen an alarm opens. Each test works on the same
 * Application and default preferences. setUp clears the static link and tracking flags and turns
 * off comm_service_status and check_gps_setting. Helpers read the latest alert dialog, pop the
 * next started activity and write settings files into the cache dir.
 */
package com.syvoria.personaltracker;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.data.AboutFragment;
import app.data.LogFilterFragment;
import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private Application app;
    private SharedPreferences prefs;

    /**
     * Static flags live on the classes, not on a test, so they are reset before each one. The
     * preferences are committed at once so activities and services built later read them.
     */
    @Before
    public void setUp() {
        app = Host.app();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        NavnetCoreService.uploaderRunning = NavnetCoreService.linkSuspended = false;
        NavigationState.stopRequested = false;
        TrackingService.timeoutShown = false;
        prefs.edit().putBoolean("comm_service_status", false).putBoolean("check_gps_setting", false).commit();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Compares the latest alert dialog's message with a string resource.
     */
    private void shows(int id) {
        assertEquals(str(id), message());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        Host.idle();
    }

    /**
     * Pops the next started activity, so each call sees a new one. It returns its class name, or
     * null when none was started.
     */
    private String next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * Always writes to the same setup.pts, so each call replaces the file before. The deflated
     * form is what the importer reads; the raw form is used to make a file it rejects.
     */
    private Uri file(String text, boolean deflated) throws Exception {
        File f = new File(app.getCacheDir(), "setup.pts");
        try (OutputStream out = deflated ? new DeflaterOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) { out.write(text.getBytes()); }
        return Uri.fromFile(f);
    }

    /**
     * Builds a permission result carrying the asked names and a single result code, however many
     * names were asked.
     */
    private static Intent answer(String[] asked, int result) {
        return new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
    }

    /**
     * Sets this package's app-op mode for managing all external storage, the check the first
     * permission row depends on.
     */
    private void allFiles(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    // Job 1: each permission row is wired once the one before is granted, then MainActivity opens
    @Test
    public void permissionRowsInOrderThenMain() throws Exception {
        // All-files access starts as refused, so the first row has something to ask. Before row i
        // is clicked, row i + 1 must have no click listener. Each click must open either a
        // permission request for asks[i] or a settings screen with asks[i] as its action. The
        // grant is then made the way that kind needs, and pause/resume lets the activity recheck
        // and wire the next row. After the seventh row the activity finishes and starts
        // MainActivity.
        ShadowEnvironment.addExternalDir("storage");
        allFiles(AppOpsManager.MODE_ERRORED);
        ActivityController<PermissionActivity> c = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity a = c.get();
        int[] rows = {R.id.llFile, R.id.llLoc, R.id.llLocBack, R.id.llPhone, R.id.llCamera, R.id.llDisplay, R.id.llNotif};
        String[] asks = {"android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                "android.settings.action.MANAGE_OVERLAY_PERMISSION", "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"};
        for (int i = 0; i < rows.length; i++) {
            if (i + 1 < rows.length) assertFalse(asks[i + 1], a.findViewById(rows[i + 1]).hasOnClickListeners());
            a.findViewById(rows[i]).performClick();
            Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
            String[] asked = screen.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertEquals(asks[i], asked != null ? asked[0] : screen.getAction());
            assertFalse(a.isFinishing());
            if (i == 0) allFiles(AppOpsManager.MODE_ALLOWED);
            else if (i == 5) ShadowSettings.setCanDrawOverlays(true);
            else if (i == 6) Host.grantAll();
            else shadowOf(app).grantPermissions(asks[i]);
            shadowOf(a).receiveResult(screen, Activity.RESULT_OK, answer(asked, PackageManager.PERMISSION_GRANTED));
            c.pause().resume();
        }
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), next());
    }

    // Job 2: unconfigured, MainActivity sends the user to the setup; its file picker imports, over a setup too
    @Test
    public void setupFromPicker() throws Exception {
        // With no udid stored, MainActivity finishes at once and starts SetupMailActivity.
        // Choosing the file option opens a GET_CONTENT picker, and the returned deflated file
        // stores uid 42 as udid.
        Host.service();
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupMailActivity.class.getName(), setup.getComponent().getClassName());
        SetupMailActivity s = Robolectric.buildActivity(SetupMailActivity.class, setup).setup().get();
        shows(R.string.select_option);
        click(BUTTON_POSITIVE);
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("ipco=127.0.0.1\nuid=42\n", true)));
        shows(R.string.new_config_ok);
        click(BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), next());
        assertEquals("42", prefs.getString("udid", null));
        // Now configured: a picked file asks first, then imports once storage is granted
        s = Robolectric.buildActivity(SetupMailActivity.class, setup).setup().get();
        click(BUTTON_POSITIVE);
        pick = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("uid=43\n", true)));
        shows(R.string.replace_settings);
        click(BUTTON_POSITIVE);
        Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
        String[] asked = ask.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app).grantPermissions(asked);
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK, answer(asked, PackageManager.PERMISSION_GRANTED));
        shows(R.string.new_config_ok);
        assertEquals("43", prefs.getString("udid", null));
    }

    // Job 2: each key of a settings file (VIEW intent) lands where the app reads it
    @Test
    public void viewIntentImportsEveryKey() throws Exception {
        // Every key in the file is checked against the Settings2 getter that reads it, in the same
        // order as the file. The port comes from the part of ipco after the colon.
        Uri uri = file("ipco=127.0.0.1:9101\nuid=7\nemetel=112\nemesms=113\ninfotel=114\ninfomail=m@x\ninfoweb=w.x\n"
                + "privacyowner=false\npresencesendposition=true\npresencecheck=30\npresenceto=3\npresencesound=9\n", true);
        Robolectric.buildActivity(SetupMailActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        shows(R.string.new_config_ok);
        NavigationState.Settings2 s = new NavigationState.Settings2(app);
        assertEquals("[127.0.0.1, 9101, 112, 113, 114, m@x, w.x, false, true, 30, 3, 9]", Arrays.asList(s.getServerUrl(), s.getServerPort(),
                s.getRecCentrePhone(), s.getRecCentreSms(), s.getInfoCenterPhone(), s.getInfoCenterMail(), s.getInfoCenterWeb(),
                s.isPrivacyOwner(), s.isPresenceSendPosition(), s.getPresenceCheck(), s.getPresenceTo(), s.getPresenceSound()).toString());
    }

    // Job 2: over a setup the import asks: No keeps it, Yes imports, refused storage is reported
    @Test
    public void replacingSetupAsksFirst() throws Exception {
        // udid "1" makes the app count as configured. No finishes with udid unchanged, and Yes
        // requests READ_EXTERNAL_STORAGE first. A refusal shows file_settings_error and keeps udid
        // 1. After the grant a new activity imports and stores 2.
        prefs.edit().putString("udid", "1").commit();
        Intent view = new Intent(Intent.ACTION_VIEW, file("uid=2\n", true));
        SetupMailActivity s = Robolectric.buildActivity(SetupMailActivity.class, view).setup().get();
        shows(R.string.replace_settings);
        click(BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());
        s = Robolectric.buildActivity(SetupMailActivity.class, view).setup().get();
        click(BUTTON_POSITIVE);
        Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
        String[] asked = ask.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(s).receiveResult(ask, Activity.RESULT_OK, answer(asked, PackageManager.PERMISSION_DENIED));
        shows(R.string.file_settings_error);
        assertEquals("1", prefs.getString("udid", null));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SetupMailActivity.class, view).setup();
        click(BUTTON_POSITIVE);
        shows(R.string.new_config_ok);
        assertEquals("2", prefs.getString("udid", null));
    }

    // Job 2: a file that is not a settings file is reported and sets nothing up
    @Test
    public void badFileReported() throws Exception {
        // The file is written without deflating, so the import fails. After OK the activity
        // finishes with no other activity started and the app still unconfigured.
        SetupMailActivity s = Robolectric.buildActivity(SetupMailActivity.class,
                new Intent(Intent.ACTION_VIEW, file("uid=9\n", false))).setup().get();
        shows(R.string.file_settings_error);
        click(BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertNull(next());
        assertFalse(MainActivity.isConfigured(app, false));
    }

    /**
     * udid "5" marks the app configured and eula decides whether the EULA appears. The service is
     * created before the activity so MainActivity finds it.
     */
    private ActivityController<MainActivity> start(boolean eula) {
        prefs.edit().putString("udid", "5").putBoolean("eula_1", eula).commit();
        Host.service();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Searches every service start so far for an intent with both stop_all and forced_stop set,
     * which the exit paths send.
     */
    private boolean stopAllSent() {
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getBooleanExtra("stop_all", false) && i.getBooleanExtra("forced_stop", false)) return true;
        return false;
    }

    // Job 3: a configured start shows the EULA; once accepted it is not shown again
    @Test
    public void eulaAcceptedOnce() {
        // The title joins the app name with " v1.0". After acceptance a second MainActivity adds
        // no shown dialog.
        MainActivity m = start(false).get();
        assertEquals(str(R.string.app_name) + " v1.0", shadowOf(dialog()).getTitle().toString());
        assertTrue(message().startsWith("END USER LICENCE AGREEMENT"));
        click(BUTTON_POSITIVE);
        assertFalse(m.isFinishing());
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    // Job 3: declining the EULA, or back on it, exits
    @Test
    public void eulaDenyOrBackExits() {
        // Started services are cleared after the first exit, so the second check cannot pass on
        // the first exit's stop intent.
        MainActivity m = start(false).get();
        click(BUTTON_NEGATIVE);
        assertTrue(m.isFinishing());
        assertTrue(stopAllSent());
        shadowOf(app).clearStartedServices();
        m = start(false).get();
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog().isShowing());
        assertTrue(m.isFinishing());
        assertTrue(stopAllSent());
    }

    /**
     * Idles first so pending fragment transactions are done, then returns the class of the
     * fragment in the container.
     */
    private static Class<?> page(MainActivity m) {
        Host.idle();
        return m.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    /**
     * Uses drawer index i as both position and id; the pages array follows that order, with Home
     * at 0.
     */
    private static Class<?> open(ListView drawer, MainActivity m, int i) {
        drawer.performItemClick(null, i, i);
        return page(m);
    }

    private static Class<?> back(MainActivity m) {
        m.onBackPressed();
        return page(m);
    }

    // Job 4: the drawer opens each page; back takes sub-pages to their parent, pages to Home
    @Test
    public void drawerPagesAndBack() {
        // Each drawer page leads back to Home. The log filter opened from the event log goes back
        // to the event log, and the map opened from the default_position preference goes back to
        // Settings.
        MainActivity m = start(true).get();
        ListView drawer = (ListView) m.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        Class<?>[] pages = {HomeFragment.class, SettingsFragment.class, EventLogFragment.class, MapFragment.class, AboutFragment.class};
        assertEquals(HomeFragment.class, page(m));
        for (int i = 1; i < pages.length; i++) {
            assertEquals(pages[i], open(drawer, m, i));
            assertEquals(HomeFragment.class, back(m));
        }
        open(drawer, m, 2);
        shadowOf(m).clickMenuItem(R.id.action_filter_log);
        assertEquals(LogFilterFragment.class, page(m));
        assertEquals(EventLogFragment.class, back(m));
        assertEquals(HomeFragment.class, back(m));
        open(drawer, m, 1);
        Preference p = ((SettingsFragment) m.getSupportFragmentManager().findFragmentById(R.id.container)).findPreference("default_position");
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        assertEquals(MapFragment.class, page(m));
        assertEquals(SettingsFragment.class, back(m));
        assertEquals(HomeFragment.class, back(m));
    }

    // Job 4: exit from Home needs a second back within 5 s, or with a PIN set the right PIN
    @Test
    public void exitNeedsSecondBackOrPin() {
        // The first back shows main_cancel. After 5 s that window is over, so the next back only
        // starts a new one and a third right after exits with a forced stop-all.
        MainActivity m = start(true).get();
        m.onBackPressed();
        assertEquals(str(R.string.main_cancel), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        m.onBackPressed();
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
        assertTrue(stopAllSent());
        // With app_pin 1234 back asks for the PIN in an EditText, the dialog view's first child.
        // "9" keeps the app open and shows util_not_ok_pin, and "1234" finishes it.
        prefs.edit().putString("app_pin", "1234").commit();
        m = start(true).get();
        for (String pin : new String[]{"9", "1234"}) {
            m.onBackPressed();
            shows(R.string.tit_pin);
            ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(pin);
            click(BUTTON_POSITIVE);
            assertEquals(pin.equals("1234"), m.isFinishing());
        }
        assertTrue(ShadowToast.showedToast(str(R.string.util_not_ok_pin)));
    }

    // Job 22: boot starts AppService when set to restart; shutdown closes all
    @Test
    public void bootAndShutdown() {
        // Boot with no udid, then boot with udid but no must_restart_at_boot, start no service.
        // With the flag set, AppService is started.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        prefs.edit().putString("udid", "5").commit();
        app.sendBroadcast(boot);
        Host.idle();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("must_restart_at_boot", true).commit();
        app.sendBroadcast(boot);
        Host.idle();
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The service must exist before shutdown so it can post notification 4 with app_stopping
        // and be stopped.
        Host.service();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Host.deliver();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals(str(R.string.app_stopping), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Issue 7: a panic with MainActivity in front shows the countdown, with none wakes the screen
    @Test
    public void foregroundDecidesCountdownScreen() {
        // With MainActivity resumed, the robbery alarm starts CountDownActivity for ROBBERY and
        // takes no wake lock. Once the activity is destroyed, the same alarm starts no activity
        // and holds a wake lock instead.
        ActivityController<MainActivity> c = start(true);
        shadowOf(app).clearNextStartedActivities();
        AppService.newServiceIntent(app).prepareAlarmExtra(EventType.ROBBERY).start();
        Host.deliver();
        Intent cd = shadowOf(app).getNextStartedActivity();
        assertEquals(CountDownActivity.class.getName(), cd.getComponent().getClassName());
        assertEquals(EventType.ROBBERY.getCode(), cd.getIntExtra("event", -1));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        c.pause().stop().destroy();
        AppService.newServiceIntent(app).prepareAlarmExtra(EventType.ROBBERY).start();
        Host.deliver();
        assertNull(next());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
