/*
 * Polls vehicle signals on the main looper every 500 ms and opens or closes mirror camera windows
 * per side to match user rules. start() schedules a self-reposting tick that calls poll(). poll()
 * checks the remote gate, consent, the page switch and overlay permission, then reads turn
 * signals, doors, brake and blind-spot data. For each side it shows a keep-on side, shows a side
 * on a hit, hides it once the hold time after the last hit has passed, or hides it outright.
 * showSide puts a side's window either on the cluster or in a console float window, closing the
 * other kind.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.raldedex.gcszs.mirror.MirrorConsent;
import com.raldedex.gcszs.mirror.MirrorKeepOn;
import com.raldedex.gcszs.mirror.MirrorLinkRules;
import com.raldedex.gcszs.mirror.MirrorLinkSignals;
import com.raldedex.gcszs.mirror.MirrorStage;
import com.raldedex.gcszs.mirror.RemoteMirrorGate;
import com.raldedex.gcszs.service.ForceUpdateGate;

/**
 * 镜头联动引擎：每 500ms 轮询车身信号，按规则自动弹/收镜头窗口。
 *
 * <p>常驻格（MirrorKeepOn 置位）始终显示；联动格任一勾选的源命中即弹出，
 * 未命中且距上次命中超过 {@link MirrorLinkRules#holdMs} 后收起。
 * 该服务为应用级单例。
 */
public final class MirrorLinkService {

    private static final String TAG = "MirrorLink";
    /**
     * Delay between polls, and also the delay before the first poll after start().
     */
    private static final long INTERVAL_MS = 500L;

    private static final int[] PRIO = {3, 3, 3, 5, 5, 2, 2, 4};

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * True between start() and stop(). The tick checks it before reposting, so a stop() made
     * during a poll ends the chain.
     */
    private boolean running;
    private Runnable tick;

    /** 联动弹出的中控浮窗：side -> 窗。 */
    private final java.util.Map<Integer, MirrorFloatWindow> carWins = new java.util.HashMap<>();
    /** 联动弹出的仪表窗：side -> 窗。 */
    private final java.util.Map<Integer, ClusterMirrorWindow> clusterWins = new java.util.HashMap<>();

    /** 每格最近一次命中的时间；-1 表示未处于联动维持期。下标与 MirrorLinkRules.SIDES 对齐。 */
    private final long[] lastHit = {-1L, -1L, -1L, -1L};

    /** 手动显示的格位：联动不自动弹出这些格。 */
    private static final java.util.Set<Integer> MANUAL_SIDES =
            new java.util.HashSet<Integer>();

    /** 标记/清除手动显示格位。 */
    public static void setManualShowing(int side, boolean manual) {
        // The set is static and guarded by its own lock because it is changed through a static
        // method that needs no instance.
        synchronized (MANUAL_SIDES) {
            if (manual) MANUAL_SIDES.add(side);
            else MANUAL_SIDES.remove(side);
        }
    }

    private static boolean isManual(int side) {
        synchronized (MANUAL_SIDES) {
            return MANUAL_SIDES.contains(side);
        }
    }

    private static MirrorLinkService sInstance;

    /**
     * The instance keeps only the application context, so holding it does not keep an activity
     * alive.
     */
    public static synchronized MirrorLinkService get(Context c) {
        if (sInstance == null) sInstance = new MirrorLinkService(c);
        return sInstance;
    }

    private MirrorLinkService(Context c) {
        app = c.getApplicationContext();
    }

    public synchronized void start() {
        if (running) return;
        // When gated off, running stays false and no tick is scheduled.
        if (!RemoteMirrorGate.isEnabled(app) || ForceUpdateGate.isBlocked(app)) {
            // 远程总开关关或版本不可用：不起轮询
            Log.i(TAG, "远程开关已关闭或版本不可用，后视镜联动不起动");
            return;
        }
        running = true;
        // The tick is created once and reused, so removeCallbacks(tick) cancels exactly its
        // pending run.
        if (tick == null) tick = new Runnable() {
            @Override
            public void run() {
                // An exception in one poll is logged and skipped; the finally block still
                // schedules the next poll while running.
                try {
                    poll();
                } catch (Throwable t) {
                    Log.w(TAG, "联动轮询异常（已跳过，继续）", t);
                } finally {
                    if (running) main.postDelayed(this, INTERVAL_MS);
                }
            }
        };
        // Any earlier pending tick is removed first, so at most one is queued.
        main.removeCallbacks(tick);
        main.postDelayed(tick, INTERVAL_MS);
        Log.i(TAG, "联动引擎已启动");
    }

    public synchronized void stop() {
        running = false;
        if (tick != null) main.removeCallbacks(tick);
        // Stopping also closes every window this engine opened and clears all hold times.
        hideAll();
        Log.i(TAG, "联动引擎已停止");
    }

    /** 立即刷新一次 */
    public void refreshNow() {
        // Cancels the pending tick and queues it to run next. Because each run reposts itself, the
        // 500 ms rhythm restarts from this poll.
        if (!running) return;
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /** 单次轮转扫描。 */
    private void poll() {
        // 远程总开关关或版本不可用 → 直接停掉引擎
        if (!RemoteMirrorGate.isEnabled(app) || ForceUpdateGate.isBlocked(app)) { stop(); return; }
        // 总开关关 → 全收
        if (!masterEnabled()) { hideAll(); return; }

        // hasAnyRule needs both the rules master switch and at least one configured rule. When it
        // is false, every side that is not keep-on is hidden.
        boolean masterOn = MirrorLinkRules.masterEnabled(app);
        boolean hasAnyRule = masterOn && MirrorLinkRules.anyConfigured(app);

        // elapsedRealtime is monotonic, so hold periods are unaffected by wall-clock changes.
        long now = SystemClock.elapsedRealtime();

        // ① 读车身信号
        int turnRaw  = MirrorLinkSignals.turnRaw(app);
        boolean left  = turnRaw == MirrorLinkSignals.TURN_LEFT;
        boolean right = turnRaw == MirrorLinkSignals.TURN_RIGHT;
        boolean hazard= turnRaw == MirrorLinkSignals.TURN_HAZARD;
        boolean leftDoor = MirrorLinkSignals.anyLeftDoorOpen(app);
        boolean rightDoor= MirrorLinkSignals.anyRightDoorOpen(app);
        int brakePct  = MirrorLinkSignals.brakePercent(app);
        // blind may be null, in which case both blind-spot sources count as inactive.
        int[] blind = MirrorLinkSignals.blindRaw(app);

        // 各源当前命中（下标与 SRC_IDS 对齐；下标 7 的刹车源按每格阈值单独判定）
        boolean[] active = new boolean[] {
                left,
                right,
                hazard,
                blind != null && blind[0] > 0,
                blind != null && blind[1] > 0,
                leftDoor,
                rightDoor
        };

        // ② 逐格判定
        String[] srcIds = MirrorLinkRules.SRC_IDS;
        boolean[] inLinkHit = new boolean[4];
        long holdMs = MirrorLinkRules.holdMs(app);

        // i indexes lastHit and inLinkHit, while s is the side id passed to rules and windows.
        for (int i = 0; i < MirrorLinkRules.SIDES.length; i++) {
            int s = MirrorLinkRules.SIDES[i];
            if (MirrorKeepOn.isOn(app, s)) {
                // 常驻格：清 lastHit，非手动格直接显示
                lastHit[i] = -1L;
                if (!isManual(s)) showSide(s);
            } else if (hasAnyRule && MirrorLinkRules.sideEnabled(app, s)) {
                // 前两个源（左/右转向）还需速度在本格区间内
                boolean speedOk = speedConditionOk(s);
                // A side hits when any source is both active and switched on for it. The brake
                // compares the brake percentage to the side's threshold, so 40 against 30 hits,
                // and the two turn sources (k 0 and 1) also need the speed range to match.
                for (int k = 0; k < srcIds.length; k++) {
                    // brake 用阈值比较；其它用布尔；两者都还要过 MirrorLinkRules.isOn
                    boolean raw = (k == MirrorLinkRules.BRAKE_IDX)
                            ? (brakePct >= MirrorLinkRules.brakePct(app, s))
                            : (k <= 1 ? speedOk && active[k] : active[k]);
                    if (raw && MirrorLinkRules.isOn(app, srcIds[k], s)) {
                        inLinkHit[i] = true;
                    }
                }
                // With holdMs 3000 and a last hit at 10000 ms, a poll at 13000 keeps the window
                // because 3000 is not greater than 3000, and the poll at 13500 hides it. Manual
                // sides still refresh lastHit but are never opened here.
                if (inLinkHit[i]) {
                    lastHit[i] = now;
                    if (!isManual(s)) showSide(s);
                } else if (lastHit[i] >= 0 && (now - lastHit[i]) > holdMs) {
                    // 过了维持期 → 收
                    lastHit[i] = -1L;
                    hideSide(s);
                }
            } else {
                // 无联动规则 或 本格未启用联动 → 收掉这一格
                lastHit[i] = -1L;
                hideSide(s);
            }
        }
    }

    /** 常驻开关变化后调用。 */
    public void onKeepChanged(final int side) {
        // Work is posted to the main thread, where poll() and the window maps are also used.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (MirrorKeepOn.isOn(app, side)) {
                    // 再确认一次用户同意
                    if (!MirrorConsent.isAgreed(app)) {
                        hideSide(side);
                        return;
                    }
                    // start() returns early if already running or gated.
                    start();
                } else {
                    hideSide(side);
                }
                // Polls immediately in both branches, so the change takes effect without waiting
                // for the next tick.
                refreshNow();
            }
        });
    }

    /** 当前车速是否在本格的速度区间内。 */
    private boolean speedConditionOk(int side) {
        double curKmh = MirrorLinkSignals.speedKmh(app);
        return MirrorLinkRules.speedInRange(app, side, curKmh);
    }

    /** 总开关 = 用户同意 + 电子后视镜开关 + 悬浮窗权限 */
    private boolean masterEnabled() {
        // ① 用户同意
        if (!MirrorConsent.isAgreed(app)) return false;
        // ② 电子后视镜开关
        SharedPreferences sp = app.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE);
        // The page's switch writes this key; a missing one counts as off, as on the page.
        if (!sp.getBoolean("mirror_page_on", false)) return false;
        // ③ 悬浮窗权限
        return Settings.canDrawOverlays(app);
    }

    /** 显示目标：1 = 仪表，其余 = 中控浮窗；按格读取，缺省用全局值。 */
    private int targetOf(int side) {
        // The per-side key takes precedence over the global one, and any value other than 1 means
        // the console float window.
        SharedPreferences sp = app.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE);
        return sp.getInt("mirror_show_target_" + MirrorLinkRules.tagOf(side),
                sp.getInt("mirror_show_target", 0)) == 1 ? 1 : 0;
    }

    /** 弹窗。target 决定弹到中控浮窗还是仪表；两套互斥。 */
    private void showSide(int side) {
        // Without overlay permission nothing is created or shown for this side.
        if (!Settings.canDrawOverlays(app)) return;
        if (targetOf(side) == 1) {
            ClusterMirrorWindow w = clusterWins.get(side);
            if (w == null) {
                w = new ClusterMirrorWindow(app);
                clusterWins.put(side, w);
            }
            if (!w.isShowing()) {
                // A cluster window is shown only when available() reports true. Otherwise the side
                // stays hidden and the next poll tries again.
                if (w.available() && w.show(side)) {
                    Log.i(TAG, "联动弹出（仪表）side=" + side);
                }
            } else {
                w.loadSide(side);
            }
            // 互斥：钉到仪表则中控不显示
            MirrorFloatWindow cf = carWins.get(side);
            if (cf != null && cf.isShowing()) cf.hide();
        } else {
            MirrorFloatWindow w = carWins.get(side);
            if (w == null) {
                w = new MirrorFloatWindow(app);
                // Linked console windows are locked, so they cannot be dragged and take their
                // position only from stored settings.
                w.setLocked(true);
                carWins.put(side, w);
            }
            if (!w.isShowing()) {
                w.show(side, labelOf(side), 0, null);
                Log.i(TAG, "联动弹出（中控）side=" + side);
            } else {
                w.loadSide(side);
            }
            ClusterMirrorWindow cw = clusterWins.get(side);
            if (cw != null && cw.isShowing()) cw.hide();
        }
    }

    /**
     * Only windows held in carWins and clusterWins are closed; other windows for the same side are
     * not touched.
     */
    private void hideSide(int side) {
        MirrorFloatWindow w = carWins.get(side);
        if (w != null && w.isShowing()) w.hide();
        ClusterMirrorWindow cw = clusterWins.get(side);
        if (cw != null && cw.isShowing()) cw.hide();
    }

    /** 关闭所有联动窗并清除维持期。 */
    private void hideAll() {
        for (int side : MirrorLinkRules.SIDES) {
            hideSide(side);
            lastHit[sideIndex(side)] = -1L;
        }
    }

    /** side → 数组下标，找不到返回 0 */
    private static int sideIndex(int side) {
        // hideAll passes ids taken from SIDES itself, so the fallback to 0 is not reached there.
        for (int k = 0; k < MirrorLinkRules.SIDES.length; k++)
            if (MirrorLinkRules.SIDES[k] == side) return k;
        return 0;
    }

    private static String labelOf(int side) {
        switch (side) {
            case MirrorStage.SIDE_RIGHT: return "右";
            case MirrorStage.SIDE_FRONT: return "前";
            case MirrorStage.SIDE_REAR: return "后";
            // Any side id not listed above falls back to the left label.
            default: return "左";
        }
    }

    public boolean isRunning() { return running; }
}
