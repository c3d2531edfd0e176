/*
 * Exercises the app's helper libraries one at a time: parcel encoding, HTTPS setup, service
 * binding, downloads from a local HTTP server, toasts and dialogs, the JSON exchanged with the
 * centre and the event log. The server's "/f" path sends the first 2048 bytes of a 5000-byte body,
 * then blocks on gate until a test releases it, so a download can be watched half done. tearDown
 * releases the gate so no handler thread stays blocked. Waits on background work go through await,
 * which idles the main looper while it polls.
 */
package com.syvoria.personaltracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.syvoria.trigger.AppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import app.common.Downloads;
import app.common.Messages;
import app.data.LogDatabase;
import app.data.TrackPoint;
import app.net.SslTrustHelper;
import app.service.ServiceBinder2;
import navnet.NavnetDocument;
import navnet.NavnetMessage;
import parcel.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Activity activity;
    private HttpServer server;
    /**
     * Counted down once, by a download test or by tearDown; later countDown calls do nothing.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Filled with i modulo 256 in setUp, so 0..255 repeats and a misplaced chunk shows in the byte
     * comparison.
     */
    private final byte[] body = new byte[5000];
    /**
     * Synchronized because download callbacks may run off the test thread.
     */
    private final List<String> done = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 takes any free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f", x -> {
            // The declared length is the full 5000, so the client knows the size before any data
            // arrives.
            x.sendResponseHeaders(200, body.length);
            OutputStream o = x.getResponseBody();
            o.write(body, 0, 2048);
            o.flush();
            try { gate.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            o.write(body, 2048, body.length - 2048);
            o.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round so UI work posted by
     * background threads runs; a timeout fails the assertion.
     */
    private static void await(BooleanSupplier c) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.idle();
        }
    }

    private TrackPoint point(long time, int flags, double lat) {
        TrackPoint p = new TrackPoint();
        // Longitude is latitude + 1, so a swapped or lost coordinate shows: 1.5 comes back as 2.5.
        p.time = time; p.eventCode = flags; p.latitude = lat; p.longitude = lat + 1;
        return p;
    }

    // ParcelWriter: an object chunk with fixed, variable, null and array fields.
    @Test
    public void parcelWriterChunks() {
        Parcel p = Parcel.obtain();
        // The returned start position is passed back to finishObject, which completes the header
        // written here.
        int start = ParcelWriter.beginObject(p);
        ParcelWriter.writeInt(p, 2, 7);
        ParcelWriter.writeBoolean(p, 3, true);
        ParcelWriter.writeString(p, 4, "ab", false);
        ParcelWriter.writeString(p, 5, null, true);
        ParcelWriter.writeString(p, 6, null, false);
        ParcelWriter.writeParcelableArray(p, 7, new TrackPoint[]{point(5, 9, 1.5), null}, 0, false);
        ParcelWriter.finishObject(p, start);
        p.setDataPosition(0);
        // The object header has 0xffff in its top half; the int after it is the body length, the
        // total size minus these two 4-byte ints.
        assertEquals(0xffff0000 | 20293, p.readInt());
        assertEquals(p.dataSize() - 8, p.readInt());
        // A fixed field packs its size, 4, in the top 16 bits and its id in the low 16: the int
        // has id 2, and the boolean has id 3 and is stored as 1.
        assertEquals(0x00040002, p.readInt());
        assertEquals(7, p.readInt());
        assertEquals(0x00040003, p.readInt());
        assertEquals(1, p.readInt());
        // A string is variable-length: 0xffff plus id 4, then a length that must equal the bytes
        // readString consumes.
        assertEquals(0xffff0004, p.readInt());
        int len = p.readInt(), at = p.dataPosition();
        assertEquals("ab", p.readString());
        assertEquals(len, p.dataPosition() - at);
        // A null written with the flag true leaves a header of size 0; field 6, written with
        // false, leaves nothing, so the next header is field 7's.
        assertEquals(0x00000005, p.readInt());
        assertEquals(0xffff0007, p.readInt());
        len = p.readInt();
        at = p.dataPosition();
        // The array body holds the count 2, an int 32 before the TrackPoint, and a 0 for the null
        // element.
        assertEquals(2, p.readInt());
        assertEquals(32, p.readInt());
        TrackPoint back = TrackPoint.CREATOR.createFromParcel(p);
        assertEquals(9, back.eventCode);
        assertEquals(2.5, back.longitude, 0);
        assertEquals(0, p.readInt());
        assertEquals(len, p.dataPosition() - at);
        // Nothing follows the array.
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();
    }

    // SslTrustHelper: one cached platform-validating factory and the default hostname verifier.
    @Test
    public void sslTrustHelperOnHttps() throws Exception {
        // Port 1 is never contacted, since openConnection does not connect.
        HttpsURLConnection a = (HttpsURLConnection) new URL("https://127.0.0.1:1/").openConnection();
        HttpsURLConnection b = (HttpsURLConnection) new URL("https://127.0.0.1:1/").openConnection();
        a.setHostnameVerifier((h, s) -> true);
        SslTrustHelper.applyTrustAll(a);
        SslTrustHelper.applyTrustAll(b);
        // Both connections get the same factory instance, so it is built once and reused.
        assertSame(a.getSSLSocketFactory(), b.getSSLSocketFactory());
        // The lenient verifier set on a is replaced by the default one.
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), a.getHostnameVerifier());
        // A plain HTTP connection is accepted without an exception.
        SslTrustHelper.applyTrustAll((HttpURLConnection) url("/f").openConnection());
    }

    // ServiceBinder2 binds AppService; PackageChecker refuses a package absent or disabled.
    @Test
    public void serviceBinder2() throws Exception {
        Host.service();
        IBinder[] got = new IBinder[1];
        ServiceConnection c = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder s) { got[0] = s; }
            public void onServiceDisconnected(ComponentName n) { }
        };
        ServiceBinder2 sb = ServiceBinder2.getInstance();
        // With Host.service() registered, binding succeeds and the connection only arrives after
        // the looper idles.
        assertTrue(sb.bindService(activity, null, new Intent(activity, AppService.class), c, 1));
        Host.idle();
        assertSame(Host.service(), ((AppService.LocalBinder) got[0]).getService());
        sb.unbindService(activity, c);
        ComponentName absent = new ComponentName("x.absent", "x.S");
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(absent, new Binder());
        // The component is registered with the shadow, yet binding is refused because its package
        // isn't installed.
        assertFalse(sb.bindService(activity, null, new Intent().setComponent(absent), c, 1));
        // Disabling this app's own package by user makes the same binding to AppService fail.
        activity.getPackageManager().setApplicationEnabledSetting(activity.getPackageName(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertFalse(sb.bindService(activity, null, new Intent(activity, AppService.class), c, 1));
    }

    // Downloads: a file with its progress from a local server, then the dialog closes.
    @Test
    public void downloadWithProgress() throws Exception {
        File target = new File(activity.getFilesDir(), "d.bin");
        Downloads.downloadFile(activity, url("/f"), target, "Scarico", () -> done.add("ok"), () -> done.add("err"));
        // The progress dialog is already the latest dialog when downloadFile returns.
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        // While the server holds back the rest of the body, the dialog must already be determinate
        // with a max of 4.
        await(() -> d.getMax() == 4 && !d.isIndeterminate());
        // Releasing the server lets the remaining 2952 bytes through, and the dialog closes when
        // they are written.
        gate.countDown();
        await(() -> !d.isShowing());
        assertEquals(4, d.getProgress());
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals("[ok]", done.toString());
    }

    // Downloads errors: the error callback, or a message when there is none.
    @Test
    public void downloadErrors() throws Exception {
        File target = new File(activity.getFilesDir(), "e.bin");
        // No context is bound to /none, so the server answers 404 and reading the connection
        // throws FileNotFoundException.
        Downloads.downloadFile(activity, url("/none"), target, "Scarico", () -> done.add("ok"), () -> done.add("err"));
        await(() -> !done.isEmpty());
        assertEquals("[err]", done.toString());
        Downloads.downloadFile(activity, url("/none"), target, "Scarico", () -> done.add("ok"), null);
        // With no error callback, the progress dialog gives way to an alert naming the exception,
        // and done keeps only the first err.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("FileNotFoundException"));
        assertEquals("[err]", done.toString());
    }

    // The update: downloaded into Downloads and handed to the installer through the provider.
    @Test
    public void updateInstallIntent() throws Exception {
        // Released up front, so the server sends the whole body without pausing.
        gate.countDown();
        // Points the public directories at external storage so the Download folder resolves there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Downloads.downloadAndInstallUpdate(activity, url("/f"), R.string.app_name);
        Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i[0].getAction());
        // The file is handed over as a content URI from the app's provider, and the read grant is
        // the only flag set.
        assertEquals("com.syvoria.personaltracker.provider", i[0].getData().getAuthority());
        assertTrue(i[0].getData().getPath().endsWith("/personal-tracker-upgrade.apk"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i[0].getFlags());
        assertArrayEquals(body, Files.readAllBytes(new File(Environment
                .getExternalStoragePublicDirectory("Download"), "personal-tracker-upgrade.apk").toPath()));
    }

    // Device name and the centre's host:port.
    @Test
    public void deviceNameHostAndPort() {
        // When the model doesn't start with the manufacturer, the manufacturer is prefixed with
        // its first letter capitalised.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A52");
        assertEquals("Samsung SM-A52", Downloads.getDeviceName());
        // When the model already starts with the manufacturer, the model alone is used with its
        // first letter capitalised.
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("google pixel");
        assertEquals("Google pixel", Downloads.getDeviceName());
        // The host is the part before the colon, or the whole string when there is none; without a
        // port the given default is returned.
        assertEquals("centre.lan", Downloads.getHost("centre.lan:9100"));
        assertEquals("centre.lan", Downloads.getHost("centre.lan"));
        assertEquals("9100", Downloads.getPortOrDefault("centre.lan:9100", "9001"));
        assertEquals("9001", Downloads.getPortOrDefault("centre.lan", "9001"));
    }

    // Messages: toasts and the dialog whose OK runs the caller's action.
    @Test
    public void messages() {
        Messages.showLongToast(activity, "lungo");
        assertEquals("lungo", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        Messages.showShortToast(activity, "breve");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // OK runs the caller's listener and dismisses the dialog.
        Messages.showDialog(activity, "Titolo", "Testo", (dlg, w) -> done.add("ok"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Testo", shadowOf(d).getMessage().toString());
        assertEquals("Titolo", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("[ok]", done.toString());
        assertFalse(d.isShowing());
    }

    // NavnetMessage: the JSON the centre reads, dashed names, nulls left out, no HTML escaping.
    @Test
    public void navnetMessageJson() {
        NavnetMessage m = new NavnetMessage();
        // Only the set field appears: nulls are left out and the name is dashed.
        m.helpRequest = NavnetMessage.HELP_MAN_DOWN;
        assertEquals("{\"help-request\":\"MAN_DOWN\"}", m.toJsonText());
        m = NavnetMessage.prepareNavnetTagReport();
        // The < and & are written as is rather than escaped.
        m.navnetTagReport[0].addTag("T1", "a<b&c");
        m.navnetTagReport[0].latSito = 45;
        assertEquals("{\"navnet-tag-report\":[{\"tag-list\":[{\"id\":\"T1\",\"descr\":\"a<b&c\"}],\"lat-sito\":45}]}",
                m.toJsonText());
        // lat and lon appear as 0 though never set, while the other unset fields are left out.
        m = NavnetMessage.prepareNavnetSitePositioningMandatory();
        m.navnetSitePositioningMandatory.contratto = "C1";
        assertEquals("{\"navnet-site-positioning-mandatory\":{\"contratto\":\"C1\",\"lat\":0,\"lon\":0}}", m.toJsonText());
    }

    // NavnetDocument: a centre document in ISO-8859-1, its dates and the sites' addresses.
    @Test
    public void navnetDocumentParsing() throws Exception {
        // The text is encoded in ISO-8859-1, so the accented city name is a single byte that the
        // parser must read back in that charset.
        String json = "{\"login-result\":\"OK\",\"navnet-mode\":2,\"hbi\":{\"submit\":\"tx_config\","
                + "\"event_immobility_threshold\":50,\"privacyowner\":true},\"navnet-config\":{\"k\":\"v\"},"
                + "\"servizio-ispettivo\":{\"siti\":[{\"idsito\":3,\"wndopen\":\"2024-05-06 07:30\",\"indi\":\"Via Roma 1\","
                + "\"loca\":\"Centro\",\"citta\":\"Citt\u00e0\",\"cap\":\"00100\",\"prov\":\"RM\"},{\"indi\":\"A\",\"citta\":\"D\"}]}}";
        NavnetDocument doc = NavnetDocument.from(new ByteArrayInputStream(json.getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("OK", doc.loginResult);
        // navnet-mode 2 maps to MODE_TAG_ACQ.
        assertEquals(NavnetDocument.MODE_TAG_ACQ, doc.navnetMode);
        assertEquals("tx_config", doc.hbi.submit);
        assertEquals(Integer.valueOf(50), doc.hbi.event_immobility_threshold);
        assertTrue(doc.hbi.privacyowner);
        assertEquals("v", doc.navnetConfig.get("k"));
        NavnetDocument.TimedSite s = doc.servizioIspettivo.siti[0];
        // wndopen is parsed with the yyyy-MM-dd HH:mm pattern in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 07:30"), s.wndopen);
        // The map form joins street and locality with commas, then postcode, city and province
        // with spaces; the user form puts street, locality and city on CRLF-separated lines.
        assertEquals("Via Roma 1,Centro,00100 Citt\u00e0 RM", s.getGoogleReadableAddress());
        assertEquals("Via Roma 1\r\nCentro\r\nCitt\u00e0", s.getUserReadableAddress());
        s = doc.servizioIspettivo.siti[1];
        // With only street and city, the map form becomes "A, D " with a trailing space, and the
        // user form skips the missing locality.
        assertEquals("A, D ", s.getGoogleReadableAddress());
        assertEquals("A\r\nD", s.getUserReadableAddress());
    }

    // Issue 7: the log stores TrackPoints and returns them by range and event code, newest first.
    @Test
    public void logDatabaseRoundTrip() {
        LogDatabase db = new LogDatabase(activity);
        // Starts from an empty table whatever an earlier run left.
        db.clearLogs();
        long id = 0;
        // Times 100, 150, 199 and 200 with codes 1, 2, 1 and 1; insertLog returns the row id,
        // which is kept for the code-2 point.
        for (TrackPoint p : new TrackPoint[]{point(100, 1, 1), point(150, 2, 2), point(199, 1, 3), point(200, 1, 4)}) {
            long r = db.insertLog(p);
            if (p.eventCode == 2) id = r;
        }
        // Event code 0 selects every code and both bounds are excluded: of 100, 150, 199 and 200
        // only 199 and 150 remain, newest first.
        List<TrackPoint> all = db.queryLogs(0, 100, 200);
        assertEquals(2, all.size());
        assertEquals(199, all.get(0).time);
        assertEquals(150, all.get(1).time);
        assertEquals(3.0, all.get(0).latitude, 0);
        assertEquals(4.0, all.get(0).longitude, 0);
        // Code 1 over 0 to 300 finds the three points at 100, 199 and 200.
        assertEquals(3, db.queryLogs(1, 0, 300).size());
        TrackPoint one = db.getLog(id);
        assertEquals(id, one.id);
        assertEquals(2, one.eventCode);
        assertEquals(150, one.time);
        // An id that was never inserted gives null.
        assertNull(db.getLog(id + 100));
        db.clearLogs();
        assertTrue(db.queryLogs(0, 0, Long.MAX_VALUE).isEmpty());
        db.insertLog(point(100, 1, 1));
        // onUpgrade from 1 to 2 drops the stored rows and leaves a table that still accepts
        // inserts.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertTrue(db.queryLogs(0, 0, Long.MAX_VALUE).isEmpty());
        assertTrue(db.insertLog(point(100, 1, 1)) > 0);
    }
}
