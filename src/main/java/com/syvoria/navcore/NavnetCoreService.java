/*
 * Abstract Android service base that ties a native core library to device location updates and to
 * a queue of outgoing messages. Each fix goes through processLocation, which converts it to
 * whole-number units and stores it as the shared current position; while tracking is on, it also
 * checks zone, dwell and speed rules and raises events through subclass hooks. Queued messages
 * carry a copy of the position taken when they were queued; the native side reads the queue head
 * with checkTxQueue and removes it with notifyTxDone. initLocation loads the library and must run
 * before any native call; startCommunication then starts an uploader thread and the native loop
 * thread, and shutdown stops both. The static flags are shared by every instance.
 */
package com.syvoria.navcore;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;

import com.syvoria.personaltracker.NavigationState;
import com.syvoria.personaltracker.ServiceHolder;

import app.common.Downloads;
import java.nio.charset.StandardCharsets;
import app.common.Messages;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.DeflaterOutputStream;

/**
 * Core dell'applicazione.
 *
 * <p>Carica {@code libNavNETcore.so} e collega la libreria nativa con gli
 * aggiornamenti di posizione e la coda dei messaggi da trasmettere.
 */
public abstract class NavnetCoreService extends ServiceHolder implements LocationListener, TextToSpeech.OnInitListener {
    /**
     * Zone progress: 0 until a fix comes within zoneRadius of referenceLocation, then 1, then 2
     * once the device has stayed within 25 m for more than 10 s.
     */
    private static int zoneState;
    private static String deviceId;
    private static Location referenceLocation;
    private static boolean gpsEnabled;
    private static Location lastFix;
    public static boolean trackingEnabled;

    private TextToSpeech tts;
    private boolean ttsReady;
    protected TrackingSettings settings;
    private LocationManager locationManager;
    protected Handler uploadHandler;
    private HandlerThread uploadThread;
    /**
     * Fix time in epoch milliseconds; getPhoneStatus compares it with the clock to test whether
     * the fix is recent.
     */
    protected long lastFixTime;
    private int zoneRadius;
    protected boolean forceGps;
    private int speedThreshold;
    private long dwellMillis;
    /**
     * Queue size recorded at each link status report.
     */
    private int pendingTxCount;
    /**
     * Start point of the current stay, used by checkDwell; both dwell checks in processLocation
     * share it with dwellTriggered, so one can reset the other's anchor.
     */
    private Location anchorLocation;
    private boolean dwellTriggered;
    /**
     * Fix time in seconds of the last speed-limit event, used to allow at most one such event per
     * 60 s.
     */
    private long lastThrottleReport;
    public String hw_descr = Downloads.getDeviceName();

    public String servizio;
    public String operatore;
    public static boolean disableLocationManager = true;
    public static boolean uploaderRunning;
    private LocationListener gpsListener;
    /**
     * Held by uploader tasks while they call sendfile, so a thread that takes it waits for any
     * upload in progress.
     */
    protected final Object sendLock = new Object();
    /**
     * Next attachment id; saveAttachment uses it to name the file and then increments it.
     */
    public static int attachmentCounter = 1;
    public static boolean linkUp;
    public static boolean linkSuspended;

    public interface TrackingSettings {
        boolean isForceGps();

        int getZoneRadius();

        int getUpdateInterval();

        String getServerUrl();

        int getDwellSeconds();

        int getKeepAlive();

        int getServerPort();

        int getMinDistance();

        boolean isTtsEnabled();

        int getSpeedThreshold();
    }

    protected native int sendfile(int attachmentId, int eventCode, ByteBuffer buf);

    private native void runcore(String filesDir, String deviceId, String serverIP, int port, int pingTimeout);

    private native void stopcore();

    private native void preparamsg(int attribute, int type, int eventCode, int attachmentId, int latitude, int longitude, int speed, int bearing, int time);

    protected native void setinterrogabile(boolean interrogabile);

    /**
     * Latest position, written by storePosition and copied by enqueueMessage; both lock on this
     * object so a copy never mixes two fixes.
     */
    private TxMessage currentPosition = new TxMessage();
    /**
     * Messages waiting for the native core, oldest at the head; a message stays in the queue until
     * notifyTxDone removes it.
     */
    private ConcurrentLinkedQueue<TxMessage> txQueue = new ConcurrentLinkedQueue<>();
    private boolean coreRunning;
    /**
     * Set by stopTracking so that the communication thread calls runcore again instead of ending.
     */
    private boolean loopAgain;

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Removes the previous listener first so two GPS listeners are never registered at once; when
     * locationManager is null (initLocation leaves it null while disableLocationManager is set)
     * nothing happens.
     */
    private void restartGpsUpdates() {
        if (locationManager == null) return;
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
        final int reportCode = getDefaultEventCode();
        // A subclass that returns 0 from getDefaultEventCode gets no GPS listener at all.
        if (reportCode == 0) return;
        gpsListener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                //Non fare niente
            }

            @Override
            public void onProviderEnabled(String provider) {
                //Non fare niente
            }

            @Override
            public void onProviderDisabled(String provider) {
                //Non fare niente
            }

            @Override
            public void onLocationChanged(Location location) {
                processLocation(location);
                onPositionUpdate(location);
                // Each fix is queued as a type 1 report only while tracking is on; the position is
                // always stored.
                if (trackingEnabled) {
                    queueReport(1, reportCode);
                }
            }
        };
        int updateIntervalSec = settings.getUpdateInterval();
        int minDist = settings.getMinDistance();
        // The interval is raised to at least 2 s, so a setting of 0 requests updates every 2000
        // ms.
        if (updateIntervalSec < 2) updateIntervalSec = 2;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                updateIntervalSec * 1000L, minDist, gpsListener);
    }

    /**
     * Check if an event should be reported.
     */
    protected static boolean canReport(TrackingSettings settings, int casuale) {
        if (!trackingEnabled) {
            checkSettings(settings);
            return false;
        }
        return false;
    }

    /**
     * Returns true once per stay: when a fix is more than radius metres from the anchor, the
     * anchor moves to it and the trigger is re-armed; otherwise, once the fix time exceeds the
     * anchor time by dwellMs, it fires and is disarmed. Example with radius 50 and 60000 ms:
     * anchor at t=0, fix 40 m away at t=70 s returns true, and later fixes within 50 m return
     * false.
     */
    private boolean checkDwell(Location loc, int radius, long dwellMs) {
        float dist = loc.distanceTo(anchorLocation);
        if (dist > radius) {
            anchorLocation = new Location(loc);
            dwellTriggered = false;
        } else if (!dwellTriggered) {
            if (loc.getTime() - anchorLocation.getTime() > dwellMs) {
                dwellTriggered = true;
                return true;
            }
        }
        return false;
    }

    protected static boolean checkSettings(TrackingSettings settings) {
        return false;
    }

    protected int getDefaultEventCode() {
        return 35;
    }

    private void notifyStatus(String linkDescr, boolean b, int linkStatusCode) {

    }

    public abstract String getLinkDescription(int linkStatus);

    protected abstract int getLinkStatusCode(int linkStatus);

    abstract protected void notifyEvent(int logicId);


    /**
     * Start communication with server.
     */
    protected void startCommunication(int forceGps) {
        // uploaderRunning is static, so a second call from any instance returns while a core is
        // running.
        if (uploaderRunning) return;
        NavigationState.sendUpdateBroadcast(service, 9, 1);
        uploaderRunning = true;
        coreRunning = false;
        uploadThread = new HandlerThread("Syvoria.Uploader") {
            @Override
            protected void onLooperPrepared() {
                // new Handler() takes the looper of the thread it runs on, so posts to
                // uploadHandler run on the uploader thread; uploadFile needs this to have run
                // first.
                uploadHandler = new Handler();
            }
        };
        uploadThread.start();
        // Settings must be applied before the core thread starts, since the thread reads server
        // address, port and keep-alive from settings.
        applySettings();
        //comunicational loop.
        Thread coreThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loopAgain = true;
                // runcore blocks while the core runs; the flag is cleared before each run, so only
                // a stopTracking call during that run causes another pass.
                while (loopAgain) {
                    loopAgain = false;
                    runcore(service.getFilesDir()
                                    .getAbsolutePath()
                                    + File.separator,
                            deviceId, settings.getServerUrl(), settings.getServerPort(),
                            settings.getKeepAlive());
                }
                trackingEnabled = false;
                uploaderRunning = false;
                NavigationState.sendUpdateBroadcast(service, 8, 2);
                // Taking the lock waits for any sendfile call in progress on the uploader thread
                // to finish.
                synchronized (sendLock) {
                }
            }
        });

        coreThread.setName("Syvoria.CommunicationThread");
        coreThread.start();
    }

    abstract public void onLoginResult(String errore);

    /**
     * Reloads limits from settings, re-registers GPS updates with the new interval and distance,
     * and creates or shuts down the speech engine to match the TTS setting.
     */
    protected void applySettings() {
        if (!trackingEnabled) {
            setinterrogabile(false);
        }
        zoneRadius = settings.getZoneRadius();
        speedThreshold=settings.getSpeedThreshold();
        // Multiplying by a long keeps large second counts from overflowing int.
        dwellMillis = settings.getDwellSeconds() * 1000L;
        forceGps = settings.isForceGps();
        restartGpsUpdates();
        if (tts == null) {
            if (settings.isTtsEnabled()) {
                tts = new TextToSpeech(service, this);
            }
        } else if (!settings.isTtsEnabled()) {
            ttsReady = false;
            tts.shutdown();
            tts = null;
        }
    }

    protected void storePosition(int latitude, int longitude, int speed, int bearing, int time) {
        synchronized (currentPosition) {
            currentPosition.latitude = latitude;
            currentPosition.longitude = longitude;
            currentPosition.speed = speed;
            currentPosition.bearing = bearing;
            currentPosition.time = time;
        }
        // Passes the same values to the native core after the shared copy has been updated.
        notifyposition(latitude, longitude, speed, bearing, time);
    }

    protected void stopTracking() {
        // Setting loopAgain before stopping makes the communication thread run the core again.
        loopAgain = true;
        stopcore();
    }

    /**
     * Writes the block deflate-compressed to the private file allegato.<id>, encoding each char as
     * one ISO-8859-1 byte, then queues a type 1 message that refers to that id; for example, with
     * the counter at 1 it writes allegato.1, leaves the counter at 2 and returns 1.
     */
    protected int saveAttachment(String block,int eventCode) throws IOException {
        int currentId = attachmentCounter;
        attachmentCounter += 1;
        OutputStreamWriter fileStream = new OutputStreamWriter(new DeflaterOutputStream(service.openFileOutput("allegato." + currentId, Context.MODE_PRIVATE)), StandardCharsets.ISO_8859_1);
        try {
            fileStream.write(block, 0, block.length());
        } finally {
            // Closing in finally releases the file even if the write fails; the message is queued
            // only after a successful close.
            fileStream.close();
        }

        enqueueMessage(-1, 1, eventCode, currentId);
        return currentId;
    }

    protected void queueReport(int type, int eventCode) {
        enqueueMessage(-1, type, eventCode, 0);
    }

    protected void enqueueMessage(int attribute, int type, int eventCode, int attachmentId) {
        TxMessage msg = new TxMessage();
        msg.attribute = attribute;
        msg.type = type;
        msg.eventCode = eventCode;
        msg.attachmentId = attachmentId;

        // The message carries the position as it was when queued, not when it is sent.
        synchronized (currentPosition) {
            msg.latitude = currentPosition.latitude;
            msg.longitude = currentPosition.longitude;
            msg.speed = currentPosition.speed;
            msg.bearing = currentPosition.bearing;
            msg.time = currentPosition.time;
        }
        txQueue.add(msg);
    }

    abstract public void nuovaConsegna(String idRichiesta);

    abstract public void annullaIncarico(String ldr);

    abstract public String getUid(int casuale);

    abstract public int setTracciamentoAttivo(boolean status);

    abstract public void freeUid(int uid);

    /**
     * Passes the oldest queued message to the core, or stops the core if the queue is empty.
     */
    public int checkTxQueue() {
        // peek leaves the message queued, so further calls hand the same message to the core until
        // notifyTxDone removes it.
        TxMessage msg = txQueue.peek();
        if (msg == null) {
            stopIfActive();
            return 0;
        }
        preparamsg(msg.attribute, msg.type, msg.eventCode, msg.attachmentId,
                msg.latitude, msg.longitude, msg.speed, msg.bearing, msg.time);
        return 1;
    }

    /**
     * Packs device state into bits: the low 7 bits hold battery percent and 0x80 marks it as
     * known, 0x100 means at least 15 percent, 0x200 means the plugged extra is non-zero (a missing
     * extra reads as -1 and counts), 0x400 means the last fix is under 20 s old, and 0x800 means
     * GPS is enabled. Example: level 50, scale 100, unplugged, old fix, GPS off gives 50 | 0x80 |
     * 0x100 = 0x1B2.
     */
    public int getPhoneStatus() {
        Intent batteryStatus = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            batteryStatus = new Intent();
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int batteryPct = scale > 0 ? level * 100 / scale : -1, deviceStatus = 0;
        if (batteryPct >= 0) {
            if (batteryPct > 100) batteryPct = 100;
            deviceStatus |= batteryPct | 0x80;
        } else batteryPct = 0;
        deviceStatus |= (batteryPct >= 15) ? 0x100 : 0;
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        deviceStatus |= (plugged != 0) ? 0x200 : 0;
        if ((System.currentTimeMillis() - lastFixTime) / 1000 < 20) {
            deviceStatus |= 0x400;
        }
        return gpsEnabled ? deviceStatus | 0x800 : deviceStatus;
    }

    /**
     * Transform iso8859_1toUTF8 encoded bytes to a string.
     */
    public String iso8859_1toUTF8(ByteBuffer jbuf) {
        if (jbuf.limit() == 0) {
            return "";
        }
        // Copies the bytes that jbuf has left into a heap buffer sized to jbuf's limit, which
        // moves jbuf's position to its limit; a jbuf starting at position 0 fills the whole array.
        ByteBuffer nativeBuffer = ByteBuffer.allocate(jbuf.limit());
        nativeBuffer.put(jbuf);
        ((Buffer) nativeBuffer).position(0);
        return new String(nativeBuffer.array(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Transform a string to iso8859_1toUTF8 encoded bytes.
     */
    public ByteBuffer jstrToC(String symbol) {
        // ISO-8859-1 gives one byte per char for text in that set, so the capacity matches; a
        // direct buffer lets native code read the bytes in place.
        ByteBuffer jbuf = ByteBuffer.allocateDirect(symbol.length());
        jbuf.put(symbol.getBytes(StandardCharsets.ISO_8859_1));
        ((Buffer) jbuf).position(0);
        return jbuf;
    }

    public void notifyLinkStatus(int errorCode, boolean showNotification, int statusCode) {
        pendingTxCount = txQueue.size();
        // Status code 0 means the link is up and 3 means it is suspended; any other code clears
        // both flags.
        linkUp = (statusCode == 0);
        linkSuspended = (statusCode == 3);
        notifyStatus(getLinkDescription(errorCode), showNotification, getLinkStatusCode(statusCode));
    }

    public void notifyTxDone() {
        // Removes the message that checkTxQueue handed to the core, then reports status 0, which
        // sets linkUp.
        txQueue.poll();
        notifyLinkStatus(0, false,
                0);
    }

    @Override
    public void onLocationChanged(Location location) {
        processLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (canReport(settings, 48)) {
            notifyEvent(48);
            Messages.showShortToast(service, "GPS attivo\ninformazione trasmessa");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (canReport(settings, 49)) {
            notifyEvent(49);
            Messages.showShortToast(service, "GPS disattivato\ninformazione trasmessa");
        }
    }

    protected native void notifyposition(int latitude, int longitude, int speed,
                                         int bearing, int time);

    /**
     * Stores the position; if tracking is active, checks whether an event should be reported.
     */
    protected void processLocation(Location location) {
        // Converts m/s to km/h with truncation: 10 m/s gives 36.
        int speed = (int) (location.getSpeed() * 3.6);
        // lastFixTime keeps milliseconds; the position and the speed-limit check use seconds.
        long time = (lastFixTime = location.getTime()) / 1000;
        storePosition(
                (int) (location.getLatitude() * 1000000),
                (int) (location.getLongitude() * 1000000),
                speed,
                (int) location.getBearing(), (int) time);
        if (!trackingEnabled) return;
        lastFix = new Location(location);
        // The first fix after tracking starts becomes the anchor with the trigger disarmed, so
        // dwell events need the device to move away once first.
        if (anchorLocation == null) {
            anchorLocation = lastFix;
            dwellTriggered = true;
        }
        if (zoneState == 1) {
            // Runs before the user dwell check on the same anchor; a fix more than 25 m away moves
            // the anchor even if it is within 50 m.
            if (checkDwell(location, 25, 10000)) {
                zoneState = 2;
                onZoneStateChanged(true);
            }
        }
        if (dwellMillis > 0) {
            if (checkDwell(location, 50, dwellMillis)) {
                notifyEvent(7);
            }
        }
        if (speedThreshold > 0) {
            if (speed>speedThreshold) {
                // Speed events are spaced by more than 60 s of fix time: a report at t=100 blocks
                // further ones up to t=160.
                if (time>lastThrottleReport+60) {
                    lastThrottleReport=time;
                    notifyEvent(9);
                }
            }
        }
        if (zoneState == 0) {
            // Entering the zone needs a positive radius and a reference location; distanceTo
            // returns metres.
            if (zoneRadius > 0 && referenceLocation != null && location.distanceTo(referenceLocation) < zoneRadius) {
                zoneState = 1;
                onZoneStateChanged(false);
            }
        }
    }

    protected void onPositionUpdate(Location location) {
    }

    @Override
    public void onInit(int status) {
        // The speech engine is marked ready only if it started and Italian is available.
        if (status == TextToSpeech.SUCCESS && tts.setLanguage(Locale.ITALY) >= TextToSpeech.LANG_AVAILABLE) {
            ttsReady = true;
        }
    }

    abstract protected void onZoneStateChanged(boolean inside);

    protected void stopIfActive() {
        if (coreRunning) {
            stopcore();
        }
    }

    /**
     * Snapshot of one outgoing message with the position fields in the integer units set by
     * processLocation.
     */
    private static class TxMessage {
        int attribute, type, eventCode, attachmentId, latitude, longitude, speed, bearing, time;
    }


    /**
     * Runs sendfile on the uploader thread, holding sendLock; uploadHandler must already have been
     * created by startCommunication.
     */
    public void uploadFile(final int nr, final int eventCode, final ByteBuffer buf) {
        uploadHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   synchronized (sendLock) {
                                       sendfile(nr, eventCode, buf);
                                   }
                               }
                           }
        );
    }

    public void initLocation() {
        // Loads the native library; every native method of this class needs it.
        System.loadLibrary("NavNETcore");
        locationManager = disableLocationManager ? null :
                (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // getting GPS status
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0.0f, this);
            // GPS state is read once here and used by getPhoneStatus.
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

    }

    public static String getDeviceId(Context service){
        return deviceId;
    }


    /**
     * Stops the native core without setting loopAgain, so when runcore returns, the communication
     * thread ends and clears the running flags.
     */
    public void shutdown() {
        linkUp = false;
        stopcore();
        if (tts != null) {
            tts.shutdown();
        }
        if (uploadThread != null) {
            uploadThread.quit();
        }
    }
}
