/*
 * Holds a process-wide set of tuning values in static volatile fields. They start from built-in
 * defaults and are replaced by JSON from the first mirror that answers with an accepted object.
 * fetchAsync runs on its own thread, walks FETCH_URLS in order and hands the first body that
 * starts with a brace to applyJson. applyJson checks each key that is present and leaves absent or
 * rejected keys untouched. applyJson and switchPermMode are synchronized so their updates do not
 * interleave, while the getters read the volatile fields without locking.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RemoteConfig {

    // Mirrors tried in order; the first one answering with a JSON object wins.
    public static final String[] FETCH_URLS = {
        "https://config1.example/remote_config.json",
        "https://config2.example/remote_config.json",
        "https://mirror.example/remote_config.json",
        "https://config3.example/remote_config.json",
        "https://config4.example/remote_config.json",
        "https://mirror.example/tese.json",
    };

    /**
     * Records where the current values came from: "default" until a successful applyJson stores
     * its srcUrl, or until switchPermMode replaces it with a fixed label.
     */
    private static volatile String source = "default";

    private static volatile String authorizeMode = "v2";
    private static volatile int permMode = 0;
    private static volatile int fidOverride = 0;
    private static volatile int deviceOverride = 0;
    private static volatile int streamOverride = 0;

    private static volatile int sleepOpenMs = 300;
    private static volatile int sleepCloseMs = 100;
    private static volatile boolean tailFlag = true;

    /**
     * Copies only the keys that are present. Enum-like values outside their accepted sets are
     * ignored and the two sleep values are clamped to at least zero, so
     * {"permMode":2,"sleepOpenMs":-5} keeps the old permMode and sets sleepOpenMs to 0. A parse
     * failure is thrown by the JSONObject constructor before any field changes, so bad input
     * returns false and leaves every value as it was.
     */
    public static synchronized boolean applyJson(String body, String srcUrl) {
        if (body == null || body.trim().isEmpty()) return false;
        try {
            JSONObject o = new JSONObject(body);
            if (o.has("authorizeMode")) {
                String s = o.optString("authorizeMode", "v2");
                if ("v2".equals(s) || "old".equals(s) || "force".equals(s) || "none".equals(s)) {
                    authorizeMode = s;
                }
            }
            if (o.has("permMode")) {
                int p = o.optInt("permMode", 0);
                if (p == 0 || p == 1) permMode = p;
            }
            // Unlike the other ints, the overrides accept any value, including negatives; a
            // non-numeric value falls back to 0.
            if (o.has("fidOverride")) fidOverride = o.optInt("fidOverride", 0);
            if (o.has("deviceOverride")) deviceOverride = o.optInt("deviceOverride", 0);
            if (o.has("streamOverride")) {
                int s = o.optInt("streamOverride", 0);
                if (s == 3 || s == 15 || s == 0) streamOverride = s;
            }
            if (o.has("sleepOpenMs")) sleepOpenMs = Math.max(0, o.optInt("sleepOpenMs", 300));
            if (o.has("sleepCloseMs")) sleepCloseMs = Math.max(0, o.optInt("sleepCloseMs", 100));
            if (o.has("tailFlag")) tailFlag = o.optBoolean("tailFlag", true);
            // source moves only after every key has been read, so it names the URL whose values
            // are now in force.
            source = srcUrl;
            return true;
        } catch (Throwable t) {
            Log.w("RemoteConfig", "解析失败: " + t.getMessage() + " json=" + body);
            return false;
        }
    }

    /**
     * Flips permMode between 0 and 1 whatever the remote value was, and returns the matching
     * permission string.
     */
    public static synchronized String switchPermMode() {
        permMode = (permMode == 0) ? 1 : 0;
        source = "D8手动";
        return getPermString();
    }

    /**
     * Holds the same keys and values as the field initialisers, in the shape applyJson accepts.
     */
    public static String defaultJson() {
        return "{\"authorizeMode\":\"v2\",\"permMode\":0,\"fidOverride\":0,"
             + "\"deviceOverride\":0,\"streamOverride\":0,\"sleepOpenMs\":300,"
             + "\"sleepCloseMs\":100,\"tailFlag\":true}";
    }

    public static String describe() {
        return "source=" + source
            + " | authorizeMode=" + authorizeMode
            + " | permMode=" + permMode + "(" + getPermString() + ")"
            + " | fidOverride=" + fidOverride
            + " | deviceOverride=" + deviceOverride
            + " | streamOverride=" + streamOverride
            + " | sleepOpen=" + sleepOpenMs + "ms"
            + " | sleepClose=" + sleepCloseMs + "ms"
            + " | tailFlag=" + tailFlag;
    }

    /**
     * Returns at once; the work runs on a thread named remote-config. Each mirror gets 8-second
     * connect and read timeouts. Any failure on one moves on to the next, including a thrown
     * error, a non-200 status or a body rejected by applyJson. The first accepted body ends the
     * loop; if none is accepted, the current values stay and are only logged.
     */
    public static void fetchAsync(final Context ctx) {
        new Thread(() -> {
            try {
                for (String url : FETCH_URLS) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection)
                            new URL(url).openConnection();
                        c.setConnectTimeout(8000);
                        c.setReadTimeout(8000);
                        c.setInstanceFollowRedirects(true);
                        if (c.getResponseCode() == 200) {
                            InputStream in = c.getInputStream();
                            ByteArrayOutputStream bo = new ByteArrayOutputStream();
                            byte[] buf = new byte[4096];
                            int n;
                            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                            in.close();
                            String body = new String(bo.toByteArray(), "UTF-8").trim();
                            // The brace check rejects bodies that are not a JSON object, such as a
                            // JSON array, before they are parsed.
                            if (body.startsWith("{") && applyJson(body, url)) {
                                Log.i("RemoteConfig", "已加载: " + describe());
                                return;
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally { if (c != null) c.disconnect(); }
                }
                Log.i("RemoteConfig", "线路均不可用，保持默认: " + describe());
            } catch (Throwable t) {
                Log.w("RemoteConfig", "拉取异常: " + t.getMessage());
            }
        }, "remote-config").start();
    }

    public static String getAuthorizeMode() { return authorizeMode; }
    public static int getPermMode() { return permMode; }
    /**
     * permMode 0 yields the literal text "null", not a null reference; describe prints this same
     * string.
     */
    public static String getPermString() { return permMode == 0 ? "null" : "android.permission.BYDAUTO_SETTING_COMMON"; }
    public static int getFidOverride() { return fidOverride; }
    public static int getDeviceOverride() { return deviceOverride; }
    public static int getStreamOverride() { return streamOverride; }
    public static int getSleepOpenMs() { return sleepOpenMs; }
    public static int getSleepCloseMs() { return sleepCloseMs; }
    public static boolean isTailFlag() { return tailFlag; }
    public static String getSource() { return source; }
}
