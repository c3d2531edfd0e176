/*
 * Runs the app's link to an operations centre end to end. Each test starts a separate JVM running
 * stubs/centre/OperationsCentre.java on a free loopback port and points the app's preferences at
 * it, then checks both the app's screens and the lines the centre prints. A daemon thread copies
 * the centre's merged output into out, and next() consumes that text from the cursor seen, so
 * expected lines must be awaited in the order the centre prints them. command() writes to the
 * centre's stdin to make it send requests to the device. Every wait goes through await(), and
 * tearDown stops the link before killing the centre.
 */
package com.syvoria.personaltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * A StringBuffer because the reader thread appends while the test thread searches and slices
     * it; its methods are synchronized.
     */
    private final StringBuffer out = new StringBuffer();
    private Process centre;
    private SharedPreferences prefs;
    /**
     * port is the centre's listening port for the whole test. seen is the index in out before
     * which text is already consumed, so said() and next() never match the same occurrence twice.
     */
    private int port, seen;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a single test's activities and services, so it is cleared before
        // every test to keep one test's link state out of the next.
        NavnetCoreService.uploaderRunning = NavnetCoreService.linkUp = false;
        NavigationState.stopRequested = NavigationState.pendingRestart = NavigationState.pendingSetup = false;
        TrackingService.lastLocation = null;
        NavnetCoreService.setDeviceId(null);
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so the centre
        // process can bind the same number, which is then stored as rec_centre_udp_port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // The acceptance key carries the real versionCode, so the preset acceptance matches the
        // key the app reads.
        int version = Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(), 0).versionCode;
        // commit() writes synchronously, so the settings are in place before the service or
        // activity starts.
        prefs.edit().putString("udid", "T1").putString("rec_centre_ip", "127.0.0.1")
                .putString("rec_centre_udp_port", "" + port).putString("tracking_mode", "0")
                .putBoolean("eula_" + version, true).commit();
        Host.grantAll();
        // The centre must be listening before any test starts the service, since startCentre
        // blocks until it says so.
        startCentre();
    }

    @After
    public void tearDown() throws Exception {
        // The link is stopped first and awaited. The finally still kills the centre if that wait
        // times out, and waitFor releases the port before the next test.
        try {
            AppService.newServiceIntent(Host.app()).stopServiceFor(1).start();
            await("the link to stop", () -> !NavnetCoreService.uploaderRunning);
        } finally {
            centre.destroy();
            centre.waitFor();
        }
    }

    private void startCentre() throws Exception {
        // Runs the stub as a single-file source program with the same JDK as the tests and passes
        // the port as its argument. Merging stderr lets the centre's own errors show up in out
        // too.
        centre = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/centre/OperationsCentre.java", "" + port)
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(centre.getInputStream()));
        Thread t = new Thread(() -> {
            try {
                // The loop ends at end of stream when the process dies. Read errors after
                // destroy() are ignored for the same reason.
                for (String l; (l = in.readLine()) != null; ) out.append(l).append('\n');
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a read blocked on a stuck centre cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        // Startup is complete only once the centre prints listening. Nothing else may be sent
        // before that.
        await("the centre", () -> said("listening"));
    }

    /**
     * The centre reads one command per newline-terminated line. flush() pushes it through the
     * buffered pipe immediately.
     */
    private void command(String line) throws Exception {
        OutputStream o = centre.getOutputStream();
        o.write((line + "\n").getBytes());
        o.flush();
    }

    private boolean said(String text) {
        return out.indexOf(text, seen) >= 0;
    }

    /**
     * Waits for text, then returns everything from seen through the end of its first match and
     * moves seen past it. Example: with out "a\nlogin: device T1\n" and seen 0, next("login:
     * device T1") returns the first 18 characters and sets seen to 18, leaving the newline for the
     * next call.
     */
    private String next(String text) throws Exception {
        await(text, () -> said(text));
        int end = out.indexOf(text, seen) + text.length();
        String s = out.substring(seen, end);
        seen = end;
        return s;
    }

    /**
     * Polls every 100 ms for up to 10 s. The condition is checked before the deadline, so one
     * already true returns at once. Each retry calls Host.deliver() before sleeping, and on
     * timeout the assertion names what was awaited.
     */
    private static void await(String what, BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Host.deliver();
        }
    }

    private MainActivity startMain() throws Exception {
        Host.service();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.deliver();
        return main;
    }

    /**
     * Drawables loaded from the same resource share a ConstantState, so comparing those checks the
     * icon even though getDrawable returns new instances.
     */
    private void awaitStatus(MainActivity main, int text, int icon) throws Exception {
        TextView status = main.findViewById(R.id.txtConnStatus);
        await(main.getString(text), () -> main.getString(text).contentEquals(status.getText()));
        assertEquals(main.getDrawable(icon).getConstantState(),
                ((ImageView) main.findViewById(R.id.imgConnStatus)).getDrawable().getConstantState());
    }

    /**
     * getNextStartedActivity pops the queue, so other started intents are discarded while polling.
     * The one-element array lets the lambda hand the match out. The captured intent then builds
     * AlarmSentActivity, whose message text is returned.
     */
    private String alarmSent() throws Exception {
        Intent[] sent = new Intent[1];
        await("AlarmSentActivity", () -> {
            Intent i = shadowOf(Host.app()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AlarmSentActivity.class.getName())) sent[0] = i;
            return sent[0] != null;
        });
        AlarmSentActivity a = Robolectric.buildActivity(AlarmSentActivity.class, sent[0]).setup().get();
        return ((TextView) a.findViewById(R.id.txtAlarmSentMessage)).getText().toString();
    }

    @Test // 9: Home shows the link's status; the action-bar switch stops and starts the link
    public void homeStatusAndSwitch() throws Exception {
        MainActivity main = startMain();
        awaitStatus(main, R.string.err_connected, R.drawable.ic_connection_green);
        // Consuming the first login here makes the later next("login: device T1") match only the
        // login after the switch turns the link back on.
        next("login: device T1");
        Switch sw = (Switch) shadowOf(main).getOptionsMenu().findItem(R.id.enable_pt).getActionView();
        assertTrue(sw.isChecked() && sw.isClickable());
        sw.performClick();
        awaitStatus(main, R.string.err_disconnected, R.drawable.ic_connection_red_4);
        next("device T1 disconnected");
        // After switching off, the switch, the uploader flag and the comm service must all be off,
        // yet the switch stays clickable so it can restart the link.
        assertFalse(sw.isChecked() || NavnetCoreService.uploaderRunning || MainActivity.isCommServiceRunning(main));
        assertTrue(sw.isClickable());
        sw.performClick();
        awaitStatus(main, R.string.err_connected, R.drawable.ic_connection_green);
        next("login: device T1");
        assertTrue(sw.isChecked() && MainActivity.isCommServiceRunning(main));
    }

    @Test // 9: with presence checks on, the switch tells of them when it stops and starts the link
    public void switchWithPresenceCheck() throws Exception {
        // A non-zero presencecheck makes each switch press show a dialog, whose message is read
        // right after the click.
        prefs.edit().putInt("presencecheck", 30).commit();
        MainActivity main = startMain();
        awaitStatus(main, R.string.err_connected, R.drawable.ic_connection_green);
        Switch sw = (Switch) shadowOf(main).getOptionsMenu().findItem(R.id.enable_pt).getActionView();
        sw.performClick();
        assertEquals(main.getString(R.string.presence_disable), dialogMessage());
        awaitStatus(main, R.string.err_disconnected, R.drawable.ic_connection_red_4);
        sw.performClick();
        awaitStatus(main, R.string.err_connected, R.drawable.ic_connection_green);
        assertEquals(main.getString(R.string.presence_enabled), dialogMessage());
    }

    /**
     * Reads the newest alert dialog. If none was shown, getLatestAlertDialog gives null and this
     * throws.
     */
    private static String dialogMessage() {
        Host.idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test // 14: login, a position, a panic alarm, a presence confirmation and a photo reach the centre; "alarm received"
    public void eventsReachCentre() throws Exception {
        MainActivity main = startMain();
        awaitStatus(main, R.string.err_connected, R.drawable.ic_connection_green);
        // The fixed position reaches the centre printed to six decimals, here 45.500000,9.250000.
        Location l = new Location("gps");
        l.setLatitude(45.5);
        l.setLongitude(9.25);
        l.setTime(System.currentTimeMillis());
        TrackingService.lastLocation = l;
        AppService.newServiceIntent(main).selectService(1).newLocation().start();
        AppService.newServiceIntent(main).selectService(1).withEvent(EventType.POSITION.getCode()).start();
        Host.service().sendAndSaveEvent(EventType.ROBBERY.getCode());
        assertEquals(main.getString(R.string.alarm_received), alarmSent());
        // The centre's lines are consumed in the order they are expected after the alarm screen
        // appears. A reordering on the centre's side makes a later next() time out.
        next("event 35 type 1 attribute -1 attachment 0 at 45.500000,9.250000");
        next("event 54");
        next("PANIC");
        AppService.newServiceIntent(main).selectService(1).withEvent(EventType.PRESENCE_OK.getCode()).start();
        next("MAN_PRESENT");
        // The post-increment reserves an attachment id, and the file allegato.<id> in the files
        // dir holds the three bytes sent with the photo event.
        int id = NavnetCoreService.attachmentCounter++;
        java.nio.file.Files.write(new java.io.File(main.getFilesDir(), "allegato." + id).toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1});
        AppService.newServiceIntent(main).selectService(1).withEvent(EventType.PHOTO.getCode()).withCode(12).withFileProgress(id).withType(1).start();
        next("a JPEG image");
    }

    @Test // 14: with the centre down "centre not found", a link lost during the upload "not received", the alarm kept until the centre is back
    public void centreDown() throws Exception {
        // The centre is killed before the app starts, so the first connection fails and Home shows
        // err_centre_not_found.
        centre.destroy();
        centre.waitFor();
        MainActivity main = startMain();
        awaitStatus(main, R.string.err_centre_not_found, R.drawable.ic_connection_red_4);
        Host.service().sendAndSaveEvent(EventType.ROBBERY.getCode());
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread t = new Thread(() -> {
                try (Socket c = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    for (String l; (l = in.readLine()) != null && !l.startsWith("FILE"); )
                        c.getOutputStream().write(l.startsWith("LOGIN") ? "LOGIN 0\n".getBytes() : "ACK\n".getBytes());
                } catch (Exception ignored) {
                }
            });
            t.start();
            assertEquals(main.getString(R.string.err_alarm_received), alarmSent());
            // After the dropped upload the listener is closed, so startCentre can bind the port.
            // The PANIC line proves the alarm was kept and resent.
            t.join();
        }
        startCentre();
        next("PANIC");
    }

    @Test // 15: the centre reads the log page and the setup page, and sends a configuration that is saved
    public void remoteAdministration() throws Exception {
        // 25 saved events are more than one log page. The count uses split: 20 occurrences of
        // t_data_col give 21 pieces, hence length - 1.
        for (int i = 0; i < 25; i++) MainActivity.saveEvent(Host.app(), EventType.ROBBERY.getCode());
        Host.service();
        Host.deliver();
        next("login: device T1");
        // Commands are "doc " followed by JSON whose hbi.submit field selects the page or action
        // the centre requests.
        command("doc {\"hbi\":{\"submit\":\"start\"}}");
        String page = next("</html>");
        assertEquals(20, page.split("t_data_col").length - 1);
        command("doc {\"hbi\":{\"submit\":\"config_req\"}}");
        page = next("</html>");
        assertTrue(page.contains("127.0.0.1") && page.contains("" + port));
        assertFalse(page.contains("$"));
        command("doc {\"hbi\":{\"submit\":\"tx_config\",\"tracking_mode\":\"3\",\"app_pin\":\"1234\"}}");
        next(Host.app().getString(R.string.tit_saved_conf));
        assertEquals("3", prefs.getString("tracking_mode", null));
        assertEquals("1234", prefs.getString("app_pin", null));
        // A saved configuration is followed by a fresh login, consumed here before the next
        // request.
        next("login: device T1");
        prefs.edit().putString("info_center_mail", "ops$1@centre.test").commit();
        command("doc {\"hbi\":{\"submit\":\"config_req\"}}");
        assertTrue(next("</html>").contains("ops$1@centre.test"));
    }

    @Test // 15: the log's next page and search; a wrong tracking mode is refused while the rest is saved
    public void pagesSearchAndWrongMode() throws Exception {
        // The first two events are MAN_DOWN and the other 23 ROBBERY, so the second page has 25 -
        // 20 = 5 rows and the type search finds two.
        for (int i = 0; i < 25; i++)
            MainActivity.saveEvent(Host.app(), (i < 2 ? EventType.MAN_DOWN : EventType.ROBBERY).getCode());
        Host.service();
        Host.deliver();
        next("login: device T1");
        command("doc {\"hbi\":{\"submit\":\"start\"}}");
        next("</html>");
        command("doc {\"hbi\":{\"submit\":\"submit_next20\"}}");
        String page = next("</html>");
        assertEquals(5, page.split("t_data_col").length - 1);
        // On the last page the next20 button is rendered hidden, while prev20 carries no style
        // attribute.
        assertTrue(page.contains("value=\"submit_next20\" style=\"display:none;\""));
        assertFalse(page.contains("value=\"submit_prev20\" style"));
        command("doc {\"hbi\":{\"submit\":\"submit_search\",\"event_type\":2}}");
        page = next("</html>");
        assertEquals(2, page.split("t_data_col").length - 1);
        // Mode 7 is refused with an error naming the tracking mode, and the mode stays at "0" from
        // setUp, while app_pin in the same request is still saved.
        command("doc {\"hbi\":{\"submit\":\"tx_config\",\"tracking_mode\":\"7\",\"app_pin\":\"4321\"}}");
        next(Host.app().getString(R.string.error_parameter) + " " + Host.app().getString(R.string.tit_tracking_mode));
        assertEquals("0", prefs.getString("tracking_mode", null));
        assertEquals("4321", prefs.getString("app_pin", null));
        next("login: device T1");
    }
}
