/*
 * Runs as the app's tracking service on top of NavnetCoreService, turning start intents into
 * position, presence and panic reports, and answering incoming compressed documents with HTML
 * setup and event-log pages or with settings writes. handleStartCommand decides what to send from
 * the intent extras. Alarm messages are saved as attachments and remembered in pendingSends, so
 * that uploadFile can match each send result by file id and show the outcome. The static flags
 * pendingSetup, pendingRestart and stopRequested postpone restarts and stops until stopIfActive
 * runs. The log-paging fields keep their values between requests, so "next" and "previous" page
 * through the result of the last query.
 */
package com.syvoria.personaltracker;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;
import android.support.v4.content.LocalBroadcastManager;
import app.data.LogDatabase;
import app.data.MotionMode;
import app.data.TrackPoint;
import app.data.TrackingMode;
import navnet.NavnetDocument;
import navnet.NavnetMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

/**
 * Hooks that the core service calls back into; several of them have empty bodies or fixed results
 * here, so the behaviour lives in the methods with code below.
 */
public class NavigationState extends NavnetCoreService {

    /**
     * Event log queried by the log page requests in nuovaConsegna; it is created in initLocation.
     */
    LogDatabase eventLog;
    SharedPreferences prefs;
    /**
     * Typed settings reader used by the page builders, the alarm logic and the tracking-mode
     * checks; it is a separate instance from the inherited settings field, which initLocation
     * fills with another Settings2.
     */
    Settings2 settings2;

    @Override
    protected void notifyEvent(int reason) {}

    @Override
    public void initLocation() {
        super.initLocation();

        // The three static flags are shared by the whole class and outlive a single instance, so
        // they are cleared here; otherwise a stop or restart left over from an earlier run would
        // fire on this fresh start.
        setinterrogabile(true);
        NavnetCoreService.trackingEnabled = true;
        NavigationState.pendingSetup = false;
        NavigationState.stopRequested = false;
        NavigationState.pendingRestart = false;
        // handleStartCommand, the page builders and refreshAlarmState all read these fields, so
        // those methods rely on initLocation having run first.
        eventLog = new LogDatabase(context);
        settings = new Settings2(context);
        settings2 = new Settings2(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public String getUid(int pos) {
        return null;
    }

    @Override
    public void freeUid(int pos) {}


    @Override
    public void annullaIncarico(String idvasl){}

    @Override
    protected void onPositionUpdate(Location loc) {}


    /**
     * pendingSetup is set after a configuration is saved, pendingRestart when shutdown has to wait
     * for the uploader, and stopRequested by a non-forced stop_all; stopIfActive consumes each one
     * once and clears it.
     */
    static boolean pendingSetup;
    static boolean pendingRestart;
    static boolean stopRequested;
    /**
     * Inclusive bounds of the log query window; they persist between requests, so a search that
     * sends only one date keeps the other bound.
     */
    Date fromDate;
    Date toDate;
    /**
     * Result of the last log query; paging walks over this list with firstRow and lastRow and does
     * not query again.
     */
    ArrayList<TrackPoint> entries = new ArrayList<>();
    /**
     * Event type filter for the log query; buildLogPage also uses it to mark which radio button is
     * checked.
     */
    EventType eventFilter;
    /**
     * Both are computed by buildLogPage and gate the next and previous page requests in
     * nuovaConsegna.
     */
    boolean hasPrevPage;
    boolean hasNextPage;
    private NotificationCompat.Builder notifBuilder = null;
    private Notification notification = null;


    /**
     * Sends a local broadcast within the app, carrying a status text resource and an icon value;
     * notifyLinkStatus uses it to pass every link status change on to the UI.
     */
    public static void sendUpdateBroadcast(Context context, int commTextString, int commIconValue) {


        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.syvoria.intent.action.COMMSERVICE_UPDATE")
                .putExtra("comm_text_string", commTextString)
                .putExtra("comm_icon_value", commIconValue));
    }

    /**
     * Reads the whole stream as UTF-8 text in chunks of up to 1024 chars; a null stream gives an
     * empty string, and closing the stream is left to the caller, as loadAsset does.
     */
    public static String readStream(InputStream is) throws IOException {
        if (is==null)
            return "";
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }

        return writer.toString();
    }

    /**
     * Maps a link status code to a localized message by shifting the code up by one: -1 gives
     * err_centre_not_found, 0 gives err_connected, 3 gives err_assigned_id and 10 gives
     * err_network_unreachable, while codes 1 and 2 give null.
     */
    static String getErrorMessage(Context c, int x) {
        String[] msg = new String[]{
                c.getString(R.string.err_centre_not_found),
                c.getString(R.string.err_connected),
                null, null,
                c.getString(R.string.err_assigned_id),
                c.getString(R.string.err_no_more_license),
                c.getString(R.string.err_waiting_approvation),
                c.getString(R.string.err_device_changed),
                c.getString(R.string.err_disabled_id),
                c.getString(R.string.err_disconnected),
                c.getString(R.string.connecting),
                c.getString(R.string.err_network_unreachable)
        };
        // Valid input runs from -1 to 10, because the array holds twelve entries.
        return msg[x + 1];
    }

    /**
     * Loads a text asset through the base context's AssetManager; an IOException is printed and
     * turned into an empty string, so the page builders then get an empty template.
     */
    private String loadAsset(String name) {
        Context c = context.getBaseContext();
        AssetManager mgr = c.getAssets();
        try {
            // The stream is closed here after readStream has copied it fully into a string.
            InputStream is = mgr.open(name, AssetManager.ACCESS_STREAMING);
            String s = readStream(is);
            is.close();
            return s;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // sostituisce il segnaposto $fieldName$ con la stringa di risorsa omonima
    private String replacePlaceholder(String var,
                                      String fieldName, int p1, int p2, String html) {
        // Only acts when the placeholder name equals fieldName; it then replaces the span from the
        // opening $ at p1 to the closing $ at p2 with the string resource of the same name. For
        // example "ab$x$cd" with p1=2 and p2=4 becomes "ab" + value + "cd".
        if (var.equals(fieldName)) {
            // Resolves the name as a string resource in the package named by app_package_name; a
            // name with no matching string resource yields id 0, and getString then throws
            // Resources.NotFoundException.
            int resId = context.getResources().getIdentifier(fieldName, "string",
                    context.getResources().getString(R.string.app_package_name));
            html = html.substring(0, p1)
                    + context.getResources().getString(resId)
                    + html.substring(p2 + 1);
        }
        return html;
    }

    /**
     * Fills the setup page template: label placeholders get localized strings through
     * replacePlaceholder, and value placeholders get the current settings through replaceField.
     */
    public String buildSetupPage() {
        String html = loadAsset("setup_html_template.html");

        // Each pass takes the next pair of $ signs as one placeholder; text between a pair that
        // matches no known name stays as it is, dollar signs included, and the search goes on
        // after it.
        for (int next = 0; ; ) {
            int p1 = html.indexOf("$", next);
            // The closing $ is looked up only after the opening one, so $a$ and $b$ pair as two
            // placeholders and never as "$a$b$".
            int p2 = html.indexOf("$", p1 + 1);
            // The loop ends once no further opening $ exists at or after next.
            if (p1 < 0)
                break;
            String var = html.substring(p1 + 1, p2);
            // The search goes on after the placeholder, or after the value put in its place
            next = p2 + 1 - html.length();
            // Every call in a pass reuses the same p1 and p2, so each name must differ from all
            // the others; that way at most one call, or replaceField, changes html per pass, and
            // no later call splices stale offsets into text that was already changed.
            html = replacePlaceholder(var, "tit_recipients_opcenter_ip", p1, p2, html);
            html = replacePlaceholder(var, "tit_recipients_opcenter_tcp_port", p1, p2, html);
            html = replacePlaceholder(var, "tit_recipients_opcenter_udp_port", p1, p2, html);
            html = replacePlaceholder(var, "tit_recipients_opcenter_sms_number", p1, p2, html);
            html = replacePlaceholder(var, "tit_recipients_opcenter_phone_number", p1, p2, html);
            html = replacePlaceholder(var, "tit_pin", p1, p2, html);
            html = replacePlaceholder(var, "tit_default_position", p1, p2, html);
            html = replacePlaceholder(var, "tit_tracking_mode", p1, p2, html);
            html = replacePlaceholder(var, "tit_general_cat", p1, p2, html);
            html = replacePlaceholder(var, "tit_tracking_time_alarmed", p1, p2, html);
            html = replacePlaceholder(var, "tit_tracking_time", p1, p2, html);
            html = replacePlaceholder(var, "tit_transmit", p1, p2, html);
            html = replacePlaceholder(var, "sec_center", p1, p2, html);
            html = replacePlaceholder(var, "tit_remote_settings", p1, p2, html);
            html = replacePlaceholder(var, "tit_info_center_phone", p1, p2, html);
            html = replacePlaceholder(var, "tit_info_center_mail", p1, p2, html);
            html = replacePlaceholder(var, "tit_info_center_web", p1, p2, html);
            html = replacePlaceholder(var, "tit_presence_check_to", p1, p2, html);
            html = replacePlaceholder(var, "tit_presence_check_time", p1, p2, html);
            html = replacePlaceholder(var, "tit_presence_check_sound", p1, p2, html);
            html = replacePlaceholder(var, "tit_presence_send_location", p1, p2, html);
            html = replacePlaceholder(var, "tit_presence_privacy_owner", p1, p2, html);
            html = replacePlaceholder(var, "tit_log_page", p1, p2, html);
            html = replacePlaceholder(var, "tit_setup_page", p1, p2, html);
            html = replacePlaceholder(var, "presence_detect", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_arobbery_startcall", p1, p2, html);
            html = replacePlaceholder(var, "optDisabled", p1, p2, html);
            html = replacePlaceholder(var, "optAngle", p1, p2, html);
            html = replacePlaceholder(var, "optTrackingNever", p1, p2, html);
            html = replacePlaceholder(var, "optTrackingStandBy", p1, p2, html);
            html = replacePlaceholder(var, "optTrackingOnlyAlarm", p1, p2, html);
            html = replacePlaceholder(var, "optTrackingDefPos", p1, p2, html);
            html = replacePlaceholder(var, "optShake", p1, p2, html);
            html = replacePlaceholder(var, "tit_disconnect_with_screen_off", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_mandown_shake_threshold", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_mandown_mode", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_mandown_beep", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_mandown_prealarm", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_immobility_threshold", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_immobility", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_arobbery_prealarm", p1, p2, html);
            html = replacePlaceholder(var, "tit_immobility_enable", p1, p2, html);
            html = replacePlaceholder(var, "tit_immobility_time_detect", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_arobbery_beep", p1, p2, html);
            html = replacePlaceholder(var, "tit_check_gps_setting", p1, p2, html);
            html = replacePlaceholder(var, "open_location_settings", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_mandown", p1, p2, html);
            html = replacePlaceholder(var, "tit_event_arobbery", p1, p2, html);
            html = replacePlaceholder(var, "tit_enabled", p1, p2, html);
            html = replacePlaceholder(var, "tit_auto_answer_call", p1, p2, html);
            html = replacePlaceholder(var, "tit_start_at_boot", p1, p2, html);
            html = replacePlaceholder(var, "tit_saved_conf", p1, p2, html);
            // Runs last and only matches setting names such as rec_centre_ip, which never equal
            // any of the label names above.
            html = replaceField(var, p1, p2, html);
            // Worked numbers: in "$tit_pin$ rest" (length 14) p1=0 and p2=8, so next becomes
            // 9-14=-5; after the replacement with "PIN" the text "PIN rest" has length 8, so next
            // is -5+8=3, just past the inserted value.
            next += html.length();
        }
        return html;
    }

    // sostituisce il segnaposto con il valore attuale dell'impostazione
    private String replaceField(String var,int p1,int p2,String html){
        // Splices the current setting value in place of $var$; string concatenation turns numbers
        // and doubles into text, boolean settings become "checked" or an empty string for HTML
        // inputs, and an unknown name returns html unchanged.
        switch (var) {
            case "rec_centre_ip" :
                html = html.substring(0, p1)
                        + settings2.getServerUrl()
                        + html.substring(p2 + 1);
                break;
            case "rec_centre_tcp_port" :
                // The tcp port field is filled from getKeepAlive, which reads the
                // rec_centre_tcp_port key.
                html = html.substring(0, p1)
                        + settings2.getKeepAlive()
                        + html.substring(p2 + 1);
                break;
            case "rec_centre_udp_port" :
                // The udp port field is filled from getServerPort, which reads the
                // rec_centre_udp_port key.
                html = html.substring(0, p1)
                        + settings2.getServerPort()
                        + html.substring(p2 + 1);
                break;
            case "rec_centre_sms_number" :
                html = html.substring(0, p1)
                        + settings2.getRecCentreSms()
                        + html.substring(p2 + 1);
                break;
            case "rec_centre_phone_number" :
                html = html.substring(0, p1)
                        + settings2.getRecCentrePhone()
                        + html.substring(p2 + 1);
                break;
            case "app_pin" :
                html = html.substring(0, p1)
                        + settings2.getAppPin()
                        + html.substring(p2 + 1);
                break;
            //default position
            case "def_pos_longitude" :
                html = html.substring(0, p1)
                        + settings2.getDefPosLongitude()
                        + html.substring(p2 + 1);
                break;
            case "def_pos_latitude" :
                html = html.substring(0, p1)
                        + settings2.getDefPosLatitude()
                        + html.substring(p2 + 1);
                break;
            //tracking mode
            case "tracking_mode_1" : {
                // tracking_mode_1 to tracking_mode_4 form one radio group, mapped to TR_NEVER,
                // TR_STANDBY, TR_ONLY_ALARM and TR_DEF_POSITION; only the one equal to the stored
                // mode gets "checked".
                String ch = settings2.getTrackingMode() ==  TrackingMode.TR_NEVER ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "tracking_mode_2" : {
                String ch = settings2.getTrackingMode() ==  TrackingMode.TR_STANDBY ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "tracking_mode_3" : {
                String ch = settings2.getTrackingMode() ==  TrackingMode.TR_ONLY_ALARM ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "tracking_mode_4" : {
                String ch = settings2.getTrackingMode() ==  TrackingMode.TR_DEF_POSITION ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "tracking_time" : {
                html = html.substring(0, p1)
                        + settings2.getUpdateInterval()
                        + html.substring(p2 + 1);
                break;
            }
            case "tracking_time_alarmed" :
                html = html.substring(0, p1)
                        + settings2.getTrackingTimeAlarmed()
                        + html.substring(p2 + 1);
                break;
            case "auto_answer_call" :
                String ch1 = settings2.isAutoAnswerCall() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch1
                        + html.substring(p2 + 1);
                break;
            //mandown
            case "event_mandown_mode_1" : {
                // Same radio scheme for the mandown mode: _1 is MD_DISABLED, _2 is MD_ANGLE and _3
                // is MD_SHAKE.
                String ch = settings2.getMandownMode() ==  MotionMode.MD_DISABLED ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "event_mandown_mode_2" : {
                String ch = settings2.getMandownMode() ==  MotionMode.MD_ANGLE ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "event_mandown_mode_3" : {
                String ch = settings2.getMandownMode() ==  MotionMode.MD_SHAKE ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
                break;
            }
            case "event_mandown_shake_threshold" :
                html = html.substring(0, p1)
                        + settings2.getMandownShakeThreshold()
                        + html.substring(p2 + 1);
                break;
            case "must_restart_at_boot" :
                String ch2 = settings2.isMustRestartAtBoot() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch2
                        + html.substring(p2 + 1);
                break;
            case "event_arobbery_beep" :
                String ch3 = settings2.isArobberyBeep() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch3
                        + html.substring(p2 + 1);
                break;
            case "event_arobbery_prealarm" :
                html = html.substring(0, p1)
                        + settings2.getArobberyPrealarm()
                        + html.substring(p2 + 1);
                break;
            case "event_arobbery_startcall" :
                String ch4 = settings2.isArobberyStartCall() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch4
                        + html.substring(p2 + 1);
                break;
            case "event_immobility_enable" :
                String ch5 = settings2.isImmobilityEnabled() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch5
                        + html.substring(p2 + 1);
                break;
            case "event_immobility_threshold" :
                html = html.substring(0, p1)
                        + settings2.getImmobilityThreshold()
                        + html.substring(p2 + 1);
                break;
            case "event_immobility_detect_time" :
                html = html.substring(0, p1)
                        + settings2.getImmobilityDetectTime()
                        + html.substring(p2 + 1);
                break;
            case "event_immobility_beep" :
                String ch6 = settings2.isImmobilityBeep() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch6
                        + html.substring(p2 + 1);
                break;
            case "event_immobility_prealarm" :
                html = html.substring(0, p1)
                        + settings2.getImmobilityPrealarm()
                        + html.substring(p2 + 1);
                break;
            case "event_mandown_beep" :
                String ch7 = settings2.isMandownBeep() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch7
                        + html.substring(p2 + 1);
                break;
            case "event_mandown_prealarm" :
                html = html.substring(0, p1)
                        + settings2.getMandownPrealarm()
                        + html.substring(p2 + 1);
                break;
            case "info_center_phone" :
                html = html.substring(0, p1)
                        + settings2.getInfoCenterPhone()
                        + html.substring(p2 + 1);
                break;
            case "info_center_mail" :
                html = html.substring(0, p1)
                        + settings2.getInfoCenterMail()
                        + html.substring(p2 + 1);
                break;
            case "info_center_web" :
                html = html.substring(0, p1)
                        + settings2.getInfoCenterWeb()
                        + html.substring(p2 + 1);
                break;
            case "presenceto" :
                html = html.substring(0, p1)
                        + settings2.getPresenceTo()
                        + html.substring(p2 + 1);
                break;
            case "presencecheck" :
                html = html.substring(0, p1)
                        + settings2.getPresenceCheck()
                        + html.substring(p2 + 1);
                break;
            case "presencesound" :
                html = html.substring(0, p1)
                        + settings2.getPresenceSound()
                        + html.substring(p2 + 1);
                break;
            case "presencesendposition" :
                String ch10 = settings2.isPresenceSendPosition() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch10
                        + html.substring(p2 + 1);
                break;
            case "disconnect_with_screen_off" :
                String ch11 = settings2.isDisconnectWithScreenOff() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch11
                        + html.substring(p2 + 1);
                break;
            case "check_gps_setting" :
                String ch12 = settings2.isCheckGpsSetting() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch12
                        + html.substring(p2 + 1);
                break;
            case "privacyowner" :
                String ch14 = settings2.isPrivacyOwner() ? "checked" : "";
                html = html.substring(0, p1)
                        + ch14
                        + html.substring(p2 + 1);
                break;
        }
        return html;
    }

    /**
     * firstRow and lastRow are inclusive indices into entries for the page being shown; dateFrom
     * and dateTo are the window bounds formatted as dd/MM/yyyy for the log page fields.
     */
    int firstRow;
    int lastRow;
    String dateFrom;
    String dateTo;
    /**
     * Reschedules the presence check after a configuration change, using the presence check and
     * presence timeout settings.
     */
    private void refreshAlarmState() {
        int checkMinutes = settings2.getPresenceCheck();
        int checkTo = settings2.getPresenceTo();
        // With a positive check value it asks for a position, sets the next transmission of
        // service 1 to check plus timeout (30 and 5 give 35), and starts the check timer.
        if (checkMinutes > 0) {
            AppService.requestPosition(context, 1);
            AppService.newServiceIntent(context).selectService(1).withNextTx(checkMinutes + checkTo).start();
            AppService.newServiceIntent(context).presenceCheckTimerStart().start();
        } else {
            // A zero or negative check value sets the next transmission to 0 and stops the timeout
            // timer.
            AppService.newServiceIntent(context).selectService(1).withNextTx(0).start();
            AppService.newServiceIntent(context).presenceToTimerStop().start();
        }
    }

    /**
     * Reports the last fix held by TrackingService; without a fix nothing happens.
     */
    private void sendLastLocation() {
        Location loc = TrackingService.lastLocation;
        if (loc == null)
            return;
        lastFixTime = loc.getTime();
        // Converts to the integer units storePosition takes: degrees times 1e6 (45.123456 becomes
        // 45123456), speed from m/s to km/h (10 m/s becomes 36), bearing truncated, and fix time
        // from milliseconds to seconds.
        storePosition((int) (loc.getLatitude() * 1e6),
                (int) (loc.getLongitude() * 1e6),
                (int) (3.6 * loc.getSpeed()),
                (int) loc.getBearing(),
                (int) (lastFixTime / 1000));
    }

    /**
     * Queues a position report using the core service's default event code.
     */
    private void sendPosition() {
        queueReport(1, getDefaultEventCode());
    }

    /**
     * Typed access to the stored preferences; the TrackingSettings overrides that have nothing to
     * configure here return fixed values.
     */
    public static class Settings2 extends Setting.PrefsReader implements NavnetCoreService.TrackingSettings {
        public Settings2(Context context) {
            super(context);
        }

        public double getDefPosLongitude() {
            return getDouble("def_pos_longitude");
        }

        public double getDefPosLatitude() {
            return getDouble("def_pos_latitude");
        }


        /**
         * The stored value is used as an ordinal index, so a value outside 0..values().length-1
         * throws; tx_config uses isOrdinal before it stores this key to keep it in range.
         */
        public TrackingMode getTrackingMode() {
            int value = getIntOrFallback(Setting.tracking_mode);
            return TrackingMode.values()[value];
        }

        /**
         * Fixed answers for the core service: no forced GPS, and zero for zone radius, dwell,
         * minimum distance and speed threshold.
         */
        @Override
        public boolean isForceGps() {
            return false;
        }

        @Override
        public int getZoneRadius() {
            return 0;
        }

        @Override
        public int getUpdateInterval() {
            return getIntOrFallback(Setting.tracking_time);
        }

        @Override
        public String getServerUrl() {
            return  getString(Setting.rec_centre_ip);
        }

        @Override
        public int getDwellSeconds() {
            return 0;
        }

        /**
         * The keep-alive value is read from the rec_centre_tcp_port key.
         */
        @Override
        public int getKeepAlive() {
            return getIntOrFallback(Setting.rec_centre_tcp_port);
        }

        @Override
        public int getServerPort() {
            return getIntOrFallback(Setting.rec_centre_udp_port);
        }

        @Override
        public int getMinDistance() {
            return 0;
        }

        @Override
        public boolean isTtsEnabled() {
            return false;
        }

        @Override
        public int getSpeedThreshold() {
            return 0;
        }

        public String getAppPin() {
            return getString(Setting.app_pin);
        }

        public boolean isArobberyBeep() {
            return getBool(Setting.event_arobbery_beep);
        }

        public int getArobberyPrealarm() {
            return getIntOrFallback(Setting.event_arobbery_prealarm);
        }

        public boolean isArobberyStartCall() {
            return getBool(Setting.event_arobbery_startcall);
        }

        public boolean isAutoAnswerCall() {
            return getBool(Setting.auto_answer_call);
        }

        public boolean isBtButtonBeep() {
            return getBool(Setting.event_bt_button_beep);
        }

        public int getBtButtonPrealarm() {
            return getIntOrFallback(Setting.event_bt_button_prealarm);
        }

        public boolean isCheckGpsSetting() {
            return getBool(Setting.check_gps_setting);
        }

        public boolean isDisconnectWithScreenOff() {
            return getBool(Setting.disconnect_with_screen_off);
        }

        public int getImmobilityDetectTime() {
            return getIntOrFallback(Setting.event_immobility_detect_time);
        }

        public boolean isImmobilityEnabled() {
            return getBool(Setting.event_immobility_enable);
        }

        public boolean isImmobilityBeep() {
            return getBool(Setting.event_immobility_beep);
        }

        public int getImmobilityPrealarm() {
            return getIntOrFallback(Setting.event_immobility_prealarm);
        }

        public int getImmobilityThreshold() {
            return getInt(Setting.event_immobility_threshold);
        }

        public String getInfoCenterMail() {
            return getString(Setting.info_center_mail);
        }

        public String getInfoCenterPhone() {
            return getString(Setting.info_center_phone);
        }

        public String getInfoCenterWeb() {
            return getString(Setting.info_center_web);
        }

        /**
         * Same ordinal lookup as getTrackingMode, and tx_config guards this key the same way.
         */
        public MotionMode getMandownMode() {
            int value = getIntOrFallback(Setting.event_mandown_mode);
            return MotionMode.values()[value];
        }

        public int getMandownShakeThreshold() {
            return getInt(Setting.event_mandown_shake_threshold);
        }

        public boolean isMandownBeep() {
            return getBool(Setting.event_mandown_beep);
        }

        public int getMandownPrealarm() {
            return getIntOrFallback(Setting.event_mandown_prealarm);
        }

        public boolean isMustRestartAtBoot() {
            return getBool(Setting.must_restart_at_boot);
        }

        /**
         * refreshAlarmState treats a value of zero or less as the presence check being off.
         */
        public int getPresenceCheck() {
            return getInt(Setting.presencecheck);
        }

        public boolean isPresenceSendPosition() {
            return getBool(Setting.presencesendposition);
        }

        public int getPresenceSound() {
            return getInt(Setting.presencesound);
        }

        public int getPresenceTo() {
            return getInt(Setting.presenceto);
        }

        public boolean isPrivacyOwner() {
            return getBool(Setting.privacyowner);
        }

        public String getRecCentrePhone() {
            return getString(Setting.rec_centre_phone_number);
        }

        public String getRecCentreSms() {
            return getString(Setting.rec_centre_sms_number);
        }

        public int getTrackingTimeAlarmed() {
            return getIntOrFallback(Setting.tracking_time_alarmed);
        }


    }

    @Override
    public void nuovaConsegna(String filename) {
        NavnetDocument doc;
        try {
            // The file content is zlib-compressed, so it is read through an InflaterInputStream.
            doc = NavnetDocument.from(new InflaterInputStream(context.openFileInput(filename)));
        } catch (Exception e) {
            // A document that cannot be read or parsed is dropped without any reply.
            return;
        } finally {
            // The file is deleted in every case, whether parsing succeeded or not, so the same
            // document is never handled twice.
            context.deleteFile(filename);
        }
        // Documents without an hbi part cause no action.
        if (doc.hbi != null) {
            try {
                // "start" opens the log page with default values: all event types over the last
                // seven days.
                if ("start".equals(doc.hbi.submit)) {
                    Calendar cal = Calendar.getInstance();
                    // The window runs from midnight seven days ago up to 23:59:59 today; on the
                    // 10th, for example, it covers the 3rd at 00:00:00 through the 10th at
                    // 23:59:59.
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    fromDate = cal.getTime();
                    DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    dateFrom = df1.format(fromDate);
                    cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    toDate = cal.getTime();
                    dateTo = df1.format(toDate);
                    eventFilter = EventType.ALL;
                    // Shows the first page, rows 0 to 19.
                    firstRow = 0;
                    lastRow = 19;
                    // The log is queried with bounds in seconds, so the millisecond times are
                    // divided by 1000.
                    entries = eventLog.queryLogs(eventFilter.getCode(), fromDate.getTime() / 1000, toDate.getTime() / 1000);
                    // Page replies are all saved as attachments with code 55.
                    saveAttachment(buildLogPage(),55);
                } else if ("config_req".equals(doc.hbi.submit)) {
                    String s = (buildSetupPage());
                    saveAttachment(s,55);
                } else if ("tx_config".equals(doc.hbi.submit) ) {
                    try {
                        // A statussave marker is sent at once, before anything is written; the
                        // final reply repeats it with the result text appended.
                        saveAttachment("<metactrl replace=\"statussave\"/>",55);
                        String errParam = "";
                        // Fields that are null in the document are skipped, so their stored values
                        // stay unchanged.
                        SharedPreferences.Editor edit = prefs.edit();
                        //booleani
                        if (doc.hbi.check_gps_setting != null) {
                            edit.putBoolean("check_gps_setting", doc.hbi.check_gps_setting);
                        }
                        if (doc.hbi.event_arobbery_beep != null) {
                            edit.putBoolean("event_arobbery_beep", doc.hbi.event_arobbery_beep);
                        }
                        if (doc.hbi.event_immobility_enable != null) {
                            edit.putBoolean("event_immobility_enable", doc.hbi.event_immobility_enable);
                        }
                        if (doc.hbi.event_arobbery_startcall != null) {
                            edit.putBoolean("event_arobbery_startcall", doc.hbi.event_arobbery_startcall);
                        }
                        if (doc.hbi.must_restart_at_boot != null) {
                            edit.putBoolean("must_restart_at_boot", doc.hbi.must_restart_at_boot);
                        }
                        if (doc.hbi.auto_answer_call != null) {
                            edit.putBoolean("auto_answer_call", doc.hbi.auto_answer_call);
                        }
                        if (doc.hbi.event_mandown_beep != null) {
                            edit.putBoolean("event_mandown_beep", doc.hbi.event_mandown_beep);
                        }
                        if (doc.hbi.event_immobility_beep != null) {
                            edit.putBoolean("event_immobility_beep", doc.hbi.event_immobility_beep);
                        }
                        if (doc.hbi.disconnect_with_screen_off != null) {
                            edit.putBoolean("disconnect_with_screen_off", doc.hbi.disconnect_with_screen_off);
                        }
                        //stringhe
                        if (doc.hbi.event_arobbery_prealarm != null) {
                            edit.putString("event_arobbery_prealarm", doc.hbi.event_arobbery_prealarm);
                        }
                        if (doc.hbi.event_immobility_detect_time != null) {
                            edit.putString("event_immobility_detect_time", doc.hbi.event_immobility_detect_time);
                        }
                        if (doc.hbi.app_pin != null) {
                            edit.putString("app_pin", doc.hbi.app_pin);
                        }
                        if (doc.hbi.event_mandown_prealarm != null) {
                            edit.putString("event_mandown_prealarm", doc.hbi.event_mandown_prealarm);
                        }
                        if (doc.hbi.event_immobility_prealarm != null) {
                            edit.putString("event_immobility_prealarm", doc.hbi.event_immobility_prealarm);
                        }
                        // The mode is written only if it parses as a valid MotionMode ordinal;
                        // otherwise its localized title is added to the error list and the old
                        // value stays.
                        if (doc.hbi.event_mandown_mode != null) {
                            if (isOrdinal(doc.hbi.event_mandown_mode, MotionMode.values().length)) {
                                edit.putString("event_mandown_mode", doc.hbi.event_mandown_mode);
                            } else {
                                errParam += context.getString(R.string.tit_event_mandown_mode);
                            }
                        }
                        //int need convert
                        if (doc.hbi.event_mandown_shake_threshold != null) {
                            // Both thresholds must lie within 0 to 100 inclusive; a value outside
                            // that range is not written and its title is added to errParam.
                            if (doc.hbi.event_mandown_shake_threshold >= 0 && doc.hbi.event_mandown_shake_threshold <= 100) {
                                edit.putInt("event_mandown_shake_threshold", doc.hbi.event_mandown_shake_threshold);
                            } else {
                                errParam += context.getString(R.string.tit_event_mandown_shake_threshold);

                            }
                        }
                        if (doc.hbi.event_immobility_threshold != null) {
                            if (doc.hbi.event_immobility_threshold >= 0 && doc.hbi.event_immobility_threshold <= 100) {
                                edit.putInt("event_immobility_threshold", doc.hbi.event_immobility_threshold);
                            } else {
                                errParam += context.getString(R.string.tit_event_immobility_threshold);
                            }
                        }

                        // These values are written as strings exactly as received, without checks.
                        if (doc.hbi.rec_centre_ip != null) {
                            edit.putString("rec_centre_ip", doc.hbi.rec_centre_ip);
                        }
                        if (doc.hbi.rec_centre_tcp_port != null) {
                            edit.putString("rec_centre_tcp_port", doc.hbi.rec_centre_tcp_port);
                        }
                        if (doc.hbi.rec_centre_udp_port != null) {
                            edit.putString("rec_centre_udp_port", doc.hbi.rec_centre_udp_port);
                        }
                        if (doc.hbi.rec_centre_sms_number != null) {
                            edit.putString("rec_centre_sms_number", doc.hbi.rec_centre_sms_number);
                        }
                        if (doc.hbi.rec_centre_phone_number != null) {
                            edit.putString("rec_centre_phone_number", doc.hbi.rec_centre_phone_number);
                        }
                        if (doc.hbi.tracking_time != null) {
                            edit.putString("tracking_time", doc.hbi.tracking_time);
                        }
                        if (doc.hbi.tracking_time_alarmed != null) {
                            edit.putString("tracking_time_alarmed", doc.hbi.tracking_time_alarmed);
                        }
                        if (doc.hbi.tracking_mode != null) {
                            if (isOrdinal(doc.hbi.tracking_mode, TrackingMode.values().length)) {
                                edit.putString("tracking_mode", doc.hbi.tracking_mode);
                            } else {
                                errParam += context.getString(R.string.tit_tracking_mode);
                            }
                        }
                        if (doc.hbi.info_center_mail != null) {
                            edit.putString("info_center_mail", doc.hbi.info_center_mail);
                        }
                        if (doc.hbi.info_center_phone != null) {
                            edit.putString("info_center_phone", doc.hbi.info_center_phone);
                        }
                        if (doc.hbi.info_center_web != null) {
                            edit.putString("info_center_web", doc.hbi.info_center_web);
                        }
                        //gestione privacy
                        if (doc.hbi.privacyowner != null) {
                            // Besides storing the flag, it broadcasts toogle_visible as 1 or 0 on
                            // the same action sendUpdateBroadcast uses, so the UI can show or hide
                            // its toggle at once.
                            edit.putBoolean("privacyowner", doc.hbi.privacyowner);
                            LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
                            Intent modeIntent = new Intent("com.syvoria.intent.action.COMMSERVICE_UPDATE");
                            if (doc.hbi.privacyowner) {
                                modeIntent.putExtra("toogle_visible", 1);
                            } else {
                                modeIntent.putExtra("toogle_visible", 0);
                            }
                            localBroadcaster.sendBroadcast(modeIntent);

                        }
                        //presence
                        if (doc.hbi.presencesendposition != null) {
                            edit.putBoolean("presencesendposition", doc.hbi.presencesendposition);
                        }
                        if (doc.hbi.presencecheck != null) {
                            edit.putInt("presencecheck", doc.hbi.presencecheck);
                        }
                        if (doc.hbi.presenceto != null) {
                            edit.putInt("presenceto", doc.hbi.presenceto);
                        }
                        if (doc.hbi.presencesound != null) {
                            edit.putInt("presencesound", doc.hbi.presencesound);
                        }
                        // commit writes synchronously, so the settings are stored before the reply
                        // and before stopIfActive rereads them.
                        edit.commit();
                        String replaceString = "<metactrl replace=\"statussave\"/>";
                        // The error titles are appended back to back after error_parameter; if
                        // there are none, the saved-confirmation text is sent instead.
                        if (errParam.length() > 0) {
                            replaceString += context.getString(R.string.error_parameter)+ " " + errParam;
                        } else {
                            replaceString += context.getString(R.string.tit_saved_conf);
                        }
                        saveAttachment(	replaceString,55);
                    } catch (IOException e) {
                    }

                    // This is set even when sending a reply failed, so the next stopIfActive
                    // restarts services 1, 3 and 6 with the new settings.
                    pendingSetup = true;
                } else if ("submit_next20".equals(doc.hbi.submit)) {
                    String htmlResp;
                    // Without a next page the request is ignored and no reply is sent.
                    if (!hasNextPage)
                        return;
                    // Moves the window forward by 20 over the same entries; with 45 entries the
                    // pages are 0-19, 20-39 and 40-59, and buildLogPage cuts the last one to
                    // 40-44.
                    firstRow += 20;
                    lastRow += 20;
                    htmlResp = buildLogPage();
                    saveAttachment(htmlResp,55);
                } else if ("submit_prev20".equals(doc.hbi.submit)) {
                    String htmlResp;
                    if (!hasPrevPage)
                        return;
                    firstRow -= 20;
                    // lastRow is rebuilt from firstRow because buildLogPage may have cut it on the
                    // last page; from 40-44 this gives 20-39 and not 20-24.
                    lastRow = firstRow + 19;
                    htmlResp = buildLogPage();
                    saveAttachment(htmlResp,55);
                } else if ("submit_search".equals(doc.hbi.submit)) {
                    try {
                        String htmlResp;
                        Calendar cal;
                        // Fields the request leaves out keep the values of the previous start or
                        // search.
                        if (doc.hbi.event_type != null) {
                            eventFilter = EventType.fromCode(doc.hbi.event_type);
                        }
                        // The date is parsed as dd/MM/yyyy and moved to the start of that day,
                        // while date_to is moved to 23:59:59, so both end days are fully included.
                        if (doc.hbi.date_from != null) {
                            DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                            Date d = df1.parse(doc.hbi.date_from);
                            cal = Calendar.getInstance();
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            fromDate = cal.getTime();
                            dateFrom = df1.format(fromDate);
                        }
                        if (doc.hbi.date_to != null) {
                            DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                            Date d = df1.parse(doc.hbi.date_to);
                            cal = Calendar.getInstance();
                            cal.setTime(d);
                            cal.set(Calendar.HOUR_OF_DAY, 23);
                            cal.set(Calendar.MINUTE, 59);
                            cal.set(Calendar.SECOND, 59);
                            toDate = cal.getTime();
                            dateTo = df1.format(toDate);
                        }
                        // A new search always starts at the first page.
                        firstRow = 0;
                        lastRow = 19;
                        entries.clear();
                        entries = eventLog.queryLogs(eventFilter.getCode(), fromDate.getTime() / 1000, toDate.getTime() / 1000);
                        htmlResp = buildLogPage();
                        saveAttachment(htmlResp,55);
                    } catch (ParseException e) {
                    }
                }
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Checks that the string is an integer in 0..count-1 after trimming: with count 3, "2" and " 1
     * " pass, while "3", "-1" and "x" fail.
     */
    private static boolean isOrdinal(String value, int count) {
        try {
            int v = Integer.parseInt(value.trim());
            return v >= 0 && v < count;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Builds the log page from three parts: the header template with labels, filter values and
     * radio states; one table row per entry from firstRow to lastRow; and the footer with the
     * paging buttons.
     */
    public String buildLogPage() {
        String html = loadAsset("log_header.html");

        for (int next = 0; ; ) {
            int p1 = html.indexOf("$", next);
            int p2 = html.indexOf("$", p1 + 1);
            if (p1 < 0)
                break;
            String var = html.substring(p1 + 1, p2);
            // Same offset technique as buildSetupPage, so the search goes on right after each
            // inserted value.
            next = p2 + 1 - html.length();
            html = replacePlaceholder(var, "tit_log_page", p1, p2, html);
            html = replacePlaceholder(var, "tit_setup_page", p1, p2, html);
            html = replacePlaceholder(var, "tit_filter_type", p1, p2, html);
            html = replacePlaceholder(var, "none", p1, p2, html);
            html = replacePlaceholder(var, "panic", p1, p2, html);
            html = replacePlaceholder(var, "man_down", p1, p2, html);
            html = replacePlaceholder(var, "position", p1, p2, html);
            html = replacePlaceholder(var, "tit_filter_from", p1, p2, html);
            html = replacePlaceholder(var, "tit_filter_to", p1, p2, html);
            html = replacePlaceholder(var, "search", p1, p2, html);
            html = replacePlaceholder(var, "tit_filter_date_time", p1, p2, html);
            html = replacePlaceholder(var, "map", p1, p2, html);
            // dateFrom and dateTo are only set by the start and search requests, so they are set
            // before this page is built.
            if (var.equals("date_from")) {
                html = html.substring(0, p1)
                        + dateFrom
                        + html.substring(p2 + 1);
            }
            if (var.equals("date_to")) {
                html = html.substring(0, p1)
                        + dateTo
                        + html.substring(p2 + 1);
            }
            // One radio per filter: ev_type_0 is ALL, _1 ROBBERY, _2 MAN_DOWN and _4 POSITION.
            if (var.equals("ev_type_0")) {
                String ch = eventFilter == EventType.ALL ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
            }
            if (var.equals("ev_type_1")) {
                String ch = eventFilter == EventType.ROBBERY ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
            }
            if (var.equals("ev_type_2")) {
                String ch = eventFilter == EventType.MAN_DOWN ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
            }
            if (var.equals("ev_type_4")) {
                String ch = eventFilter == EventType.POSITION ? "checked" : "";
                html = html.substring(0, p1)
                        + ch
                        + html.substring(p2 + 1);
            }
            next += html.length();
        }

        // There is a previous page whenever the view does not start at row 0.
        hasPrevPage = firstRow != 0;

        // When the page would run past the end, lastRow is cut to the last entry and there is no
        // next page; with no entries it becomes -1 and no rows are written.
        if (lastRow + 1 > entries.size()) {
            lastRow = entries.size() - 1;
            hasNextPage = false;
        } else
            hasNextPage = true;

        String html1 = "";
        // The time of each entry is in seconds and is multiplied by 1000 for formatting; rows with
        // latitude 0 get no geo link, and a divider row goes between rows but not after the last
        // one.
        for (int i = firstRow; i <= lastRow; ++i) {
            html1 += "<TR><TD class=ItemLeft id = \"t_data_col\">"
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(entries.get(i).time * 1000L)
                    + "</TD><TD class=ItemLeft id = \"t_type_col\">"
                    + EventType.getLabelForCode(context, entries.get(i).eventCode)
                    + "</TD><TD class=ItemLeft id = \"t_map_col\">"
                    + (entries.get(i).latitude != 0 ? "<a href=geo:\""
                    + entries.get(i).latitude + ","
                    + entries.get(i).longitude + "\">"
                    + entries.get(i).latitude + ","
                    + entries.get(i).longitude + "</a>" : "")
                    + "</TD></TR>\r\n";
            if (i < lastRow) {
                html1 += "<TR><TD colspan=3 class=divider><hr></TD></TR>";
            }
        }

        // The footer hides the previous and next buttons with display:none when hasPrevPage or
        // hasNextPage is false.
        String footer = loadAsset("log_footer.html");
        for (int next = 0; ; ) {
            int p1 = footer.indexOf("$", next);
            int p2 = footer.indexOf("$", p1 + 1);
            if (p1 < 0)
                break;
            String var = footer.substring(p1 + 1, p2);
            next = p2 + 1 - footer.length();
            if (var.equals("prev_disabled")) {
                String ch = !hasPrevPage ? "style=\"display:none;\"" : "";
                footer = footer.substring(0, p1)
                        + ch
                        + footer.substring(p2 + 1);
            }
            if (var.equals("next_disabled")) {
                String ch = hasNextPage ? "" : "style=\"display:none;\"";
                footer = footer.substring(0, p1)
                        + ch
                        + footer.substring(p2 + 1);
            }
            next += footer.length();
        }
        // The three parts are joined in order: header, rows, footer.
        return html + html1 + footer;
    }




    /**
     * Every valid index, 0 to 3, maps to the same status icon.
     */
    @Override
    protected int getLinkStatusCode(int index) {
        int[] codes = new int[] { R.drawable.ic_stat_name , R.drawable.ic_stat_name, R.drawable.ic_stat_name, R.drawable.ic_stat_name };
        return codes[index];
    }

    /**
     * The link status is passed on unchanged, so status -1 to 10 maps through the shifted table in
     * getErrorMessage.
     */
    @Override
    public String getLinkDescription(int linkStatus) {
        return getErrorMessage(context, linkStatus);
    }

    @Override
    public void onLoginResult(String codice){}

    /**
     * Runs the core handling first, then broadcasts the same code and icon to the UI.
     */
    @Override
    public void notifyLinkStatus(int errorCode, boolean showNotification, int iconaStatus){
        super.notifyLinkStatus(errorCode, showNotification, iconaStatus);
        sendUpdateBroadcast(context, errorCode, iconaStatus);
    }

    /**
     * Calls the inherited shutdown directly, bypassing the override below, so the deferred paths
     * can really stop without coming back to check the uploader.
     */
    public void stopService() {
        super.shutdown();
    }

    /**
     * While the uploader is running, stopping is postponed: pendingRestart makes stopIfActive call
     * stopService later.
     */
    @Override
    public void shutdown() {
        if (!NavnetCoreService.uploaderRunning) {
            stopService();
        } else {
            NavigationState.pendingRestart = true;
        }
    }

    /**
     * Alarm and photo sends waiting for an upload result. handleStartCommand adds to it and the
     * runnable posted by uploadFile reads and removes from it, so each call is synchronized.
     */
    List<PendingSend> pendingSends = Collections.synchronizedList(new ArrayList<PendingSend>());

    /**
     * Pairs an attachment file id with the event type it was sent for, so an upload result can be
     * turned into the right message.
     */
    private class PendingSend {
        private int fileId;
        private EventType eventType;

        PendingSend(int fileId, EventType eventType) {
            this.fileId = fileId;
            this.eventType = eventType;
        }

        public EventType getEventType() {
            return eventType;
        }

        public int getFileId() {
            return fileId;
        }
    }

    public static int lastStatus;

    /**
     * Sends the file on the upload handler; afterwards it looks for pending sends with the same
     * file id and reports success (result 0) or failure to the user.
     */
    @Override
    public void uploadFile(final int fileId, final int eventType, final ByteBuffer buffer) {

        uploadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Holding sendLock serializes the upload and the pendingSends check against other
                // uploads.
                synchronized (sendLock) {
                    int result = sendfile(fileId, eventType, buffer);
                    for (int i=0; i<pendingSends.size(); i++) {
                        if (pendingSends.get(i).getFileId() == fileId) {
                            final App app = (App) context.getApplicationContext();
                            int dialogTextId;
                            if (result == 0) {
                                // A successful PRESENCE_OK send is removed with no message and
                                // ends the run; a failed one still shows the error text.
                                if (pendingSends.get(i).getEventType() == EventType.PRESENCE_OK) {
                                    pendingSends.remove(i);
                                    return;
                                }
                                dialogTextId = R.string.alarm_received;
                            } else {
                                dialogTextId = R.string.err_alarm_received;
                            }
                            //se l'app e' inizializzata passo i dati all'activity che crea il dialog
                            if (app.isInitialized()) {
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // service context; the activity gets the text id and the alarm
                                // code.
                                Intent alarmIntent = new Intent(context,AlarmSentActivity.class);
                                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                alarmIntent.putExtra("type_send",dialogTextId);
                                alarmIntent.putExtra("type_alarm",pendingSends.get(i).getEventType().getCode());
                                context.startActivity(alarmIntent);
                                pendingSends.remove(i);
                            } else {
                                // Before the app is initialized it shows a notification instead;
                                // only the activity path and the silent PRESENCE_OK path remove
                                // the entry from pendingSends.
                                AppService.newServiceIntent(context).showNotificationMessage(dialogTextId, 0, pendingSends.get(i).getEventType().getCode()).start();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onZoneStateChanged(boolean isInZone) {}





    @Override
    public int setTracciamentoAttivo (boolean isActive) {

        if (!isActive && MainActivity.isTrackingInAlarm(context)) {//se devono essere sospesi i servizi e siamo in allarme controllo il tipo

            // In standby mode service 3 is selected again; in alarm-only mode service 3 is
            // stopped. Both close the timeout dialog and clear the alarm flag, so they return 0.
            if (settings2.getTrackingMode() ==  TrackingMode.TR_STANDBY) {
                AppService.newServiceIntent(context).selectService(3).start();
                if (MainActivity.timeoutDialog != null) {
                    MainActivity.timeoutDialog.dismiss();
                }
                MainActivity.setTrackingInAlarm(context, false);
                return 0;
            } else if (settings2.getTrackingMode() ==  TrackingMode.TR_ONLY_ALARM) {
                AppService.newServiceIntent(context).stopServiceFor(3).start();
                if (MainActivity.timeoutDialog != null) {
                    MainActivity.timeoutDialog.dismiss();
                }
                MainActivity.setTrackingInAlarm(context, false);
                return 0;
            }
        }
        // Other tracking modes keep the alarm, so 1 is returned even for a request to stop.
        if (MainActivity.isTrackingInAlarm(context)) {
            return 1;
        }
        return 0;
    }



    /**
     * Handles one start intent. The order of the checks matters: pending stops block everything,
     * stop requests return early, and only then are position, report and event extras handled. It
     * always returns 1.
     */
    public int handleStartCommand(Intent intent, int flags, int startId) {


        setinterrogabile(true);

        // While a stop or deferred restart is pending, new commands only show a toast and do
        // nothing else.
        if (stopRequested || pendingRestart) {
            Toast.makeText(context, R.string.app_stopping, Toast.LENGTH_LONG).show();
            return 1;
        }

        // The device id is read from prefs before communication starts; a missing udid gives an
        // empty string.
        NavnetCoreService.setDeviceId(prefs.getString("udid",""));

        startCommunication(1);

        // A forced stop shuts down and stops all services now; a plain stop only sets
        // stopRequested, which stopIfActive acts on later.
        if (intent.getBooleanExtra("stop_all", false)) {
            if (intent.getBooleanExtra("forced_stop", false)) {
                stopService();
                AppService.stopAllServices(context);
            } else {
                stopRequested = true;
            }
            return 1;
        }

        if (intent.getBooleanExtra("disable_stop_all", false)) {
            stopRequested = false;
            return 1;
        }


        // A nonzero sys_status is passed on only if canReport allows it for the current settings.
        int sysStatus = intent.getIntExtra("sys_status", 0);

        if (sysStatus != 0) {
            handleSysStatus(context,sysStatus);
        }

        // A restart intent stops tracking and skips all the extras after it.
        if (intent.getBooleanExtra("restart", false)) {
            stopTracking();
            return 1;
        }

        if (intent.getBooleanExtra("new_loc", false)) {
            sendLastLocation();
        }

        // A nexttx of 0 or more is sent as a message with codes 1 and 56; -1 means the extra is
        // missing.
        int nextTx = intent.getIntExtra("nexttx", -1);
        if (nextTx >= 0) {
            enqueueMessage(-1, 1, 56, nextTx);
        }

        // enter_service 0 and 1 become reports 1 and 2.
        int enter = intent.getIntExtra("enter_service", -1);
        if (enter == 0 ) {
            queueReport(1, 1);
        } else if (enter == 1) {
            queueReport(1, 2);
        }

        int eventType = intent.getIntExtra("event", 0);
        if (eventType != 0) {

            // Position requests are sent at once and return, so they never reach the help request
            // handling below.
            if (eventType == EventType.POSITION.getCode()) {
                sendPosition();
                return 1;
            }
            // foto inviata
            if(eventType == EventType.PHOTO.getCode()){
                enqueueMessage(-1,intent.getIntExtra("tipo",-1),intent.getIntExtra("codice",-1),intent.getIntExtra("fileprog",-1));
                // The pending entry uses fileprog as its id, the same number given to
                // enqueueMessage, so uploadFile can match the photo's result.
                PendingSend spedizione = new PendingSend(intent.getIntExtra("fileprog",-1), EventType.PHOTO);
                pendingSends.add(spedizione);
            }

            // GPS ON / OFF
            if (eventType == EventType.GPS_ON.getCode()) {
                // GPS on and GPS off become reports 48 and 49; these events set no helpRequest, so
                // nothing more is sent for them.
                queueReport(1, 48);
            }

            if (eventType == EventType.GPS_OFF.getCode()) {
                queueReport(1, 49);
            }

            NavnetMessage jsonMsg = new NavnetMessage();

            // gli eventi di panico vengono inviati tutti come ROBBERY
            EventType typeOfSend = EventType.ROBBERY;
            // The panic family is robbery, fast robbery, shake and the BT and hardware buttons;
            // MAN_DOWN, BT fall detection, PRESENCE_OK and PRESENCE_FAIL each keep their own type.
            if( eventType == EventType.ROBBERY.getCode() ||
                eventType == EventType.ROBBERY_FAST.getCode() ||
                eventType == EventType.SHAKE.getCode() || eventType == EventType.BT_BUTTON.getCode() || eventType == EventType.BT_BUTTON_FAST.getCode() || eventType == EventType.HW_BUTTON.getCode()){
                jsonMsg.helpRequest = "PANIC";
            } else if(eventType == EventType.MAN_DOWN.getCode()){
                jsonMsg.helpRequest = "MAN_DOWN";
                typeOfSend = EventType.MAN_DOWN;
            } else if(eventType == EventType.BT_BUTTON_FALL_DETECTION.getCode()){
                jsonMsg.helpRequest = "SHOCK";
                typeOfSend = EventType.BT_BUTTON_FALL_DETECTION;
            } else if(eventType == EventType.PRESENCE_OK.getCode()){
                jsonMsg.helpRequest = "MAN_PRESENT";
                // A presence confirmation during an alarm also sends report 49 and asks
                // setTracciamentoAttivo to end the alarm.
                if (MainActivity.isTrackingInAlarm(context)) {
                    queueReport(1, 49);
                    setTracciamentoAttivo(false);
                }
                typeOfSend = EventType.PRESENCE_OK;
            } else if(eventType == EventType.PRESENCE_FAIL.getCode()){
                jsonMsg.helpRequest = "MAN_ABSENT";
                typeOfSend = EventType.PRESENCE_FAIL;
            }
            // Only events mapped to a helpRequest are sent as a JSON attachment; other event codes
            // end here.
            if (jsonMsg.helpRequest != null) {
                try {
                    // Help requests are saved with code 54, and the returned attachment id is what
                    // uploadFile later matches against.
                    int firstAttID = saveAttachment(jsonMsg.toJsonText(),54);
                    PendingSend spedizione = new PendingSend(firstAttID,typeOfSend);
                    pendingSends.add(spedizione);
                } catch (IOException e) {
                    // If the attachment cannot be saved, the failure notification is shown right
                    // away, because no upload result will ever arrive for it.
                    AppService.newServiceIntent(context).showNotificationMessage(R.string.err_alarm_received, 0, typeOfSend.getCode()).start();
                }
            }
        }
        return 1;
    }

    /**
     * After the core step it runs whatever was postponed: reloading the setup, a deferred restart,
     * or a stop request. Each flag is cleared before its action runs.
     */
    @Override
    protected void stopIfActive() {
        super.stopIfActive();

        // After a configuration save, services 1, 3 and 6 are restarted and the presence check is
        // rescheduled with the new values.
        if (pendingSetup) {
            pendingSetup = false;
            AppService.newServiceIntent(context).selectService(1).restart().start();
            AppService.newServiceIntent(context).selectService(3).restart().start();
            AppService.newServiceIntent(context).selectService(6).restart().start();
            refreshAlarmState();
        }
        // A deferred shutdown from shutdown() ends up here, with the uploader no longer blocking
        // it.
        if (pendingRestart) {
            pendingRestart = false;
            stopService();
        }
        // A non-forced stop_all stops this service and all other app services.
        if (stopRequested) {
            stopRequested = false;
            stopService();
            AppService.stopAllServices(context);
        }
    }

    /**
     * Builds a fresh Settings2 from the given context so that canReport reads the current stored
     * settings.
     */
    void handleSysStatus(Context context, int sysStatus) {
        if (NavnetCoreService.canReport(new Settings2(context), sysStatus)) {
            notifyEvent(sysStatus);
        }
    }

}
