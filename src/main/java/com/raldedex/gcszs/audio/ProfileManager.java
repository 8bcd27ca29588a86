/*
 * Holds the vehicle profiles and picks the active one by an id stored in SharedPreferences. Each
 * profile says which command sequences to send at open, close and end, and how the opening sound
 * and the hail audio are played. The singleton starts with two built-in profiles. refreshAsync
 * fetches JSON from the URL list on a background thread, merges it through applyRemoteJson and
 * caches the raw text in the files directory; reloadProfilesFromDisk replays that cache. Merged
 * lists put remote entries first and current() falls back to the first entry, so list order
 * decides the default profile.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车辆方案管理器（Profile Manager）。
 * <p>
 * 方案数据来源（优先级）：
 * 远程 URL → 本地缓存文件 → 系统预设。
 * <p>
 * 方案字段概念区分：
 *   channel          → CarController 车机通信通道
 *   sound            → 系统管理类：开场音流类型声明
 *   hail/MicMonitor  → 系统管理类：喊话流类型声明 + 麦克风监听兼容配置
 */
public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private static final String PREFS = "vehicle_hailer_prefs";
    private static final String KEY_PROFILE_ID = "car_profile_id";

    /** 按优先级排列的方案配置文件 URL 列表（前者优先，后者兜底） */
    public static final String[] PROFILE_URLS = {
            "https://profiles-a.example/vehicle-profiles.json",
            "https://profiles-b.example/vehicle-profiles.json",
            "https://profiles-c.example/vehicle-profiles.json",
            "https://profiles-d.example/vehicle-profiles.json",
            "https://profiles-e.example/vehicle-profiles.json"
    };
    private static final String CACHE_FILE = "profiles_cache.json";

    /** ===== 数据结构 ===== */

    public static class Cmd {
        public int device;             // CarController 设备 ID
        public long featureId;         // CarController 功能码
        public int value;             // 控制值
        public String featureName = ""; // 功能码名称（注释用）
        /**
         * Missing keys fall back to device 1000, feature code 0 and value 1, so an empty JSON
         * object yields a command with value 1 on device 1000.
         */
        public static Cmd parse(JSONObject o) {
            Cmd c = new Cmd();
            c.device = o.optInt("device", 1000);
            c.featureId = o.optLong("featureId", 0);
            c.value = o.optInt("value", 1);
            c.featureName = o.optString("featureName", "");
            return c;
        }
    }

    /** 【CarController 通道】— 车机通信地址 */
    public static class ChannelCfg {
        public String openMode = "reflex";
        public int device = 1000;
        public long featureId = 0;
        public String featureName = "";
        public List<Cmd> openSequence  = new ArrayList<>();
        public int openDelayMs = 0;
        public List<Cmd> closeSequence = new ArrayList<>();
        public int closeDelayMs = 0;
        public List<Cmd> endingSequence = new ArrayList<>();
        /**
         * endingSequence is a public field that callers or the parser can replace, hence the null
         * check; firstEnding returns null whenever hasEnding is false.
         */
        public boolean hasEnding() { return endingSequence != null && !endingSequence.isEmpty(); }
        public Cmd firstEnding() { return hasEnding() ? endingSequence.get(0) : null; }
    }

    /** 【系统管理类→音流：开场音】— 开场音"怎么响"的配置 */
    public static class SoundCfg {
        public String player          = "mediaplayer";
        public int    streamType      = 15;
        public String streamDesc      = "";
        public String audioInterface  = "";
        public boolean loopSupport    = true;
        public double volume          = 1.0;
        public String note            = "";
    }

    /** 【系统管理类→音流+麦克风监听：喊话】— 喊话"怎么发声+怎么拾音监听" */
    public static class HailCfg {
        public String player       = "audiotrack";
        public int    streamType   = 15;
        public String mode         = "MODE_STREAM";
        public int    sampleRate   = 16000;
        public String channels     = "MONO";
        public String encoding     = "PCM_16BIT";
        public String micSource    = "auto_findBydMicSource";
        public String micDevice    = "COM_BYD_AUDIO_BUILTIN_MIC_ECNR";
        // MicrophoneMonitor 用
        public double gainDefault  = 4.0;
        public String gainRange    = "1.0 ~ 8.0";
        public boolean echoCancel  = false;
        public boolean agc         = false;
        public boolean howlGuard   = false;
    }

    /**
     * fromRemote marks entries parsed from JSON; applyRemoteJson drops every old entry with this
     * flag set and carries over only built-ins.
     */
    public static class Profile {
        public String id;
        public String name;
        public String applicable = "";
        public boolean verified  = true;
        public ChannelCfg channel = new ChannelCfg();
        public SoundCfg   sound   = new SoundCfg();
        public HailCfg    hail    = new HailCfg();
        public boolean fromRemote = false;
    }

    /** ===== 内置方案 ===== */

    private final List<Profile> profiles = new CopyOnWriteArrayList<>();
    private volatile boolean loaded = false;
    private static volatile ProfileManager sInstance;

    /**
     * Creates the single instance lazily under the class lock; the constructor adds the built-ins,
     * so the list is non-empty from first use.
     */
    public static synchronized ProfileManager get() {
        if (sInstance == null) sInstance = new ProfileManager();
        return sInstance;
    }

    private ProfileManager() {
        // Order matters: the 23-controller profile is added first, so current() returns it when no
        // stored id matches.
        addBuiltin("23_general_v1", "23控制器-通用", "23控制器车型", true);
        addBuiltin("non23_general_v1", "非23控制器-通用", "非23控制器车型", false);
        loaded = true;
    }

    /**
     * Builds a profile entirely in code. is23 picks between two fixed presets that differ in
     * feature code, close delay, ending sequence and stream type. Fields not set here keep the
     * class defaults; for example, openDelayMs stays 0 for both.
     */
    private void addBuiltin(String id, String name, String applicable, boolean is23) {
        Profile p = new Profile();
        p.id = id;
        p.name = name;
        p.applicable = applicable;
        p.verified = true;
        p.fromRemote = false;

        if (is23) {
            // 【CarController 通道】— 车机通信地址
            p.channel.openMode   = "reflex";
            p.channel.device     = 1000;
            p.channel.featureId  = -1442839934L;  // CarController FEATURE_ID_ADAS_UE_BROADCAST_POSITION_SET
            p.channel.featureName = "ADAS_UE_BROADCAST_POSITION_SET";
            p.channel.openSequence.add(cmd(1000, -1442839934L, 1, ""));
            p.channel.closeSequence.add(cmd(1000, -1442839934L, 0, ""));
            p.channel.closeDelayMs = 0;
            // Set to a fresh empty list, so hasEnding() is false for this preset.
            p.channel.endingSequence = new ArrayList<>();

            // 【系统管理类→音流：开场音】
            p.sound.streamType       = 15;           // STREAM_VEHICLE_EXTERNAL
            p.sound.streamDesc       = "23控制器专用车外流";
            p.sound.audioInterface   = "setAudioStreamType(15) 旧接口";

            // 【系统管理类→音流：喊话】
            p.hail.streamType = 15;                   // STREAM_VEHICLE_EXTERNAL
        } else {
            // 【CarController 通道】— 车机通信地址
            p.channel.openMode   = "reflex";
            p.channel.device     = 1000;
            p.channel.featureId  = -1442839775L;  // FEATURE_ID_AUDIO_LOCK_CAR_SOUND_EFFECT
            p.channel.featureName = "AUDIO_LOCK_CAR_SOUND_EFFECT_PLAYBACK_STATUS_SET";
            p.channel.openSequence.add(cmd(1000, -1442839775L, 1, ""));
            p.channel.closeSequence.add(cmd(1000, -1442839775L, 0, ""));
            // This preset waits 100 ms at close and also carries a one-command ending sequence on
            // device 1002, unlike the other preset.
            p.channel.closeDelayMs = 100;
            p.channel.endingSequence.add(cmd(1002, -1442839933L, 1, "ADAS_UE_BROADCAST_ENDING_FLAG_SET"));

            // 【系统管理类→音流：开场音】
            p.sound.streamType       = 3;            // STREAM_MUSIC
            p.sound.streamDesc       = "音乐流（v1.1.0方式）";
            p.sound.audioInterface   = "setAudioStreamType(3) 旧接口";

            // 【系统管理类→音流：喊话】
            p.hail.streamType = 3;                    // STREAM_MUSIC
        }
        profiles.add(p);
    }

    private static Cmd cmd(int device, long featureId, int value, String featureName) {
        Cmd c = new Cmd();
        c.device = device;
        c.featureId = featureId;
        c.value = value;
        c.featureName = featureName;
        return c;
    }

    /** 返回所有方案（内置 + 远程） */
    public List<Profile> getAll() {
        // Returns a copy of the list, so callers can sort or edit it without changing the
        // manager's list; the Profile objects themselves are shared.
        return new ArrayList<>(profiles);
    }

    /** 返回当前生效的方案（ID 匹配，不匹配则返回第一个） */
    public Profile current(Context ctx) {
        // With nothing stored, getProfileId returns "", which no built-in id equals, so the first
        // entry is returned; null comes back only for an empty list.
        String pid = getProfileId(ctx);
        for (Profile p : profiles) {
            if (p.id != null && p.id.equals(pid)) return p;
        }
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Goes through the application context so the same private prefs file is read whatever Context
     * the caller passes; returns "" when no id was ever saved.
     */
    public String getProfileId(Context ctx) {
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sp.getString(KEY_PROFILE_ID, "");
    }

    /**
     * commit() writes synchronously, so the id is on disk when this returns; a null id is stored
     * as "".
     */
    public void setProfileId(Context ctx, String id) {
        ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PROFILE_ID, id == null ? "" : id)
                .commit();
    }

    /**
     * 从已存在的缓存文件重新读取方案并合并到内存中。
     * 方案ID 不变，内置方案始终保留。
     */
    public synchronized void reloadProfilesFromDisk(Context ctx) {
        try {
            // readCache gives null for a missing, empty or unreadable file. Text not starting with
            // "{" leaves the in-memory list as it is. Every error, including JSON errors thrown by
            // applyRemoteJson, is swallowed.
            String json = readCache(ctx);
            if (json == null || !json.trim().startsWith("{")) return;
            // Remote entries replace the list; applyRemoteJson keeps each built-in whose id is
            // absent, so a remote profile that reuses a built-in id takes that id's place.
            applyRemoteJson(json);
        } catch (Throwable ignored) {}
    }

    /**
     * 方案 id 轻量级校正：直接读 SharedPreferences XML 文件拿到 car_profile_id，
     * 与 SharedPreferences 当前值对比，不一致时以磁盘值为准写回。
     */
    public void syncProfileIdFromDisk(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            java.io.File prefsFile = new java.io.File(
                app.getFilesDir().getParentFile(),  // /data/data/<pkg>/
                "shared_prefs/" + PREFS + ".xml");
            if (!prefsFile.exists()) return;

            byte[] all = readAllBytes(prefsFile);
            if (all == null || all.length == 0) return;
            String xml = new String(all, "UTF-8");

            // For example, with <string name="car_profile_id">23_general_v1</string>, nameIdx
            // points at the key, gt at the '>' closing the start tag and lt at the "</string>"
            // after it, so the text between them is 23_general_v1.
            int nameIdx = xml.indexOf(KEY_PROFILE_ID);
            if (nameIdx < 0) return;
            int gt = xml.indexOf('>', nameIdx);
            int lt = xml.indexOf("</string>", nameIdx);
            // A key with no closing tag after it, or with the closing tag before the '>', leaves
            // the stored id untouched.
            if (gt < 0 || lt < 0 || lt <= gt) return;
            String diskValue = xml.substring(gt + 1, lt).trim();
            // An empty value on disk is never written back, so this step can only replace the id,
            // not clear it.
            if (diskValue.isEmpty()) return;

            // 磁盘与内存不一致时以磁盘值为准
            String memValue = getProfileId(ctx);
            if (!diskValue.equals(memValue)) {
                setProfileId(ctx, diskValue);
            }
        } catch (Throwable ignored) {}
    }

    private static byte[] readAllBytes(java.io.File f) throws java.io.IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private java.io.File cacheFile(Context ctx) {
        return new java.io.File(ctx.getApplicationContext().getFilesDir(), CACHE_FILE);
    }

    /**
     * 异步从远程 URL 刷新方案文件。
     * 优先从第一个 URL 获取，失败依次尝试 backup，均失败使用缓存/内置方案。
     */
    public void refreshAsync(final Context ctx, final Runnable onDone) {
        // Each call starts a new thread. onDone runs on that background thread after the fetch, so
        // UI work inside it must be posted to the main thread, and anything it throws is
        // swallowed.
        new Thread(() -> {
            boolean ok = fetchAndCache(ctx);
            if (onDone != null) {
                try { onDone.run(); } catch (Throwable ignored) {}
            }
            Log.i(TAG, "refreshAsync ok=" + ok);
        }, "profile-refresh").start();
    }

    /**
     * Returns true when either remote text or the cached copy was applied without throwing, and
     * false otherwise.
     */
    private boolean fetchAndCache(Context ctx) {
        String json = null;
        // URLs are tried in array order. The first one answering with status 200 ends the loop, so
        // later URLs are reached only after an exception or a non-200 status.
        for (String url : PROFILE_URLS) {
            try {
                String text = httpGet(url);
                if (text != null) { json = text; break; }
            } catch (Throwable ignored) {}
        }
        // The cache is written only after the text parsed as a JSON object. If "profiles" is
        // missing or empty, applyRemoteJson changes nothing, yet the text is still cached and true
        // is returned.
        if (json != null && json.trim().startsWith("{")) {
            try {
                applyRemoteJson(json);
                writeCache(ctx, json);
                return true;
            } catch (Throwable e) {
                Log.w(TAG, "远程 json 解析失败: " + e.getMessage());
            }
        }
        // With no usable remote text, the previous download is reapplied, so the remote profiles
        // come back after a restart even while offline.
        String cached = readCache(ctx);
        if (cached != null && cached.trim().startsWith("{")) {
            try { applyRemoteJson(cached); return true; } catch (Throwable ignored) { return false; }
        }
        return false;
    }

    private synchronized void applyRemoteJson(String json) throws Exception {
        // Throws on text that is not a JSON object. Entries that parseProfile rejects are dropped,
        // and if none remain the current list is kept unchanged.
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("profiles");
        if (arr == null || arr.length() == 0) return;

        List<Profile> remote = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            Profile p = parseProfile(arr.getJSONObject(i));
            if (p != null) remote.add(p);
        }
        if (remote.isEmpty()) return;

        // 远程方案整体替换当前列表
        // Remote entries come first, then each built-in whose id no remote entry reuses. The new
        // list is put in front of the old one before the old one is cut, so current() never
        // sees an empty list.
        List<Profile> next = new ArrayList<>(remote);
        for (Profile p : profiles) {
            boolean taken = false;
            for (Profile r : remote) { if (r.id != null && r.id.equals(p.id)) { taken = true; break; } }
            if (!p.fromRemote && !taken) next.add(p);
        }
        // Example: an old list of built-ins [A, B] and remote [R] with R.id equal to A give next =
        // [R, B]. After addAll the list is [R, B, A, B], and clearing from index 2 leaves [R, B].
        // The list is copy-on-write, so readers iterating on other threads see one of these
        // snapshots and get no ConcurrentModificationException.
        profiles.addAll(0, next);
        profiles.subList(next.size(), profiles.size()).clear();
        loaded = true;
    }

    /**
     * Returns null when anything throws, which applyRemoteJson treats as a skipped entry. A
     * missing id becomes "", and a missing name takes the id.
     */
    private Profile parseProfile(JSONObject o) {
        try {
            Profile p = new Profile();
            p.id = o.optString("id", "");
            p.name = o.optString("name", p.id);
            p.applicable = o.optString("applicable", "");
            // verified accepts a boolean or any other value; only text equal to "false" in any
            // letter case gives false. So "FALSE" gives false while 0 gives true, and an absent
            // key keeps true.
            Object v = o.opt("verified");
            if (v instanceof Boolean) p.verified = (Boolean) v;
            else if (v != null) p.verified = !"false".equalsIgnoreCase(String.valueOf(v));
            p.fromRemote = true;

            // channel
            JSONObject ch = o.optJSONObject("channel");
            // A missing section keeps the class defaults, so a profile without "channel" has
            // feature code 0 and empty open, close and ending sequences.
            if (ch != null) {
                p.channel.openMode   = ch.optString("openMode", "reflex");
                p.channel.device     = ch.optInt("device", 1000);
                p.channel.featureId  = ch.optLong("featureId", 0);
                p.channel.featureName = ch.optString("featureName", "");
                // Negative delays are raised to 0; missing ones are 0.
                p.channel.openDelayMs  = Math.max(0, ch.optInt("openDelayMs", 0));
                p.channel.closeDelayMs = Math.max(0, ch.optInt("closeDelayMs", 0));
                // parseCmds turns a missing or non-array value into an empty list, so these
                // sequences are never null after parsing.
                p.channel.openSequence  = parseCmds(ch.optJSONArray("openSequence"));
                p.channel.closeSequence = parseCmds(ch.optJSONArray("closeSequence"));
                p.channel.endingSequence = parseCmds(ch.optJSONArray("endingSequence"));
            }

            // sound（系统类→音流→开场音）
            JSONObject sn = o.optJSONObject("sound");
            if (sn != null) {
                p.sound.player         = sn.optString("player", "mediaplayer");
                p.sound.streamType     = sn.optInt("streamType", 15);
                p.sound.streamDesc     = sn.optString("streamDesc", "");
                p.sound.audioInterface = sn.optString("audioInterface", "");
                p.sound.loopSupport    = sn.optBoolean("loopSupport", true);
                p.sound.volume         = sn.optDouble("volume", 1.0);
                p.sound.note           = sn.optString("note", "");
            }

            // hail（系统类→音流+麦克风监听→喊话）
            JSONObject hl = o.optJSONObject("hail");
            if (hl != null) {
                p.hail.player       = hl.optString("player", "audiotrack");
                p.hail.streamType   = hl.optInt("streamType", 15);
                p.hail.mode         = hl.optString("mode", "MODE_STREAM");
                p.hail.sampleRate   = hl.optInt("sampleRate", 16000);
                p.hail.channels     = hl.optString("channels", "MONO");
                p.hail.encoding     = hl.optString("encoding", "PCM_16BIT");
                p.hail.micSource    = hl.optString("micSource", "auto_findBydMicSource");
                p.hail.micDevice    = hl.optString("micDevice", "");
                // Monitor 兼容
                p.hail.gainDefault  = hl.optDouble("gainDefault", 4.0);
                p.hail.gainRange    = hl.optString("gainRange", "1.0 ~ 8.0");
                p.hail.echoCancel   = hl.optBoolean("echoCancel", false);
                p.hail.agc          = hl.optBoolean("agc", false);
                p.hail.howlGuard    = hl.optBoolean("howlGuard", false);
            }
            return p;
        } catch (Throwable e) {
            Log.w(TAG, "解析单条方案失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Each element is parsed on its own, and one that is not an object is skipped. For example,
     * [{"value":0}, 5] yields a single command with value 0.
     */
    private static List<Cmd> parseCmds(JSONArray arr) {
        List<Cmd> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            try { list.add(Cmd.parse(arr.getJSONObject(i))); } catch (Throwable ignored) {}
        }
        return list;
    }

    /**
     * Overwrites the cache file in place. An I/O error is swallowed, leaving the profiles applied
     * in memory but not cached for the next start.
     */
    private void writeCache(Context ctx, String json) {
        try {
            java.io.File f = cacheFile(ctx);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                out.write(json.getBytes("UTF-8"));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Decodes the whole file as UTF-8; null covers a missing file, a zero-length file and any read
     * error alike.
     */
    private String readCache(Context ctx) {
        try {
            java.io.File f = cacheFile(ctx);
            if (!f.exists() || f.length() == 0) return null;
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Throwable ignored) { return null; }
    }

    private String httpGet(String urlStr) throws Exception {
        // Redirects are followed. The connect waits up to 8 s and each read up to 10 s, so an
        // unreachable URL can hold up the loop that long before the next one is tried. Any status
        // other than 200 yields null, and exceptions from getResponseCode propagate to
        // fetchAndCache.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(10000);
        conn.setInstanceFollowRedirects(true);
        if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
        try (InputStream in = conn.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
