/*
 * Polls vehicle state on a dedicated HandlerThread and plays configured sound effects when an
 * event's condition turns true. Each tick writes a heartbeat file and retries a missing player or
 * empty rule set. It then batch-reads every monitored fid per domain and compares each event's
 * value with the one stored in lastState. A change from inactive to active calls onEventEnter, and
 * the reverse calls onEventLeave. All playback work is posted to the main-thread Handler, and
 * repeating rules tracked in looping are replayed from onPlaybackCompleted while the event still
 * reads active.
 */
package com.raldedex.gcszs.linkage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.engine.RemoteVoiceManager;
import com.raldedex.gcszs.engine.VoicePlayer;
import com.raldedex.gcszs.model.VoiceItem;
import com.raldedex.gcszs.service.KeepAliveService;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 语音联动引擎（单例）。
 *
 * 后台线程定时轮询：
 *   - 按域(domain)分组批量读取所有监控 fid
 *   - 用读取结果评估所有事件，非 fid 事件走官方 getter
 *   - 条件由不成立变为成立时触发匹配的规则，成立变为不成立时停止循环播放
 *
 * 实现"观测字段 → 条件成立 → 系统播放器播放配置音效"。
 */
public final class LinkageEngine implements VoicePlayer.OnPlaybackListener {

    private static final String TAG = "LinkageEngine";
    /**
     * This is the normal delay between ticks. The tick stretches it to 5 s while the car is
     * sleeping, or while the master switch is off and the page is hidden.
     */
    private static final long TICK_MS = 1000;              // 轮询间隔 1 秒
    /**
     * This is the pause, posted on the main handler, between a completed play of a repeating rule
     * and its next play.
     */
    private static final long REPLAY_GAP_MS = 300;         // 每次播完歇 300ms 再放一次

    private static volatile LinkageEngine sInstance;
    /**
     * Double-checked lazy singleton: because sInstance is volatile, the unsynchronized first read
     * sees a fully built engine. Only the application context is kept, so no Activity is held.
     */
    public static LinkageEngine get(Context ctx) {
        if (sInstance == null) synchronized (LinkageEngine.class) {
            if (sInstance == null) sInstance = new LinkageEngine(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private final Context app;
    /**
     * thread and worker are created in start() and nulled in stop(); the tick only reschedules
     * itself while worker is non-null.
     */
    private HandlerThread thread;
    private Handler worker;

    // 按域(domain) 把 fid 分组: domain → [fid1, fid2, ...]
    private final Map<Integer, int[]> fidGroups = LinkageEventCatalog.fidGroups();

    /**
     * Holds only valid readings, because failed and -1 reads are skipped before the put. A missing
     * key therefore means there is no baseline yet, and currentValue reports Integer.MIN_VALUE.
     */
    private final Map<String, Integer> lastState = new ConcurrentHashMap<>();  // eventId → 上次值
    /**
     * Ids are added in playRule and removed when the event leaves or a re-read shows it inactive;
     * stop() clears them all.
     */
    private final Set<Long> looping = ConcurrentHashMap.newKeySet();     // 正在循环播放的规则 id

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * This list is only ever replaced as a whole by reload(), so a for-each already in progress
     * keeps iterating the list it started with.
     */
    private List<LinkageRule> rules = new ArrayList<>();
    /**
     * When this is false, enter edges are muted, but polling still runs while the page is visible
     * so the displayed values stay current.
     */
    private volatile boolean masterEnabled = true;   // 总开关

    private volatile boolean running;
    private long lastInitTry;    // 上次尝试补全初始化的时间戳(ms),限频
    private long lastRuleReloadTry; // 规则重新载入的时间戳(ms),限频 30s
    private long lastVoiceListTry = 0; // 音效库缓存回填的时间戳(ms),限频

    /** 后台线程心跳标记文件 */
    public static final String BEAT_FILE = "linkage_engine.beat";
    private long lastBeatAt;   // 最近一次成功写心跳的时间戳(ms)，限频
    private long lastStatusLog;  // 调试日志限频：上次输出引擎状态的时间戳(ms)

    private LinkageEngine(Context ctx) {
        this.app = ctx;
    }

    /**
     * Idempotent via running. The rules are loaded and the listener attached before the first tick
     * is posted, so the first poll already sees the configuration.
     */
    public synchronized void start() {
        if (running) return;
        // 若静默标记在已解锁时仍未清除，先清掉，避免联动彻底静默
        try { KeepAliveService.clearLockSleepIfUnlocked(app); } catch (Throwable ignored) {}
        // This must be set before the tick is posted, because the tick's finally block only
        // re-posts itself while running is true.
        running = true;
        reload();

        // 注册为 VoicePlayer 的播放监听器（循环播放依赖这个）
        attachListener();

        // 启动后台线程跑 tick 轮询
        thread = new HandlerThread("linkage-engine");
        thread.start();
        worker = new Handler(thread.getLooper());
        // The first tick runs at once; every later one is scheduled from that tick's own finally
        // block.
        worker.post(tick);

        // 注册亮屏/解锁/电源广播，用于清除静默标记
        registerWakeReceiver();

        // 立即写一次心跳（确保页面能立刻显示在运行）
        beat(true);
        Log.d(TAG, "联动音效引擎已启动，规则数=" + rules.size());
        // 安全带自检：把已保存的 belt_* 规则打一份，便于确认配置真的存在
        try {
            // Builds a space-separated list of belt_ rule ids, each tagged with its enabled state;
            // when there are none, the log shows "无".
            StringBuilder sb = new StringBuilder();
            for (LinkageRule r : rules) {
                if (r.getEventId() != null && r.getEventId().startsWith("belt_")) {
                    sb.append(r.getEventId()).append(r.isEnabled() ? "(启用)" : "(停用)").append(' ');
                }
            }
            Log.d("BeltProbe", "已存安全带规则: " + (sb.length() == 0 ? "无" : sb.toString().trim()));
        } catch (Throwable ignored) {}
    }

    /**
     * 写入心跳文件（后台线程活着的证明）。UI 用文件时间戳判断引擎是否在真跑。
     * @param force true=无视限频强制写（用于 start()），false=5 秒限频（用于每轮 tick）
     */
    private void beat(boolean force) {
        try {
            long now = SystemClock.elapsedRealtime();
            // Example: with lastBeatAt=10000, a call at now=13000 returns without writing, while
            // one at now=15000 rewrites the file. elapsedRealtime keeps wall-clock changes from
            // affecting this 5 s gap.
            if (!force && now - lastBeatAt < 5000) return;   // 限频：每 5 秒写一次
            lastBeatAt = now;
            File f = new File(app.getFilesDir(), BEAT_FILE);
            // The file is overwritten rather than appended (append=false), so each write advances
            // its modification time, which is what beatAgeMs measures.
            FileWriter w = new FileWriter(f, false);
            w.write(String.valueOf(System.currentTimeMillis()));
            w.close();
        } catch (Throwable ignored) {}
    }

    /**
     * 读取最近一次心跳距今的毫秒数（供 UI 判断引擎是否还活着）。
     * @return 距今毫秒；文件不存在/读取失败返回 Long.MAX_VALUE
     */
    public static long beatAgeMs(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), BEAT_FILE);
            // A missing file yields Long.MAX_VALUE, so the UI treats an engine that never started
            // as stale.
            if (!f.exists()) return Long.MAX_VALUE;
            long last = f.lastModified();
            // The clamp keeps the age at 0 when the wall clock has moved back since the last
            // write.
            return Math.max(0, System.currentTimeMillis() - last);
        } catch (Throwable e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * 页面可见性变化。
     * 进页时立刻读一次（不等满 1 秒间隔），并标记为可见——即使总开关关页面也要及时更新状态。
     */
    private volatile boolean uiVisible;
    public void setUiVisible(boolean visible) {
        uiVisible = visible;
        if (visible) {
            // 进页立刻补一次读取
            try {
                if (running && worker != null) {
                    // The pending tick is removed first because each tick reposts itself; posting
                    // without removing would start a second chain and double the polling rate.
                    worker.removeCallbacks(tick);
                    worker.post(tick);
                }
            } catch (Throwable ignored) {}
        }
    }

    private BroadcastReceiver wakeReceiver;

    /** 亮屏/解锁/电源变化时清除静默标记，让联动恢复。 */
    private void registerWakeReceiver() {
        // Guards against registering twice; stop() clears the field so a later start() registers
        // again.
        if (wakeReceiver != null) return;
        try {
            wakeReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    try {
                        if (KeepAliveService.clearLockSleepIfUnlocked(c)) {
                            Log.d(TAG, "静默标记已清除（亮屏/解锁广播），联动恢复");
                        }
                    } catch (Throwable ignored) {}
                }
            };
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_USER_PRESENT);
            f.addAction(Intent.ACTION_POWER_CONNECTED);
            f.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // The receiver is registered on the application context, so it stays active until
            // stop() unregisters it.
            app.registerReceiver(wakeReceiver, f);
        } catch (Throwable e) { wakeReceiver = null; Log.w(TAG, "注册唤醒广播失败", e); }
    }

    private void unregisterWakeReceiver() {
        try { if (wakeReceiver != null) app.unregisterReceiver(wakeReceiver); }
        catch (Throwable ignored) {}
        wakeReceiver = null;
    }

    /**
     * running is cleared first so that an in-flight tick's finally does not repost. Pending ticks
     * are then dropped, and quitSafely lets messages already due finish. lastState is kept, so
     * after a restart the next reading is compared against the old baseline.
     */
    public synchronized void stop() {
        running = false;
        unregisterWakeReceiver();
        try {
            if (worker != null) worker.removeCallbacksAndMessages(null);
            if (thread != null) thread.quitSafely();
        } catch (Throwable ignored) {}
        worker = null;
        thread = null;
        detachListener();
        // Clearing looping means completions that arrive after a restart do not resume old loops.
        looping.clear();
    }

    /** 重新从存储读入规则和总开关 */
    public void reload() {
        // If load throws, the previous rules and switch are kept. If only isMasterEnabled throws,
        // the new rules are paired with the old switch.
        try {
            rules = LinkageRuleStore.load(app);
            masterEnabled = LinkageRuleStore.isMasterEnabled(app);
        } catch (Throwable e) { Log.w(TAG, "规则载入失败", e); }
    }

    /** 当前缓存的某事件读取值(供页面实时显示状态用) */
    public int currentValue(String eventId) {
        Integer v = eventId == null ? null : lastState.get(eventId);
        return v == null ? Integer.MIN_VALUE : v;
    }

    /**
     * Returns a copy, so callers cannot change the list the engine iterates.
     */
    public List<LinkageRule> getRules() { return new ArrayList<>(rules); }

    // ---- 内部 ----

    private void attachListener() {
        // Does nothing when the player does not exist yet.
        try { VoicePlayer p = player(); if (p != null) p.addPlaybackListener(this); } catch (Throwable ignored) {}
    }
    private void detachListener() {
        try { VoicePlayer p = player(); if (p != null) p.removePlaybackListener(this); } catch (Throwable ignored) {}
    }
    /**
     * The player is looked up on every call instead of being cached, so a player created later by
     * ensureFullInit is picked up.
     */
    private VoicePlayer player() {
        VehicleHailerApp hailerApp = VehicleHailerApp.getInstance();
        return hailerApp == null ? null : hailerApp.getVoicePlayer();
    }

    /**
     * 兜底重新从存储载入内存规则：覆盖"解锁前引擎起来读到 0 条规则"的场景。
     * 每 30 秒最多重读一次；用户未解锁时不重读。
     */
    private void ensureRulesLoaded() {
        try {
            // needForce is true when there are no rules or the master switch is off.
            boolean needForce = (rules == null || rules.isEmpty()) || !masterEnabled;
            long now = SystemClock.elapsedRealtime();
            // Together with the next check, a reload is attempted at most once per 30 s whether or
            // not rules are empty. The timestamp is set before the unlock check, so a locked
            // device also waits the full 30 s.
            if (!needForce && now - lastRuleReloadTry < 30_000) return;  // 稳态限频
            if (now - lastRuleReloadTry < 30_000) return;  // 未满 30s 限频
            lastRuleReloadTry = now;
            UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
            if (um != null && !um.isUserUnlocked()) return;   // 未解锁时不刷
            reload();
            if (rules != null && !rules.isEmpty()) {
                Log.d(TAG, "已对齐配置：规则数=" + rules.size() + " 总开关=" + masterEnabled);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 播放引擎单例缺失时补一次完整初始化。
     * 未解锁时不跑，等解锁后下一轮自行补。限频 10s。
     */
    private void ensureFullInit() {
        try {
            // Returns before touching the throttle when the player exists, so a later loss of the
            // player is retried immediately.
            if (player() != null) return;  // 已在位
            long now = SystemClock.elapsedRealtime();
            if (now - lastInitTry < 10_000) return;
            // The timestamp is recorded before the unlock and instance checks, so retries from the
            // locked state are also spaced 10 s apart.
            lastInitTry = now;
            UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
            if (um != null && !um.isUserUnlocked()) return;   // 锁态不强启,等解锁后下一轮
            VehicleHailerApp hailerApp = VehicleHailerApp.getInstance();
            if (hailerApp == null) return;
            hailerApp.initFull();
            reload();           // 初始化后重读配置,刷新内存规则
            Log.d(TAG, "联动引擎：播放引擎缺失，已补一次完整初始化 -> VoicePlayer=" + (player() == null ? "仍为空" : "就绪") + " 规则数=" + rules.size());
        } catch (Throwable ignored) {}
    }

    /** 在音效库里按 id 查;没有返 null。 */
    private com.raldedex.gcszs.model.VoiceItem findVoice(int voiceId) {
        // 1) 音效库里有直接命中
        com.raldedex.gcszs.model.VoiceItem hit = findVoiceInList(voiceId);
        if (hit != null) return hit;

        // 2) 音效库里没有 → 用本地缓存回填音效库。限频 10s
        long now = SystemClock.elapsedRealtime();
        // lastVoiceListTry starts at 0, so the first miss refills the library. Further misses
        // within 10 s go straight to the file fallback.
        if (now - lastVoiceListTry > 10_000) {
            lastVoiceListTry = now;
            try {
                VehicleHailerApp app = VehicleHailerApp.getInstance();
                if (app != null && app.getConfigLoader() != null) {
                    RemoteVoiceManager mgr = new RemoteVoiceManager(app);
                    if (mgr.hasCachedVoices()) {
                        List<VoiceItem> cached = mgr.loadCachedVoices();
                        if (cached != null && !cached.isEmpty()) {
                            // This replaces the config loader's voice list with the cached one,
                            // which affects every other reader of that list as well.
                            app.getConfigLoader().setVoiceItems(cached);
                            Log.d(TAG, "音效库为空，已用本地缓存回填: " + cached.size());
                            hit = findVoiceInList(voiceId);
                        }
                    }
                }
            } catch (Throwable e) { Log.w(TAG, "音效库缓存回填失败", e); }
        }
        if (hit != null) return hit;

        // 3) 仍然没有:已下载但音效库里没记录的文件,按 id 直接给绝对路径兜底
        try {
            VehicleHailerApp app = VehicleHailerApp.getInstance();
            if (app != null) {
                java.io.File voiceDir = new java.io.File(app.getExternalFilesDir(null), "voices");
                // The file is expected at voices/<id>.wav under external files; missing or
                // zero-length files are not used.
                java.io.File f = new java.io.File(voiceDir, voiceId + ".wav");
                if (f.exists() && f.length() > 0) {
                    // The synthesized item is not added to the library, so it is rebuilt on every
                    // lookup that reaches this step.
                    com.raldedex.gcszs.model.VoiceItem fake = new com.raldedex.gcszs.model.VoiceItem(
                            voiceId, "音效" + voiceId, voiceId + ".wav", com.raldedex.gcszs.model.VoiceItem.VoiceTab.CUSTOM);
                    fake.setLocalPath(f.getAbsolutePath());
                    Log.d(TAG, "音效库无此 id，已按已下载文件构造: " + voiceId);
                    return fake;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Linear scan by id where the first match wins; returns null when the app, loader or list is
     * absent.
     */
    private com.raldedex.gcszs.model.VoiceItem findVoiceInList(int voiceId) {
        try {
            VehicleHailerApp app = VehicleHailerApp.getInstance();
            if (app == null || app.getConfigLoader() == null) return null;
            List<com.raldedex.gcszs.model.VoiceItem> list = app.getConfigLoader().getVoiceItems();
            if (list == null) return null;
            for (com.raldedex.gcszs.model.VoiceItem v : list) {
                if (v.getId() == voiceId) return v;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ---- 车端"总睡眠"标记 ----

    /** 静默标记文件名 */
    private static final String LOCK_SLEEP_FLAG = "lock_sleep.flag";

    /** 静默标记文件存在时视为车端睡眠，联动彻底静默。 */
    private boolean isCarSleeping() {
        // Checked on every tick; an exception is treated as not sleeping, so polling continues.
        try { return new java.io.File(app.getFilesDir(), LOCK_SLEEP_FLAG).exists(); }
        catch (Throwable e) { return false; }
    }

    // ---- 后台轮询循环 ----
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long delay = TICK_MS;
            try {
                beat(false);     // 心跳：让主进程知道引擎还活着
                ensureFullInit();    // 播放引擎单例缺失时补一次完整初始化
                ensureRulesLoaded(); // 定期重读规则，兜解锁前启动的场景
                // 调试：每 60s 打一次引擎状态（规则数/总开关/播放器就绪），方便在日志里搜 "BeltProbe"
                long now = SystemClock.elapsedRealtime();
                if (now - lastStatusLog > 60_000) {
                    lastStatusLog = now;
                    Log.d("BeltProbe", "引擎状态 规则数=" + rules.size() + " 总开关=" + masterEnabled
                            + " 播放器=" + (player() == null ? "空" : "就绪"));
                }
                // 总睡眠 = 任何联动音效无音,彻底静默
                if (!isCarSleeping() && (masterEnabled || uiVisible)) {
                    pollOnce();
                } else {                    // 睡眠中，或总开关关且页面不可见：5s 轮一次，省电
                    delay = 5_000;
                }
            } catch (Throwable e) {
                Log.w(TAG, "引擎轮询异常（继续运行）", e);
            } finally {
                // The repost sits in finally, so a tick that throws does not end the loop; only
                // stop() ends the chain, by clearing running and worker.
                if (running && worker != null) worker.postDelayed(this, delay);
            }
        }
    };

    private void pollOnce() {
        // 每轮先按域批量读一次所有 fid
        Map<Integer, Map<Integer, Integer>> batchResults = new HashMap<>();
        for (Map.Entry<Integer, int[]> e : fidGroups.entrySet()) {
            int domain = e.getKey();
            int[] fids = e.getValue();
            int[] vals = BydAutoBridge.batchReadInts(app, domain, fids);
            // A domain whose batch read fails or returns a mismatched length is dropped. Its fid
            // events then read Integer.MIN_VALUE and are skipped this tick, without any getter
            // fallback.
            if (vals == null || vals.length != fids.length) continue;
            Map<Integer, Integer> fidToVal = new HashMap<>();
            for (int i = 0; i < fids.length; i++) {
                fidToVal.put(fids[i], vals[i]);
            }
            batchResults.put(domain, fidToVal);
        }

        // 用批量读取结果评估所有事件
        for (LinkageEvent ev : LinkageEventCatalog.all()) {
            if (com.raldedex.gcszs.linkage.LinkageEventCatalog.isHidden(ev.id)) continue;   // 隐藏事件不评估
            int val;
            if (ev.usesFid()) {
                Map<Integer, Integer> fidMap = batchResults.get(ev.domain);
                Integer v = fidMap == null ? null : fidMap.get(ev.fid);
                val = v != null ? v : Integer.MIN_VALUE;
            } else {
                // Non-fid events are read one at a time through read(), which uses reflection and
                // helpers.
                val = ev.read(app);
            }
            // 读取失败或 -1 时跳过,不判成立/解除
            if (val == Integer.MIN_VALUE || val == -1) continue;

            // Because skipped reads never overwrite lastState, a sequence of 0, failure, 1 still
            // counts as an edge from 0 to 1.
            int prev = lastState.getOrDefault(ev.id, Integer.MIN_VALUE);
            lastState.put(ev.id, val);
            if (prev == Integer.MIN_VALUE) continue;   // 首次采样，只作基准不触发

            // 边沿触发：只在不成立→成立瞬间触发一次
            boolean wasActive = ev.isActive(prev);
            boolean nowActive = ev.isActive(val);
            // Example with activeValues {1}: a change from 0 to 1 calls onEventEnter, 1 to 1 does
            // nothing, and 1 to 0 calls onEventLeave.
            if (!wasActive && nowActive) {
                onEventEnter(ev);
            } else if (wasActive && !nowActive) {
                onEventLeave(ev);
            }
        }
    }

    /** 条件从"不成立"变为"成立": 触发所有匹配的规则。 */
    private void onEventEnter(LinkageEvent ev) {
        // lastState has already been updated, so an edge that occurs while muted is consumed;
        // switching on later does not replay a condition that is already active.
        if (!masterEnabled) return;               // 总开关关：静默
        boolean hit = false;
        int cnt = 0;
        for (LinkageRule r : rules) {
            // Every enabled rule bound to this event plays, so one edge can start several sounds.
            if (!r.isEnabled() || !ev.id.equals(r.getEventId())) continue;
            playRule(r);
            cnt++;
            hit = true;
        }
        if (hit) Log.d(TAG, "条件成立: " + ev.group + " · " + ev.title);
        if (ev.id.startsWith("belt_")) Log.d("BeltProbe", "事件成立 " + ev.id + " 匹配规则=" + cnt);
    }

    /** 条件从"成立"变为"不成立"：若该规则开了"循环"，停止当前播放。 */
    private void onEventLeave(LinkageEvent ev) {
        // Leaving ignores the master switch and the enabled flag, so every repeating rule for this
        // event stops looping.
        for (LinkageRule r : rules) {
            if (!ev.id.equals(r.getEventId()) || !r.isRepeat()) continue;
            looping.remove(r.getId());
            // 停止正在播的这条音效（只在它还是当前播放者时才 stop，避免误停别的）
            ui.post(() -> {
                try {
                    VoicePlayer p = player();
                    if (p == null) return;                 // 播放引擎缺失兜底
                    // The stop happens only if the player's current voice id equals the rule's; a
                    // different sound started since then keeps playing.
                    if (p.getPlayingVoiceId() == r.getVoiceId()) {
                        com.raldedex.gcszs.model.VoiceItem v = findVoice(r.getVoiceId());
                        if (v != null) p.stop(v);
                        Log.d(TAG, "条件解除，停止持续播放: " + ev.title);
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    /** 触发一条规则的播放（投递到主线程执行） */
    private void playRule(LinkageRule r) {
        ui.post(() -> {
            try {
                // State is re-checked when the post runs, because the post can execute after
                // stop() or a switch change.
                if (!running || !masterEnabled || !r.isEnabled()) return;
                LinkageEvent ev = r.event();
                if (ev == null) return;
                com.raldedex.gcszs.model.VoiceItem v = findVoice(r.getVoiceId());
                if (v == null) {
                    Log.w(TAG, "音效不存在: voiceId=" + r.getVoiceId());
                    return;
                }
                VoicePlayer p = player();
                if (p == null) return;
                // Preloads, then plays at volume 1.0f; isInside is passed inverted as play's
                // second argument.
                p.preloadVoice(v);
                boolean inside = r.isInside();
                p.play(v, !inside, 1.0f, false);
                // The id is recorded only once play has been issued, so a rule that fails to play
                // never loops.
                if (r.isRepeat()) looping.add(r.getId());
                Log.d(TAG, "联动播放: " + ev.title + " → " + v.getTitle()
                        + (inside ? "（车内）" : "（车外）") + (r.isRepeat() ? "（循环）" : "（单次）"));
            } catch (Throwable e) {
                Log.w(TAG, "联动播放失败", e);
            }
        });
    }

    // ---- 循环播放：播完一次且条件仍为真 → 间隔后再播一次 ----

    @Override
    public void onPlaybackCompleted(int voiceId) {
        // Exits early, without posting, when nothing is looping.
        if (!running || looping.isEmpty()) return;
        ui.post(() -> {
            for (LinkageRule r : rules) {
                // Matching is by voice id, so every looping rule that uses the finished voice is
                // considered.
                if (!looping.contains(r.getId()) || r.getVoiceId() != voiceId) continue;
                LinkageEvent ev = r.event();
                if (ev == null || !r.isEnabled()) { looping.remove(r.getId()); continue; }
                // 双重判断：重新读取的值仍满足条件，且总开关开着
                int val = ev.read(app);
                if (ev.isActive(val) && masterEnabled) {
                    // playRule posts once more, so the next play starts after REPLAY_GAP_MS plus
                    // one queue hop, and it re-adds the id to looping.
                    ui.postDelayed(() -> playRule(r), REPLAY_GAP_MS);
                } else {
                    looping.remove(r.getId());   // 条件已解除，停止循环
                }
            }
        });
    }

    public boolean isRunning() { return running; }
    /** 同步总开关到内存 */
    public void setMasterEnabled(boolean on) { this.masterEnabled = on; }
}
