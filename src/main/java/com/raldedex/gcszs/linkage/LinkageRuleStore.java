/*
 * Saves the rule list and an on/off master switch to two places, a plain file under the app's
 * files directory and a SharedPreferences entry, and reads them back in a fixed order of
 * preference. Reads try the file first, then parse the preferences XML on disk directly, then ask
 * the SharedPreferences API, and the rule loader copies a value found by either of the last two
 * into the file. Each step swallows its own errors, so a failing source just hands over to the
 * next.
 */
package com.raldedex.gcszs.linkage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists rules + master flag.
 *
 * Read order (both rules and master):
 *  1. File in getFilesDir() — primary.
 *  2. SharedPreferences XML file via ApplicationInfo.dataDir, read directly
 *     with Files.readAllBytes.
 *  3. Fallback Context-API read.
 *
 * Writes go to both file and prefs so any channel stays in sync.
 */
public final class LinkageRuleStore {

    /**
     * The XML reader builds the path shared_prefs/linkage_prefs.xml from this same name, so both
     * preference channels follow any change to it.
     */
    private static final String PREF = "linkage_prefs";     // SharedPreferences name -> prefs/linkage_prefs.xml
    private static final String KEY_RULES = "rules_json";
    private static final String KEY_MASTER = "master_enabled";
    private static final String FILE_RULES = "linkage_rules.json";
    private static final String FILE_MASTER = "linkage_master.flag";

    private LinkageRuleStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static File rulesFile(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE_RULES);
    }

    /**
     * A source that yields nothing passes to the next; if every source fails or has no value, the
     * switch counts as on.
     */
    public static boolean isMasterEnabled(Context ctx) {
        // Priority 1: our own file
        try {
            Boolean fromFile = readMasterFile(ctx);
            if (fromFile != null) return fromFile;
        } catch (Throwable ignored) {}

        // Priority 2: SharedPreferences XML file read directly
        try {
            String raw = readPrefsXmlValue(ctx, KEY_MASTER);
            // This comparison is case-sensitive, unlike the file channel, which accepts true in
            // any case.
            if (raw != null) return "true".equals(raw);
        } catch (Throwable ignored) {}

        // Priority 3: Context-API
        try {
            return prefs(ctx).getBoolean(KEY_MASTER, true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Read a value directly from the SharedPreferences XML file via ApplicationInfo.dataDir,
     * without going through the Context API.
     */
    private static String readPrefsXmlValue(Context ctx, String key) {
        try {
            // Reads the XML that the SharedPreferences API keeps on disk, so a value can be found
            // even when the API read fails; a write made with apply() may not have reached this
            // file yet.
            String dataDir = ctx.getApplicationInfo().dataDir;
            File f = new File(dataDir + "/shared_prefs/" + PREF + ".xml");
            if (!f.exists()) return null;
            String xml = new String(Files.readAllBytes(f.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
            // The key is quoted so it matches literally, and group 1 captures the rest of the
            // opening tag up to its '>'. For <boolean name="master_enabled" value="false" /> it
            // captures value="false" /, and the value attribute then gives false.
            Pattern p = Pattern.compile(
                    "name=\"" + Pattern.quote(key) + "\"([^>]*)>", Pattern.DOTALL);
            Matcher m = p.matcher(xml);
            if (!m.find()) return null;
            String attrs = m.group(1) == null ? "" : m.group(1);
            Matcher vm = Pattern.compile("value=\"([^\"]*)\"").matcher(attrs);
            if (vm.find()) return unescape(vm.group(1));
            // Without a value attribute, the element text up to the next closing tag is taken,
            // which for a string entry is the escaped JSON. An empty element makes end equal
            // textStart and returns null, not an empty string.
            int textStart = m.end();
            int end = xml.indexOf("</", textStart);
            if (end > textStart) return unescape(xml.substring(textStart, end));
        } catch (Throwable ignored) {}
        return null;
    }

    private static String unescape(String s) {
        if (s == null) return null;
        // &amp; is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        return s.replace("&quot;", "\"")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("\\/", "/");
    }

    public static void setMasterEnabled(Context ctx, boolean enabled) {
        // Each channel is written on its own, so a failure in one still lets the other take
        // effect; the file is read first, so it decides when both exist.
        try { prefs(ctx).edit().putBoolean(KEY_MASTER, enabled).apply(); } catch (Throwable ignored) {}
        try { writeMasterFile(ctx, enabled); } catch (Throwable ignored) {}
    }

    private static File masterFile(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE_MASTER);
    }

    private static Boolean readMasterFile(Context ctx) {
        try {
            File f = masterFile(ctx);
            // An absent, empty or whitespace-only file returns null so the caller falls through to
            // the preferences; any other text reads as false unless it is true in some case, so
            // TRUE with a newline gives true and 1 gives false.
            if (!f.exists() || f.length() == 0) return null;
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return null;
            return "true".equalsIgnoreCase(s);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void writeMasterFile(Context ctx, boolean enabled) {
        try {
            File f = masterFile(ctx);
            // The text is written in full to a .tmp sibling and closed before it replaces the
            // target by delete and rename, so readers never see half-written text; while the
            // target is absent, reads fall through to the preferences.
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            try (FileWriter fw = new FileWriter(tmp, false)) {
                fw.write(Boolean.toString(enabled));
            }
            if (f.exists()) f.delete();
            tmp.renameTo(f);
        } catch (Throwable ignored) {}
    }

    public static List<LinkageRule> load(Context ctx) {
        String json = null;

        // Priority 1: our own File
        try {
            File f = rulesFile(ctx);
            if (f.exists() && f.length() > 0) {
                json = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {}

        // Priority 2: read directly from SharedPreferences XML file via ApplicationInfo.dataDir
        if (json == null || json.isEmpty()) {
            // A value found only in the preferences is copied into the file, so the next load
            // takes the first path.
            String fromXml = readPrefsXmlValue(ctx, KEY_RULES);
            if (fromXml != null && !fromXml.isEmpty()) {
                writeFile(ctx, fromXml);
                json = fromXml;
            }
        }

        // Priority 3: Context-API fallback
        if (json == null || json.isEmpty()) {
            // getString defaults to an empty string, which counts as having no rules.
            try { json = prefs(ctx).getString(KEY_RULES, ""); } catch (Throwable ignored) {}
            if (json != null && !json.isEmpty()) writeFile(ctx, json);
        }

        List<LinkageRule> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            // Text that does not parse as a JSON array gives an empty list; entries that are not
            // objects are skipped one by one.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    LinkageRule r = LinkageRule.fromJson(o);
                    // Only the event id and voice are checked, so a rule whose id the catalog does
                    // not know is kept and its event() returns null.
                    if (r.getEventId() != null && !r.getEventId().isEmpty()
                            && r.getVoiceId() >= 0) {
                        out.add(r);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static void save(Context ctx, List<LinkageRule> rules) {
        try {
            JSONArray arr = new JSONArray();
            // If any rule fails to serialise, neither channel is written, since both writes come
            // after the loop.
            for (LinkageRule r : rules) arr.put(r.toJson());
            String json = arr.toString();
            // apply() queues the preference write to disk asynchronously, while the file is
            // written before save returns.
            prefs(ctx).edit().putString(KEY_RULES, json).apply();
            writeFile(ctx, json);
        } catch (Throwable ignored) {}
    }

    private static void writeFile(Context ctx, String json) {
        try {
            File f = rulesFile(ctx);
            // Uses the same write-to-tmp, then delete and rename, sequence as writeMasterFile.
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            try (FileWriter fw = new FileWriter(tmp, false)) {
                fw.write(json);
            }
            if (f.exists()) f.delete();
            tmp.renameTo(f);
        } catch (Throwable ignored) {}
    }

    /**
     * The result is at least the current time in milliseconds and, because the loop stops only
     * after a pass that bumps nothing, equals no id in existing; an empty list returns the time
     * unchanged.
     */
    public static long nextId(List<LinkageRule> existing) {
        // Each pass in list order bumps the candidate on each match, and passes repeat until one
        // bumps nothing. For example, ids t and t+1 give t+2 in either order.
        long base = System.currentTimeMillis(), start;
        do {
            start = base;
            for (LinkageRule r : existing) {
                if (r.getId() == base) base++;
            }
        } while (base != start);
        return base;
    }
}
