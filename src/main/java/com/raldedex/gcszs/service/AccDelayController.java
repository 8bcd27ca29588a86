/*
 * Requests a short power hold through AccHold after the vehicle is locked.
 * applyRemoteFeaturesFromFile copies the switch and the seconds from a JSON file into shared
 * preferences; start then runs a loop on its own HandlerThread that reads the arm state every 500
 * ms. pollOnce counts consecutive ticks in state 1 after a change into it and checks the speed; on
 * a confirmed lock the loop stops itself and beginHold starts the hold from the main thread and
 * shows a countdown overlay. The static poll fields are shared between start, stop and the poll
 * thread.
 */
package com.raldedex.gcszs.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.audio.ShizukuAutoReader;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * 延迟下电：锁车后保持整车供电 acc_delay_sec 秒（5~120，默认 15），让锁车音效放完。
 *
 * <p>开关与秒数来自远程功能文件的本地镜像：files 目录下 remote_features.json，
 * 格式 {"acc_delay":1,"acc_delay_sec":15}；由 {@link #applyRemoteFeaturesFromFile} 写入偏好
 * （acc_delay_enabled / acc_delay_sec），文件不存在视为关闭。</p>
 *
 * <p>开启时 {@link #start} 以 0.5s 轮询整车设防，与保活服务同一判据：非设防 → 连续 3 拍设防且车速
 * ≤5km/h 才算锁车。锁车后经 {@link AccHold} 申请保持窗口，并弹 {@link AccDelayOverlay} 倒计时；
 * 倒计时归零、立即下电或取消都结束保持。</p>
 */
public final class AccDelayController {

    private static final String TAG = "AccDelay";
    private static final String FEATURES_FILE = "remote_features.json";
    private static final String PREFS = "vehicle_hailer_prefs";
    private static final String KEY_ENABLED = "acc_delay_enabled";
    private static final String KEY_SEC = "acc_delay_sec";

    private static HandlerThread pollThread;
    /**
     * Non-null only while polling; the handler's identity also marks which loop is current, so a
     * tick from a stopped loop does not reschedule.
     */
    private static Handler pollHandler;
    /**
     * Last valid arm state seen, or MIN_VALUE when there is none; compared with the new reading to
     * detect a change into state 1.
     */
    private static int pollPrev = Integer.MIN_VALUE;
    private static int armConfirm;
    /**
     * Set when state 1 is entered from another state and kept while the state stays 1, so a failed
     * speed check can retry on later ticks.
     */
    private static boolean armEdgePending;
    private static AccDelayOverlay overlay;

    private AccDelayController() {}

    /** 把远程功能文件的延迟下电配置写进偏好；文件缺失 → 关闭，内容读不出 → 保持原样。 */
    public static void applyRemoteFeaturesFromFile(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File f = new File(ctx.getApplicationContext().getFilesDir(), FEATURES_FILE);
        // A missing or empty file turns the feature off but leaves the stored seconds unchanged.
        if (!f.exists() || f.length() <= 0) {
            sp.edit().putBoolean(KEY_ENABLED, false).apply();
            return;
        }
        try {
            byte[] buf = Files.readAllBytes(f.toPath());
            JSONObject o = new JSONObject(new String(buf, "UTF-8"));
            boolean on = o.optInt("acc_delay", 0) == 1;
            // Missing seconds fall back to the stored value (15 if none); the result is clamped,
            // e.g. 200 becomes 120 and 2 becomes 5.
            int sec = Math.max(5, Math.min(120, o.optInt("acc_delay_sec", sp.getInt(KEY_SEC, 15))));
            sp.edit().putBoolean(KEY_ENABLED, on).putInt(KEY_SEC, sec).apply();
        } catch (Throwable t) {
            Log.w(TAG, "功能文件解析失败，保持原配置: " + t.getMessage());
        }
    }

    /** 延迟下电是否开启。 */
    public static boolean isAnyEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    /** 每次保活启动都调：开启则确保锁车轮询在跑（已在跑不重置），关闭则停。 */
    public static synchronized void start(Context ctx) {
        if (!isAnyEnabled(ctx)) {
            stop();
            return;
        }
        // An existing loop keeps its counters, so repeated starts do not lose a lock in progress.
        if (pollHandler != null) return;
        final Context app = ctx.getApplicationContext();
        pollThread = new HandlerThread("acc-delay-poll");
        pollThread.start();
        final Handler h = pollHandler = new Handler(pollThread.getLooper());
        // Seeded with the current state: a car already armed at start is not a fresh lock.
        int armState = readArm(app);
        pollPrev = (armState == 0 || armState == 1 || armState == 2) ? armState : Integer.MIN_VALUE;
        armConfirm = 0;
        armEdgePending = false;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean locked = false;
                try {
                    locked = pollOnce(app);
                } catch (Throwable t) {
                    Log.e(TAG, "轮询异常: " + t.getMessage());
                }
                if (locked) {
                    // One hold per lock: polling resumes on the next keep-alive start.
                    stop();
                    beginHold(app);
                    return;
                }
                synchronized (AccDelayController.class) {
                    // A stop (or a stop and a new start) in between ends this loop.
                    if (pollHandler == h) h.postDelayed(this, 500L);
                }
            }
        }, 500L);
        Log.d(TAG, "延迟下电轮询已启动");
    }

    static synchronized void stop() {
        if (pollHandler != null) {
            // Removes queued ticks; quitSafely lets a tick already running finish, and that tick
            // then sees pollHandler changed and does not reschedule.
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
        if (pollThread != null) {
            pollThread.quitSafely();
            pollThread = null;
        }
    }

    /** 一拍：返回 true 表示确认锁车（非设防 → 连续 3 拍设防，车速 ≤5km/h）。 */
    private static boolean pollOnce(Context app) {
        int armState = readArm(app);
        // Unreadable or out-of-range states skip the tick without touching the counters, so a
        // brief read failure does not break a streak.
        if (armState != 0 && armState != 1 && armState != 2) return false;
        int prev = pollPrev;
        pollPrev = armState;
        if (armState != 1) {
            armConfirm = 0;
            armEdgePending = false;
            return false;
        }
        if (armConfirm < 3) armConfirm++;
        if (prev != 1) armEdgePending = true;
        // Example: readings 0, 1, 1, 1 give counts 0, 1, 2, 3 with the edge set on the second, so
        // the speed is checked on the fourth tick. Starting in 1 with pollPrev seeded to 1 never
        // sets the edge until the state leaves 1 and returns.
        if (armConfirm < 3 || !armEdgePending) return false;
        double spd = BydAutoBridge.readDouble(app, 1013, -1807745016);
        // Unknown or moving: keep the pending edge and try again next tick.
        return !Double.isNaN(spd) && Math.abs(spd) <= 5.0;
    }

    private static void beginHold(final Context app) {
        final int sec = Math.max(5, Math.min(120,
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SEC, 15)));
        final Handler main = new Handler(Looper.getMainLooper());
        // AccHold is started from the main looper, and the same sec is given to both the hold and
        // the overlay.
        main.post(() -> AccHold.get(app).start(new AccHold.Listener() {
            @Override
            public void onAcquired(boolean ok, String reason) {
                if (!ok) {
                    BootDiag.log(app, "延迟下电：保持供电失败（" + reason + "），按原时序下电");
                    return;
                }
                BootDiag.log(app, "延迟下电：已保持供电 " + sec + "s，弹倒计时");
                overlay = new AccDelayOverlay(app, confirmed -> {
                    overlay = null;
                    AccHold.get(app).stop(confirmed ? "下电" : "用户取消");
                    BootDiag.log(app, "延迟下电：" + (confirmed ? "倒计时结束/立即下电" : "用户取消") + "，释放供电");
                });
                overlay.show(sec);
            }

            @Override
            public void onTick(int remainSec) {
            }

            @Override
            public void onReleased(String reason) {
                // The hold ran out on its own: take the countdown down with it.
                AccDelayOverlay o = overlay;
                overlay = null;
                if (o != null) o.dismiss(true);
            }
        }, sec));
    }

    /** 读整车设防（与保活服务同一路线）；读不到返 MIN_VALUE。 */
    private static int readArm(Context app) {
        try {
            BydAutoBridge.syncRouteFromFile(app);
            if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
                ShizukuAutoReader.ensureBinder(app);
                long v = ShizukuAutoReader.readFid(BydAutoBridge.BODYWORK_DEVICE_TYPE, 315621421, 5);
                // Long.MIN_VALUE from the reader maps to Integer.MIN_VALUE, the value callers
                // treat as unreadable.
                return v != Long.MIN_VALUE ? (int) v : Integer.MIN_VALUE;
            }
            // Otherwise the state is fetched by reflection; a missing class or method, or a
            // non-numeric result, falls through to MIN_VALUE.
            Class<?> cls = Class.forName("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
            Object inst = cls.getMethod("getInstance", Context.class).invoke(null, app);
            Object s = cls.getMethod("getAutoSystemState").invoke(inst);
            if (s instanceof Number) return ((Number) s).intValue();
        } catch (Throwable ignored) {
        }
        return Integer.MIN_VALUE;
    }
}
