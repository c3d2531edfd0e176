/*
 * Exercises the app's pages under Robolectric with no centre running: the event log and its
 * filter, the map, Settings with its PIN, and About. Pages open by tapping the navigation drawer
 * by position; the assertions show 0 is Home, 1 Settings, 2 the log, 3 the map and 4 About. setUp
 * clears static state and points the centre at port 1, so no link comes up. Log rows are written
 * straight into LogDatabase. The helpers read what is on screen: list rows, map markers, the
 * latest dialog and toast.
 */
package com.syvoria.personaltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;
import com.syvoria.navcore.NavnetCoreService;

import app.data.LogDatabase;
import app.data.LogFilterFragment;
import app.data.TrackPoint;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private MainActivity main;
    private SharedPreferences prefs;
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        NavnetCoreService.uploaderRunning = false;
        NavnetCoreService.linkUp = false;
        NavigationState.stopRequested = false;
        TrackingService.timeoutShown = false;
        TrackingService.lastLocation = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        prefs.edit().putString("udid", "dev1").putString("rec_centre_ip", "127.0.0.1")
                .putString("rec_centre_udp_port", "1").putBoolean("eula_1", true).commit();
        Host.grantAll();
        Host.clearFileProviderCache();
    }

    private void start(int page) {
        Host.service();
        // visible() attaches and lays out the window, so ListView children exist for rows() and
        // tap().
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        page(page);
    }

    /**
     * Taps a drawer item with a null view, using the position as the id, then idles so the
     * fragment change completes.
     */
    private void page(int pos) {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, pos, pos);
        Host.idle();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void back() {
        main.onBackPressed();
        Host.idle();
    }

    private void toast(int res) {
        assertEquals(Host.app().getString(res), ShadowToast.getTextOfLatestToast());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void log(int code, long time, double lat, double lng) {
        TrackPoint p = new TrackPoint();
        p.eventCode = code;
        p.time = time;
        p.latitude = lat;
        p.longitude = lng;
        new LogDatabase(Host.app()).insertLog(p);
    }

    private ListView list() {
        return main.findViewById(android.R.id.list);
    }

    /**
     * Reads only the laid-out children, so rows beyond the visible area would be missing from the
     * result.
     */
    private String rows() {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            r.add(text(list().getChildAt(i), R.id.his_name_event_item));
        return r.toString();
    }

    private void tap(int row) {
        list().performItemClick(list().getChildAt(row), row, row);
        Host.idle();
    }

    /**
     * The callback must run during Host.idle(). Otherwise this returns null and the caller throws.
     */
    private GoogleMap googleMap() {
        final GoogleMap[] m = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(g -> m[0] = g);
        Host.idle();
        return m[0];
    }

    private String markers() {
        List<String> r = new ArrayList<>();
        for (Marker k : googleMap().getMarkers())
            r.add(k.getPosition().latitude + "," + k.getPosition().longitude);
        return r.toString();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        Host.idle();
    }

    /**
     * Scans the adapter's items rather than the visible children, so a preference below the fold
     * is still found. Every item whose key matches is clicked.
     */
    private void clickPref(String key) {
        ListView lv = list();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
                lv.performItemClick(null, i, i);
        Host.idle();
    }

    /**
     * Depth-first search that tests v itself first and returns the first view of the type, or null
     * if there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Job 10: the log lists the events in the filter's range; tap maps one, long press all; clearing asks first. */
    @Test
    public void log() {
        // The ten-day-old event falls outside the log's range. The rest list newest first: code 8
        // at now as Tracking off, code 4 at now-30 as Position, code 1 at now-60 as Panic.
        log(1, now - 10 * 86400, 44.1, 8.1);
        log(1, now - 60, 45.5, 9.2);
        log(4, now - 30, 45.6, 9.3);
        log(8, now, 0, 0);
        start(2);
        assertEquals("[Tracking off, Position, Panic]", rows());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(now * 1000), text(list().getChildAt(0), R.id.his_time_event_item));
        // Row 1 is the Position event, so the map shows only 45.6,9.3.
        tap(1);
        assertEquals("[45.6,9.3]", markers());
        back();
        // A long press maps all events. The result holds the two at 45.6,9.3 and 45.5,9.2 but not
        // the Tracking off row at 0,0.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(2), 2, 2);
        Host.idle();
        assertEquals("[45.6,9.3, 45.5,9.2]", markers());
        back();
        shadowOf(main).clickMenuItem(R.id.action_delete_log);
        // Cancelling keeps all three rows. Confirming empties both the list and the database
        // query, so the rows are deleted, not just hidden.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list().getChildCount());
        shadowOf(main).clickMenuItem(R.id.action_delete_log);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getChildCount());
        assertTrue(new LogDatabase(Host.app()).queryLogs(0, 0, now + 1).isEmpty());
    }

    /** A position south of the equator is one too: its row opens the map, centred on it at zoom 14. */
    @Test
    public void logSouthOfEquator() {
        log(4, now - 30, -33.9, 18.4);
        start(2);
        // A negative latitude still counts as a position, so the map opens rather than staying on
        // the log.
        tap(0);
        assertTrue(shown() instanceof MapFragment);
        assertEquals("[-33.9,18.4]", markers());
        assertEquals(14, googleMap().getCamera().zoom, 0);
    }

    /** Log filter: a type narrows the list, an empty date is reported; a row without position maps nothing; SearchActivity saves and closes. */
    @Test
    public void logFilter() {
        log(1, now - 60, 45.5, 9.2);
        log(8, now - 30, 0, 0);
        start(2);
        // Row 0 is the Tracking off event at 0,0, so tapping it keeps EventLogFragment shown.
        tap(0);
        assertTrue(shown() instanceof EventLogFragment);
        shadowOf(main).clickMenuItem(R.id.action_filter_log);
        Host.idle();
        View f = shown().getView();
        EditText from = f.findViewById(R.id.txtFilterFrom);
        String kept = from.getText().toString();
        ((Spinner) f.findViewById(R.id.spnFilterType)).setSelection(1);
        // An empty start date is refused with a toast. The filter stays open and filter_type stays
        // "0", so nothing is saved from the invalid input.
        from.setText("");
        f.findViewById(R.id.btnFilterApply).performClick();
        toast(R.string.filter_date_invalid);
        assertTrue(shown() instanceof LogFilterFragment);
        assertEquals("0", prefs.getString("filter_type", ""));
        from.setText(kept);
        // With the date restored, type 1 is saved and leaves only the Panic row.
        f.findViewById(R.id.btnFilterApply).performClick();
        Host.idle();
        assertEquals("[Panic]", rows());
        SearchActivity s = Robolectric.setupActivity(SearchActivity.class);
        ((EditText) s.findViewById(R.id.txtFilterTo)).setText("01/02/2020 10:00:00");
        s.findViewById(R.id.btnFilterApply).performClick();
        assertEquals("01/02/2020 10:00:00", prefs.getString("filter_to", ""));
        assertTrue(s.isFinishing());
    }

    /** Job 11: the map marks the device's position and reports its address; from Settings it is saved as the default position. */
    @Test
    public void map() {
        // The position is simulated before the page opens so the map has it at once.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(45.46, 9.19));
        start(3);
        assertEquals("[45.46,9.19]", markers());
        Intent i = shadowOf(Host.app()).getNextStartedService();
        // Skips other started services until the address lookup. If it was never started, the
        // queue runs out and this throws.
        while (!i.getComponent().getClassName().equals(FetchAddressIntentService.class.getName()))
            i = shadowOf(Host.app()).getNextStartedService();
        FetchAddressIntentService s = Robolectric.buildService(FetchAddressIntentService.class, i).create().get();
        // onHandleIntent is called directly on the same intent the page built, and the resulting
        // toast is service_not_available.
        s.onHandleIntent(i);
        Host.idle();
        toast(R.string.service_not_available);
        page(1);
        clickPref("default_position");
        assertEquals("[45.46,9.19]", markers());
        shadowOf(main).clickMenuItem(R.id.action_position_save);
        toast(R.string.default_pos_saved);
        // The latitude is stored as the raw bits of a double in a long, hence longBitsToDouble.
        assertEquals(45.46, Double.longBitsToDouble(prefs.getLong("def_pos_latitude", 0)), 1e-9);
        assertEquals(9.19, new NavigationState.Settings2(main).getDefPosLongitude(), 1e-9);
        back();
        assertTrue(shown() instanceof SettingsFragment);
    }

    /** Map without a position: nothing is saved; the address service answers 1 with its reason. */
    @Test
    public void mapWithoutPosition() {
        start(1);
        clickPref("default_position");
        // With no fix, the default-position map reports no_location_data_provided, and saving
        // reports service_not_available without writing anything.
        toast(R.string.no_location_data_provided);
        shadowOf(main).clickMenuItem(R.id.action_position_save);
        toast(R.string.service_not_available);
        assertFalse(prefs.contains("def_pos_latitude"));
        final List<String> got = new ArrayList<>();
        // Collects each result as "code text". Both failures answer code 1: without a location the
        // reason is no_location_data_provided, with one it is address_not_found.
        ResultReceiver r = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle b) {
                got.add(code + " " + b.getString(FetchAddressIntentService.RESULT_DATA_KEY));
            }
        };
        Intent i = new Intent(main, FetchAddressIntentService.class).putExtra(FetchAddressIntentService.RECEIVER, r);
        FetchAddressIntentService s = Robolectric.buildService(FetchAddressIntentService.class, i).create().get();
        s.onHandleIntent(i);
        s.onHandleIntent(i.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, at(45.46, 9.19)));
        assertEquals("[1 " + main.getString(R.string.no_location_data_provided) + ", 1 " + main.getString(R.string.address_not_found) + "]", got.toString());
    }

    /** Job 12: Settings shows every setting with its summary, a threshold is set on its seek bar, and leaving applies them. */
    @Test
    public void settings() {
        // Each stored value shows up in its preference summary with a unit, e.g. tracking_time
        // "120" as "120 s" and presencecheck 30 as "30 m".
        prefs.edit().putString("tracking_time", "120").putString("bt_button_address", "AA:BB:CC").putInt("presencecheck", 30)
                .putBoolean("comm_service_status", false).commit();
        SensorManager sm = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the immobility feature has a sensor to register a listener
        // on.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start(1);
        Host.deliver();
        SettingsFragment s = (SettingsFragment) shown();
        // Every Setting constant must have a preference whose key is its name.
        for (Setting k : Setting.values())
            assertNotNull(k.name(), s.findPreference(k.name()));
        assertEquals("120 s", s.findPreference("tracking_time").getSummary());
        assertEquals("127.0.0.1", s.findPreference("rec_centre_ip").getSummary());
        assertEquals(main.getResources().getStringArray(R.array.pref_tracking_mode_entries)[2], s.findPreference("tracking_mode").getSummary());
        assertEquals("AA:BB:CC", s.findPreference("bt_button_address").getSummary());
        assertEquals("30 m", s.findPreference("presencecheck").getSummary());
        // The summary follows a later change of the stored value while the page stays open.
        prefs.edit().putString("tracking_time", "60").commit();
        assertEquals("60 s", s.findPreference("tracking_time").getSummary());
        clickPref("event_immobility_threshold");
        // Sets the seek bar inside the threshold dialog. OK stores 80, and both the summary and
        // Settings2 read it back.
        find(dialog().getWindow().getDecorView(), SeekBar.class).setProgress(80);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("80", s.findPreference("event_immobility_threshold").getSummary());
        assertEquals(80, new NavigationState.Settings2(main).getImmobilityThreshold());
        // Toggling immobility detection leaves no sensor listener. Returning Home registers
        // exactly one, so settings take effect on leaving the page.
        clickPref("event_immobility_enable");
        Host.deliver();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        page(0);
        Host.deliver();
        assertTrue(shown() instanceof HomeFragment);
        assertEquals(1, shadowOf(sm).getListeners().size());
    }

    /** Settings behind the PIN: a wrong PIN is reported and goes Home, so does cancel; the right PIN opens them. */
    @Test
    public void settingsPin() {
        prefs.edit().putString("app_pin", "1234").commit();
        start(1);
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("0000");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        toast(R.string.util_not_ok_pin);
        assertTrue(shown() instanceof HomeFragment);
        page(1);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof HomeFragment);
        page(1);
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("1234");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof SettingsFragment);
    }

    /** Job 13: About shows the centre's contacts and the version, opens mail, call and website, and the manual as a PDF. */
    @Test
    public void about() throws Exception {
        prefs.edit().putString("info_center_mail", "ops@centre.test").putString("info_center_phone", "+3902123")
                .putString("info_center_web", "www.centre.test").commit();
        start(4);
        View v = shown().getView();
        // The version line contains two spaces before Build.
        assertEquals("ops@centre.test +3902123 www.centre.test 1.0  Build: 1", text(v, R.id.secondLineEmailCenter) + " "
                + text(v, R.id.secondLinePhoneCenter) + " " + text(v, R.id.secondLineCenterWebsite) + " " + text(v, R.id.secondLinewVersion));
        v.findViewById(R.id.ll_email_center).performClick();
        // The mail intent is read from EXTRA_INTENT of the started activity, which wraps it.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ops@centre.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        v.findViewById(R.id.ll_phone_center).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+3902123", call.getAction() + " " + call.getDataString());
        v.findViewById(R.id.llCenterWebsite).performClick();
        assertEquals("http://www.centre.test", shadowOf(main).getNextStartedActivity().getDataString());
        v.findViewById(R.id.llManual).performClick();
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.sub_manual_en), manual.getStringExtra("URL"));
        // A local server serves a 9-byte PDF header at /m.pdf. Other paths have no handler, and
        // HttpServer answers them with 404.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/m.pdf", x -> {
            x.sendResponseHeaders(200, 9);
            x.getResponseBody().write("%PDF-1.4\n".getBytes());
            x.close();
        });
        srv.start();
        try {
            PdfActivity pdf = pdf(manual.putExtra("URL", "http://127.0.0.1:" + srv.getAddress().getPort() + "/m.pdf"));
            Intent view = shadowOf(pdf).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
            // The download is stored in the app's external Downloads dir under the last path
            // segment of the URI handed to the viewer.
            File file = new File(pdf.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), view.getData().getLastPathSegment());
            assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A failed download shows pdf_download_error and starts no viewer.
            pdf = pdf(manual.putExtra("URL", "http://127.0.0.1:" + srv.getAddress().getPort() + "/none.pdf"));
            toast(R.string.pdf_download_error);
            assertNull(shadowOf(pdf).getNextStartedActivity());
        } finally {
            srv.stop(0);
        }
        // A secure or short website, and a call state reported after the page is gone.
        for (String[] web : new String[][]{{"https://c.it", "https://c.it"}, {"c.it", "http://c.it"}}) {
            prefs.edit().putString("info_center_web", web[0]).commit();
            page(4);
            shown().getView().findViewById(R.id.llCenterWebsite).performClick();
            assertEquals(web[1], shadowOf(main).getNextStartedActivity().getDataString());
        }
        page(0);
        // The call state changes after About has been left; the test only requires this not to
        // throw.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    }

    /**
     * Waits up to 200 × 25 ms = 5 s for the download to finish the activity, idling between
     * checks, and fails if it never does.
     */
    private PdfActivity pdf(Intent i) throws Exception {
        PdfActivity a = Robolectric.buildActivity(PdfActivity.class, i).setup().get();
        for (int n = 0; n < 200 && !a.isFinishing(); n++) {
            Thread.sleep(25);
            Host.idle();
        }
        assertTrue(a.isFinishing());
        return a;
    }

    /** About without contacts reports each; the call waits for the phone permission. */
    @Test
    public void aboutMissing() {
        prefs.edit().putString("info_center_phone", "+3902123").commit();
        // Only a phone number is stored and the call permission is denied, so mail and website
        // report their missing values and the call first requests the permission.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        start(4);
        View v = shown().getView();
        v.findViewById(R.id.ll_email_center).performClick();
        toast(R.string.err_mail);
        v.findViewById(R.id.llCenterWebsite).performClick();
        toast(R.string.err_site);
        assertNull(shadowOf(main).getNextStartedActivity());
        v.findViewById(R.id.ll_phone_center).performClick();
        // A non-call activity must start here; if none starts, getNextStartedActivity gives null
        // and this throws.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // Granting the permission through the request code the activity used places the pending
        // call to tel:+3902123.
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+3902123", shadowOf(main).getNextStartedActivity().getDataString());
        // Without a stored number the call reports err_phone_number instead.
        prefs.edit().remove("info_center_phone").commit();
        page(4);
        shown().getView().findViewById(R.id.ll_phone_center).performClick();
        toast(R.string.err_phone_number);
    }
}
