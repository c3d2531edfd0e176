/*
 * Parses a JSON document from a byte stream into a tree of plain public-field objects: a login
 * result, a mode, device settings, an inspection service with timed sites and tags, declarations,
 * an intervention order and a string config map. One Gson instance is built lazily under a
 * class-wide lock and shared by every call to from. It maps camelCase field names to lower-case
 * dashed keys and reads dates in the "yyyy-MM-dd HH:mm" form. Address objects also cache two
 * formatted address strings in their own public fields.
 */
package navnet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;

import java.nio.charset.StandardCharsets;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class NavnetDocument {

    /**
     * Shared across threads and only assigned inside initGson, which from calls before each use.
     */
    private static Gson gson;

    /**
     * Synchronized so that concurrent first calls still build a single instance; later calls see
     * it non-null and return at once.
     */
    private static synchronized void initGson() {
        if (gson==null)
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                .setDateFormat("yyyy-MM-dd HH:mm")
                .create();
    }

    /**
     * With the dashed naming policy, loginResult is read from the key "login-result". Names with
     * no capitals, as in NavnetDeviceSettings, are used unchanged, underscores included.
     */
    public String loginResult;
    public int navnetMode;
    public NavnetDeviceSettings hbi;
    public InspectionService servizioIspettivo;
    public Declaration[] dichiarazioni;
    public InterventionOrder	ordineIntervento;
    public Map<String,String> navnetConfig;

    public static NavnetDocument from(InputStream in) {
        initGson();
        // The stream is decoded as ISO-8859-1, and it is not closed here, so the caller
        // still owns it.
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.ISO_8859_1), NavnetDocument.class);
    }

    public static final int MODE_PT100 = 0;
    public static final int MODE_NORMAL = 1;
    public static final int MODE_TAG_ACQ = 2;

    public static class NavnetDeviceSettings {
        public Integer event_immobility_threshold;
        public Integer event_mandown_shake_threshold;
        public String tracking_time_alarmed;
        public String info_center_mail;
        public String info_center_phone;
        public String info_center_web;
        public String tracking_mode;
        public String tracking_time;
        public String date_from;
        public String date_to;
        public Integer presencecheck;
        public Boolean presencesendposition;
        public Integer presenceto;
        public Integer presencesound;
        public String rec_centre_udp_port;
        public String rec_centre_tcp_port;
        public String rec_centre_ip;
        public String rec_centre_phone_number;
        public String rec_centre_sms_number;
        public Boolean privacyowner;
        public Boolean disconnect_with_screen_off;
        public Boolean event_immobility_enable;
        public Boolean event_immobility_beep;
        public String event_immobility_prealarm;
        public String event_immobility_detect_time;
        public Boolean event_arobbery_startcall;
        public Boolean event_arobbery_beep;
        public String event_arobbery_prealarm;
        public String event_mandown_mode;
        public Boolean event_mandown_beep;
        public String event_mandown_prealarm;
        public String app_pin;
        public Boolean check_gps_setting;
        public Boolean auto_answer_call;
        public Boolean must_restart_at_boot;
        public Integer event_type;
        public String submit;
    }

    public static class Declaration {
        public int codice;
        public int chiude;
        public String testo;
    }

    public static class InspectionService {
        public TimedSite[] siti;
        public SiteTag[] tag;
    }

    /**
     * Inherits every address field and both cached address getters from InterventionOrder; wndopen
     * and wndclose are parsed with the shared date format.
     */
    public static class TimedSite extends InterventionOrder {
        public int idsito;
        public Date wndopen;
        public Date wndclose;
        public String noteispe = "";
        public String rifext = "";

    }

    public static class SiteTag {
        public int idsito;
        public String idtag;
        public String descr;
    }

    public static class InterventionOrder {
        public String uid = "";
        public int lat;
        public int lon;
        public String nome = "";
        /**
         * 街道地址
         */
        public String indi = "";
        public String loca = "";

        public String citta = "";
        public String cap = "";
        public String prov = "";
        public String testo = "";

        /**
         * Caches for the two getters. Being public, they are also filled from the JSON if the
         * document carries them, and the getters then return those values as they are.
         */
        public String qfindi;
        public String urindi;

        /**
         * 获取供GOOGLE地址理解的形式，结果会被缓存
         */
        public String getGoogleReadableAddress() {
            // Once set, the cached value wins, so later changes to indi, loca, cap, citta or prov
            // are not reflected in the result.
            if(this.qfindi != null) {
                return this.qfindi;
            }
            this.qfindi = this.indi;

            // Example: indi "A", loca "B", cap "C", citta "D", prov "E" give "A,B,C D E"; with
            // loca empty the result is "A,C D E".
            if (!this.loca.isEmpty()) {
                this.qfindi = this.qfindi + "," + loca;
            }

            this.qfindi = this.qfindi  + "," + this.cap + " " +
                      this.citta + " " +
                      this.prov;
            return this.qfindi;
        }

        public String getUserReadableAddress() {
            if(this.urindi != null) {
                return this.urindi;
            }

            // Lines are joined with CRLF and cap and prov are left out: indi "A", loca "B", citta
            // "D" give "A\r\nB\r\nD".
            this.urindi = this.indi;
            if (!this.loca.isEmpty()) {
                urindi += "\r\n" + this.loca;
            }

            urindi += "\r\n" + this.citta;

            return urindi;
        }
    }

}
