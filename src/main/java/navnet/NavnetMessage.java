/*
 * Builds outgoing messages and serializes them to JSON. Each factory fills only one section, and
 * the shared Gson keeps its default of skipping null fields, so only that section and any
 * helpRequest that was set appear in the text. Keys follow the lower-case dashed policy, and HTML
 * characters are written without escaping.
 */
package navnet;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class NavnetMessage {

    private static Gson gson;

    /**
     * Lazy, synchronized creation of the one shared instance; toJsonText calls it before every
     * serialization.
     */
    private static synchronized void initGson() {
        if (gson==null)
            gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                    .disableHtmlEscaping()
                    .create();
    }

    public static final String HELP_PANIC = "PANIC";
    public static final String HELP_SHOCK = "SHOCK";
    /**
     * 这里代表人在的情况
     */
    public static final String MAN_PRESENT = "MAN_PRESENT";
    /**
     * 表示人不在
     */
    public static final String MAN_ABSENT = "MAN_ABSENT";
    public static final String HELP_MAN_DOWN = "MAN_DOWN";

    public TagReport[] navnetTagReport;

    public Contract navnetSitePositioningMandatory;
    /**
     * 该字段的意思是发出报警的类别
     */
    public String helpRequest;

    public static NavnetMessage prepareNavnetSitePositioningMandatory() {
        NavnetMessage m = new NavnetMessage();
        m.navnetSitePositioningMandatory = new Contract();
        return m;
    }

    public static NavnetMessage prepareNavnetTagReport() {
        NavnetMessage m = new NavnetMessage();
        // The array holds exactly one report, and callers add tags through
        // navnetTagReport[0].addTag.
        m.navnetTagReport = new TagReport[] { new TagReport() };
        return m;
    }

    public String toJsonText() {
        initGson();
        return gson.toJson(this);
    }

    public static class TagReport {
        public List<TagReport.TagEntry>
                tagList = new ArrayList<TagReport.TagEntry>();
        public Integer latSito;
        public Integer lonSito;
        public Integer rifSito;

        public void addTag(String tagid, String comment) {
            TagEntry e = new TagEntry();
            e.id = tagid;
            e.descr = comment;
            tagList.add(e);
        }

        public static class TagEntry {
            /**
             * These fields are package-private, but Gson still writes them because it reads fields
             * by reflection.
             */
            String id;
            String descr;
        }
    }

    public static class Contract {
        public String contratto;
        /**
         * Primitive ints, so lat and lon are written as 0 even when never set.
         */
        public int lat;
        public int lon;
    }

}
