/*
 * Runs a long-lived foreground service that keeps the app's background work going, holding a
 * partial wake lock while running. It runs two loops on their own threads: a 1 s drive-timer tick
 * that also checks the linkage engine's heartbeat, and a 0.5 s poll. The poll watches the
 * vehicle's arm state, the smart-charge door trigger and the park, belt and door triggers that
 * stop the engine sound. When a lock is confirmed, it writes a lock-sleep flag file, stops every
 * loop, plays the lock sound and releases the wake lock once playback finishes. Settings live in
 * small flag files under getFilesDir(), read by static helpers. Overlay refresh requests come in
 * as intent actions to onStartCommand.
 */
package com.raldedex.gcszs.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.bydauto.bodywork.AbsBYDAutoBodyworkListener;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.audio.AvasPlayer;
import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.audio.ChannelManager;
import com.raldedex.gcszs.audio.DriveTimer;
import com.raldedex.gcszs.audio.ShizukuAutoReader;
import com.raldedex.gcszs.engine.VoicePlayer;
import com.raldedex.gcszs.floatball.FloatPanelManager;
import com.raldedex.gcszs.floatball.StatusBarWidgetManager;
import com.raldedex.gcszs.linkage.LinkageEngine;
import com.raldedex.gcszs.model.VoiceItem;
import com.raldedex.gcszs.ui.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * One service instance runs onCreate once and onStartCommand for every start intent. Its mutable
 * fields are touched from the main looper, the "lock-poll" thread and the "drive-tick" thread, so
 * the one-shot guards that cross threads are volatile.
 */
public class KeepAliveService extends Service {

    private static final String TAG = "GCSZS_KeepAlive";
    private static final String CHANNEL_ID = "gcs_keepalive_channel";
    private static final int NOTIFICATION_ID = 1234;
    private static final long REVIVE_INTERVAL_MS = 10000L;
    /**
     * cancelReviveAlarm rebuilds the ReviveReceiver broadcast PendingIntent with this request
     * code. PendingIntent matching uses the request code and the intent, so changing this value
     * would make cancel miss an alarm that was registered under the old code.
     */
    private static final int REVIVE_ALARM_REQUEST = 2026;
    /**
     * Shared-preferences file that holds the last notified update version and the acc_delay_sec
     * value read by lockSleepExtraMs.
     */
    private static final String PREFS = "vehicle_hailer_prefs";
    private static final String[] CONFIG_URLS = new String[]{
            "https://config1.example/config.json",
            "https://config2.example/config.json",
            "https://config3.example/config.json",
            "https://config4.example/config.json",
            "https://config5.example/config.json"
    };
    /**
     * Kept distinct from NOTIFICATION_ID so that posting the update notice does not replace the
     * ongoing foreground notification.
     */
    private static final int UPDATE_NOTIFICATION_ID = 1235;

    /**
     * A non-null value means the bubble loop is scheduled on the main looper; stopBubble nulls it,
     * and that ends the loop. bubbleCount only grows, and it is not reset when startBubble
     * restarts, so bubble numbers keep rising across restarts.
     */
    private Handler bubbleHandler;
    private int bubbleCount;

    /**
     * Acquired without a timeout in onCreate and acquired again in onStartCommand whenever lock
     * sleep is off. Only quietDown and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * 进程启动后首次 onStartCommand 时弹启动提示并关闭一次车外通道
     */
    private boolean startupBubblePending;

    private static final String BUBBLE_FLAG_FILE = "keepalive_bubble_flag";
    private static final String KEEPALIVE_FLAG_FILE = "keepalive_enabled";

    // 锁车静默标记：存在时 onStartCommand 先复验整车设防，再决定是否保持静默
    private static final String LOCK_SLEEP_FLAG = "lock_sleep.flag";
    // 锁车静默前的设防复验计数：连续 3 次确认（设防且静止）才真静默
    private static final String ARM_STREAK_FLAG = "lock_sleep.arm.streak";

    /**
     * 读锁车确认连击计数。
     */
    static int readArmStreak(Context context) {
        // Returns 0 when the file is missing or empty, or when its text does not parse (the parse
        // exception is caught). The count lives in a file so it survives between separate
        // onStartCommand calls and process restarts.
        try {
            File f = new File(context.getFilesDir(), ARM_STREAK_FLAG);
            if (!f.exists()) return 0;
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            br.close();
            return line == null ? 0 : Integer.parseInt(line.trim());
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * 写锁车确认连击计数。
     */
    static void writeArmStreak(Context context, int n) {
        try {
            File f = new File(context.getFilesDir(), ARM_STREAK_FLAG);
            // Zero or negative deletes the file rather than writing it, so readArmStreak reads
            // those back as 0.
            if (n <= 0) {
                if (f.exists()) {
                    f.delete();
                }
                return;
            }
            FileWriter fw = new FileWriter(f, false);
            fw.write(String.valueOf(n));
            fw.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 是否已标记为锁车静默（写过 lock_sleep.flag）。
     */
    public static boolean isLockSleepMode(Context context) {
        try {
            // Only the file's existence matters; the timestamp written inside it is never read
            // back here.
            return new File(context.getFilesDir(), LOCK_SLEEP_FLAG).exists();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 标记/清除 锁车静默。
     */
    public static void setLockSleepMode(Context context, boolean sleep) {
        try {
            File f = new File(context.getFilesDir(), LOCK_SLEEP_FLAG);
            if (sleep) {
                // 写入当前时间戳，便于诊断
                if (!f.exists()) {
                    FileWriter fw = new FileWriter(f, false);
                    fw.write(String.valueOf(System.currentTimeMillis()));
                    fw.close();
                }
            } else {
                if (f.exists()) {
                    f.delete();
                }
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * 自愈兜底：若现在已经设防 → 保持静默；若已撤防 → 清静默标记并重启保活，恢复正常。
     */
    public static boolean clearLockSleepIfUnlocked(Context context) {
        // Returns true only when it actually cleared the flag and asked for a restart; it returns
        // false when no flag exists or the car reads as armed.
        if (context == null || !isLockSleepMode(context)) return false;
        // Integer.MIN_VALUE stands for "unknown". Any read failure leaves it in place, and unknown
        // is not 1, so the flag is cleared. For example, if the reflection call throws, armState
        // stays MIN_VALUE, the flag is removed and start() is called.
        int armState = Integer.MIN_VALUE;
        try {
            BydAutoBridge.syncRouteFromFile(context);
            if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
                ShizukuAutoReader.ensureBinder(context);
                // Reads the same field as readArmState on the CHANNEL_SHIZUKU route;
                // Long.MIN_VALUE is treated as a failed read.
                long v = ShizukuAutoReader.readFid(BydAutoBridge.BODYWORK_DEVICE_TYPE, 315621421, 5);
                if (v != Long.MIN_VALUE) armState = (int) v;
            } else {
                // Same reflection path as readArmState but uncached, because this static method
                // has no instance to hold the cache.
                Class<?> cls = Class.forName("android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
                Object inst = cls.getMethod("getInstance", Context.class)
                        .invoke(null, context.getApplicationContext());
                Object s = cls.getMethod("getAutoSystemState").invoke(inst);
                if (s instanceof Integer) armState = (Integer) s;
                else if (s instanceof Number) armState = ((Number) s).intValue();
            }
        } catch (Throwable ignored) {
        }
        if (armState == 1) {
            return false; // 确在设防，保持静默
        }
        // 已撤防但被旧标记压着 —— 清掉并把保活服务拉起来，不再持续静默
        setLockSleepMode(context, false);
        try {
            // start() checks ForceUpdateGate first, so a blocked version clears the flag here
            // without starting the service.
            start(context);
        } catch (Throwable ignored) {
        }
        try {
            com.raldedex.gcszs.service.BootDiag.log(context,
                    "静默标记自愈：整车设防=" + armState + "（非设防）→ 清除标记并重启保活服务，恢复正常");
        } catch (Throwable ignored) {
        }
        return true;
    }

    // ========== 锁车音效核心：事件监听（已停用）+ 0.5s 轮询 ==========
    private AbsBYDAutoBodyworkListener bodySysListener;
    private final Object bodySysMonitor = new Object();
    private int bodySysPrev = Integer.MIN_VALUE;

    private Handler pollHandler;
    private HandlerThread pollThread;
    private Runnable pollRunnable;
    private final Object pollMonitor = new Object();
    /**
     * pollMonitor guards pollPrev and the whole arm-state section of each poll tick. startLockPoll
     * also takes it when it seeds the initial value.
     */
    private int pollPrev = Integer.MIN_VALUE;
    // 锁车复验：防 0.5s 下 arm 瞬断误触发。本拍读到 1 时 +1（最多到 3），其它清零；
    // 连续 ≥3 拍都是 1 才算“确认上锁”（1.5s 防抖）。
    private int armConfirm = 0;
    // 待确认的设防边沿（非设防 -> 设防）
    private boolean armEdgePending = false;
    // 轮询启动时已设防：确认后只关守护链，不播音效
    private boolean pollStartupPending = false;

    /**
     * Set once by enterLockSleep and cleared by onStartCommand when lock sleep is off.
     * onArmPosEdgeDetected, onArmAlreadyLockedAtStartup and enterLockSleep all return early while
     * it is true, so repeated edges and the duplicate timers do nothing.
     */
    private volatile boolean lockSleepDone;

    /**
     * Set by scheduleLockSleep once playback has actually been started. onArmPosEdgeDetected
     * checks it to decide whether its own 3 s fallback must call enterLockSleep.
     */
    private volatile boolean lockSleepScheduled;

    /**
     * One-shot guard for runEnginePulse. It is reset on every arm edge and on each non-sleep
     * onStartCommand, so each lock sends at most one pulse.
     */
    private volatile boolean enginePulseDone;
    // 后台行驶计时（1s tick）+ 看门狗（约 30s 检查一次联动引擎心跳）
    private Handler driveTickHandler;
    private HandlerThread driveTickThread;
    private Runnable driveTickRunnable;
    /**
     * Counts 1 s drive ticks; at 30 the linkage watchdog runs and the counter resets.
     */
    private int watchdogTick;

    // ========== 智慧充电：回 P 后开门 → 拉起 com.byd.smarttravel ==========
    // 轮询档位 + 四车门，全走 BydAutoBridge。
    private static final String SC_CHARGE_PKG = "com.byd.smarttravel";
    private static final String SC_CHARGE_ACT = "com.byd.smarttravel.MainActivity";
    private static final int SC_GEAR_DOMAIN = 1011;
    private static final int SC_GEAR_FID = 555745336;
    private static final int SC_DOOR_DOMAIN = 1001;
    private static final int[] SC_DOOR_FIDS = {692060168, 692060170, 692060172, 692060174}; // 主驾/副驾/左后/右后
    /**
     * A value of -1 in scPrevDoors means the door has not been read yet. scLastLaunchMs starts at
     * 0, so the first launch is never throttled. scDiagLeft allows 6 diagnostic log lines per
     * service instance and is never refilled.
     */
    private static final long SC_LAUNCH_COOLDOWN_MS = 10_000L;
    private boolean scPendingDoor = false;
    private int scPrevGear = Integer.MIN_VALUE;
    private final int[] scPrevDoors = {-1, -1, -1, -1};
    private long scLastLaunchMs = 0L;
    private int scDiagLeft = 6;

    // 锁车音效播放防抖：3s 内只播一次
    private final Object playLockGate = new Object();
    /**
     * Guarded by playLockGate; it holds the time of the last play attempt that passed the 3 s
     * debounce.
     */
    private long lastLockPlayMs;

    // ========== 挂P关引擎音：挂P / 主驾安全带解开 / 主驾开门各触发一次，立即关 + 2s、4s 各补一次 ==========
    private int gearPrevForP = Integer.MIN_VALUE;
    private int beltPrevForP = Integer.MIN_VALUE;
    private int doorPrevForP = Integer.MIN_VALUE;

    // ========== 悬浮窗动作 ==========
    private static final String ACTION_APPLY_FLOAT = "com.raldedex.gcszs.action.APPLY_FLOAT";
    private static final String ACTION_APPLY_STATUS = "com.raldedex.gcszs.action.APPLY_STATUS";
    private static final String ACTION_APPLY_STATUS_REBUILD = "com.raldedex.gcszs.action.APPLY_STATUS_REBUILD";
    private static final String ACTION_FLOAT_ALPHA = "com.raldedex.gcszs.action.FLOAT_ALPHA";
    private static final String EXTRA_FLOAT_ALPHA = "extra_float_alpha";
    /**
     * The single overlay bubble currently shown, if any. bubbleHideHandler removes it 2.5 s after
     * it is shown.
     */
    private View bubbleView;
    private Handler bubbleHideHandler;
    private static final String LOCK_SOUND_CHOICE_FILE = "lock_sound_choice";
    private static final String LOCK_FLAG_FILE = "lock_sound_flag";
    private static final String LOCK_POLL_FLAG_FILE = "lock_sound_poll_flag";
    private static final String LOCK_OPEN_CHARGE_FLAG_FILE = "lock_open_charge_flag";
    // 悬浮球：默认关闭
    private static final String FLOATBALL_FLAG_FILE = "keepalive_floatball_flag";
    private static final String FLOATBALL_EDGE_FLAG_FILE = "keepalive_floatball_edge_flag";
    // 状态窗口：默认关闭
    private static final String STATUS_WIDGET_FLAG_FILE = "keepalive_statuswidget_flag";

    // ========== 生命周期 ==========

    @Override
    public void onCreate() {
        super.onCreate();
        BootDiag.log(this, "KeepAliveService 被创建（保活进程起来了）");
        // 未捕获崩溃：2s 后由闹钟重新拉起服务，然后结束进程
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "uncaught crash, schedule revive in 2s", e);
            try {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                // This is a one-shot foreground-service intent with request code 0. It is separate
                // from the ReviveReceiver broadcast that cancelReviveAlarm cancels.
                PendingIntent revive = PendingIntent.getForegroundService(this, 0,
                        new Intent(this, KeepAliveService.class),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP fires even while the device sleeps, so the service start intent is
                // delivered 2 s later regardless of the power state.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000L, revive);
            } catch (Throwable ignored) {
            }
            // Killing the process makes the alarm start a fresh process instead of leaving a
            // half-broken one running.
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        try {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcs:keepalive");
            wakeLock.acquire();
        } catch (Throwable ignored) {
        }
        // The channel must exist before onStartCommand posts the foreground notification on it.
        createChannel();
        // Consumed by the first onStartCommand of this instance to show the startup bubble and
        // close the outside channel once.
        startupBubblePending = true;
        startDriveTimerTick();
    }

    private void startDriveTimerTick() {
        // Stopping first guarantees at most one drive-tick thread and loop, even when called
        // again.
        stopDriveTimerTick();
        try {
            driveTickThread = new HandlerThread("drive-tick");
            driveTickThread.start();
            driveTickHandler = new Handler(driveTickThread.getLooper());
            driveTickRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called for its side effect on the drive timer; the returned seconds are
                        // not used here.
                        DriveTimer.elapsedSeconds(KeepAliveService.this);
                    } catch (Throwable ignored) {
                    }
                    // 每 30 拍检查一次联动引擎心跳
                    try {
                        // At 1 s per tick, the linkage heartbeat is checked about every 30 s.
                        if (++watchdogTick >= 30) {
                            watchdogTick = 0;
                            ensureLinkageEngineHost();
                        }
                    } catch (Throwable ignored) {
                    }
                    // The re-post reads the field, so once stopDriveTimerTick nulls
                    // driveTickHandler, the loop stops after the current tick.
                    if (driveTickHandler != null) driveTickHandler.postDelayed(this, 1000L);
                }
            };
            // The first tick runs 1 s after start, not immediately.
            driveTickHandler.postDelayed(driveTickRunnable, 1000L);
            Log.e(TAG, "行驶时间自计时已启动（1s tick，保活进程）");
        } catch (Throwable t) {
            Log.e(TAG, "行驶时间自计时启动失败: " + t);
        }
    }

    private void stopDriveTimerTick() {
        try {
            if (driveTickHandler != null) {
                // Drops the pending tick; quitSafely below lets a tick that is already running
                // finish before the looper exits.
                driveTickHandler.removeCallbacksAndMessages(null);
                driveTickHandler = null;
            }
            if (driveTickThread != null) {
                driveTickThread.quitSafely();
                driveTickThread = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 看门狗：联动引擎心跳超过 20s 未更新时拉起 LinkageHostService（锁车静默或用户未解锁时跳过）。
     */
    private void ensureLinkageEngineHost() {
        try {
            // In lock sleep, nothing should wake the engine host, so the watchdog does nothing.
            if (isLockSleepMode(this)) return;
            UserManager um = (UserManager) getSystemService(USER_SERVICE);
            // Before the user unlocks the device, the engine host is not started.
            if (um != null && !um.isUserUnlocked()) return;
            long beatAgeMs = LinkageEngine.beatAgeMs(this);
            // The 20 s threshold is below the 30 s check interval. For example, a heartbeat 25000
            // ms old triggers a start with action gcs.linkage.wake, while one 15000 ms old is left
            // alone.
            if (beatAgeMs < 20000L) return;
            Intent intent = new Intent(this, LinkageHostService.class);
            intent.setAction("gcs.linkage.wake");
            startService(intent);
            Log.i(TAG, "联动引擎心跳断了(" + beatAgeMs + "ms)，已请求拉起主进程引擎");
        } catch (Throwable t) {
            Log.w(TAG, "看门狗拉起联动引擎失败: " + t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BootDiag.log(this, "onStartCommand（保活服务被拉起，flags=" + flags + "）");
        // The foreground notification is posted before any early return. A service started with
        // startForegroundService must call startForeground promptly, or the system raises an
        // error, even when the service stops right after.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("攻城狮助手")
                .setContentText("正在后台运行")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.setPriority(NotificationCompat.PRIORITY_LOW).build());
        // A blocked version shuts everything down and returns START_NOT_STICKY, so the system does
        // not recreate the service.
        if (ForceUpdateGate.isBlocked(this)) {
            BootDiag.log(this, "版本不可用（需强制更新）：后台功能全部停止，不再自启");
            ForceUpdateGate.shutdownBackground(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!isKeepAliveEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Lock-sleep re-check. The car must read armed and known-still (speed within 5 km/h) on 3
        // separate onStartCommand calls before the service stays quiet. For example, a stored
        // streak of 2, arm=1 and speed 0 gives streak 3: the streak is cleared, quietDown runs and
        // the method returns. With the speed unknown, streak becomes 0 and the file is deleted.
        if (isLockSleepMode(this)) {
            int armState = readArmState();
            if (armState == 1) {
                // 仍设防：车速明确静止时累计确认次数，连续 3 次才保持静默
                double spd = readSpeedKmh();
                boolean still = !Double.isNaN(spd) && Math.abs(spd) <= 5.0;
                int streak = still ? readArmStreak(this) + 1 : 0;
                if (still && streak >= 3) {
                    writeArmStreak(this, 0);
                    BootDiag.log(this, "锁车休眠态：整车仍设防（连续" + streak + "次确认，车速" + spd
                            + "），保持静默（不轮询/不持锁/不排闹钟）");
                    // Stops the loops and releases the wake lock but does not stopSelf, so the
                    // service stays started yet idle.
                    quietDown();
                    return START_NOT_STICKY;
                }
                // Not yet confirmed: the count is saved and the flow continues, so the poll below
                // restarts and can detect the lock itself.
                writeArmStreak(this, streak);
                BootDiag.log(this, "锁车休眠标记仍在，但车速"
                        + (Double.isNaN(spd) ? "未知" : " " + spd + "km/h")
                        + "，确认" + streak + "/3 次，暂不静默");
                Log.e(TAG, "lockSleep arm=1 speed=" + spd + " confirm=" + streak + "/3, wait");
            } else {
                // Any arm value other than 1, including the unknown MIN_VALUE, ends lock sleep and
                // clears the streak.
                writeArmStreak(this, 0);
                setLockSleepMode(this, false);
                BootDiag.log(this, "锁车休眠态解除（整车设防=" + armState + "），恢复正常保活");
            }
        }
        // Re-arms the one-shot guards so the next lock can run the whole sequence again. It also
        // restores the wake lock and drive tick that quietDown stopped.
        if (!isLockSleepMode(this)) {
            lockSleepDone = false;
            lockSleepScheduled = false;
            enginePulseDone = false;
            try {
                if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
            } catch (Throwable ignored) {
            }
            if (driveTickHandler == null) startDriveTimerTick();
        }
        String action = intent == null ? null : intent.getAction();
        if (ACTION_APPLY_FLOAT.equals(action)) {
            try {
                FloatPanelManager.getInstance(this).applyEdgeHideSetting();
            } catch (Throwable ignored) {
            }
            startFloatBallIfEnabled();
            return START_STICKY;
        }
        if (ACTION_FLOAT_ALPHA.equals(action)) {
            // -1 means the extra was absent, and nothing changes. applyFloatBallAlpha already
            // clamps to 0..100.
            int alpha = intent != null ? intent.getIntExtra(EXTRA_FLOAT_ALPHA, -1) : -1;
            if (alpha >= 0) {
                try {
                    FloatPanelManager.getInstance(this).applyAlphaLive(alpha);
                } catch (Throwable ignored) {
                }
            }
            return START_STICKY;
        }
        if (ACTION_APPLY_STATUS.equals(action)) {
            startStatusWidgetIfEnabled();
            return START_STICKY;
        }
        if (ACTION_APPLY_STATUS_REBUILD.equals(action)) {
            rebuildStatusWidget();
            return START_STICKY;
        }
        try {
            AccDelayController.applyRemoteFeaturesFromFile(this);
        } catch (Throwable ignored) {
        }
        // Each pass of this path creates a new executor for the update check. The version stored
        // in preferences keeps repeated checks from posting the same notice twice.
        Executors.newSingleThreadExecutor().execute(this::checkUpdateSilent);
        // Restarts the bubble loop from its 2.5 s initial delay.
        startBubble();
        // Runs only on the first normal start of this instance, because onCreate is the only place
        // that sets the flag.
        if (startupBubblePending) {
            startupBubblePending = false;
            if (isLockSoundEnabled(this) || isLockPollEnabled(this)) {
                showStartupBubble();
            }
            closeOutsideChannelOnce();
        }
        // startLockPoll discards any running poll and re-reads the initial arm state, so every
        // normal start resets edge detection.
        startLockSoundIfEnabled();
        startLockPollIfEnabled();
        AccDelayController.start(this);
        startFloatBallIfEnabled();
        startStatusWidgetIfEnabled();
        // Any pending revive alarm and job are removed on every normal start.
        cancelReviveAlarm(this);
        ReviveJobService.cancel(this);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * 周期自检闹钟已停用：调用即取消。
     */
    static void scheduleReviveAlarm(Context context) {
        // Delegates to cancel, so a caller that asks for scheduling removes any pending revive
        // alarm instead.
        cancelReviveAlarm(context);
    }

    static void cancelReviveAlarm(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // With FLAG_UPDATE_CURRENT, getBroadcast returns the matching PendingIntent, creating
            // it if absent. Both the alarm and the PendingIntent are then cancelled.
            PendingIntent pi = PendingIntent.getBroadcast(context, REVIVE_ALARM_REQUEST,
                    new Intent(context, ReviveReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            pi.cancel();
            Log.d(TAG, "周期自检闹钟已取消");
            BootDiag.log(context, "周期自检闹钟已取消（版本不可用，停止自愈）");
        } catch (Throwable t) {
            Log.e(TAG, "cancelReviveAlarm 失败: " + t.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loops stop before the overlays are hidden; the wake lock is released last.
        stopBubble();
        stopLockSoundListener();
        stopLockPoll();
        stopDriveTimerTick();
        hideOverlayBubble();
        FloatPanelManager.getInstance(this).hide();
        StatusBarWidgetManager.getInstance(this).hide();
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {
        }
    }

    // ========== 保活气泡 ==========

    private synchronized void startBubble() {
        // Synchronized with stopBubble because the poll thread can call stopBubble through
        // quietDownNow while the main thread re-posts this runnable.
        stopBubble();
        bubbleHandler = new Handler(Looper.getMainLooper());
        // The first bubble appears 2.5 s after start, then one appears every 3 s. When enabled, #1
        // shows at 2.5 s and #2 at 5.5 s.
        bubbleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isBubbleEnabled(KeepAliveService.this)) {
                        bubbleCount++;
                        try {
                            // With overlay permission it shows a window bubble, otherwise a Toast.
                            // If showing the overlay throws, for example because permission was
                            // revoked, it falls back to a Toast.
                            if (Settings.canDrawOverlays(KeepAliveService.this)) {
                                showOverlayBubble("攻城狮保活中 #" + bubbleCount);
                            } else {
                                Toast.makeText(KeepAliveService.this, "攻城狮保活中 #" + bubbleCount,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Throwable t) {
                            try {
                                Toast.makeText(KeepAliveService.this, "攻城狮保活中 #" + bubbleCount,
                                        Toast.LENGTH_SHORT).show();
                            } catch (Throwable ignored) {
                            }
                        }
                        Log.d(TAG, "bubble #" + bubbleCount);
                    }
                } catch (Throwable ignored) {
                }
                // This re-posts even when the bubble is off, so the loop keeps running until
                // stopBubble, which the poll thread may call meanwhile.
                synchronized (KeepAliveService.this) {
                    if (bubbleHandler != null) bubbleHandler.postDelayed(this, 3000L);
                }
            }
        }, 2500L);
    }

    private synchronized void stopBubble() {
        try {
            if (bubbleHandler != null) {
                bubbleHandler.removeCallbacksAndMessages(null);
                bubbleHandler = null;
            }
        } catch (Throwable ignored) {
        }
    }

    private void showStartupBubble() {
        try {
            Log.d(TAG, "启动提示气泡显示（仅进程启动时，之后闹钟周期不再弹）");
            // Uses the same overlay-or-Toast choice as the bubble loop, with the fixed startup
            // text.
            if (Settings.canDrawOverlays(this)) {
                showOverlayBubble("攻城狮助手锁车音效进程已启动");
            } else {
                Toast.makeText(this, "攻城狮助手锁车音效进程已启动", Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable t) {
            Log.e(TAG, "启动提示气泡显示失败: " + t.getMessage());
        }
    }

    /**
     * 进程启动时关闭一次车外通道，并关闭引擎音(AVAS)。
     */
    private void closeOutsideChannelOnce() {
        try {
            // Runs on its own executor thread so the channel close does not block onStartCommand.
            // The engine-sound stop sits outside the inner try, so it runs whether or not the
            // close succeeded.
            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    String result = ChannelManager.get().forceClose(this);
                    Log.d(TAG, "启动时关闭车外通道完成: " + result);
                    BootDiag.log(this, "启动时关闭车外通道: " + result);
                } catch (Throwable t) {
                    Log.e(TAG, "启动时关闭车外通道失败: " + t.getMessage());
                    BootDiag.log(this, "启动时关闭车外通道失败: "
                            + t.getClass().getSimpleName() + " " + t.getMessage());
                }
                BootDiag.log(this, "启动时关闭引擎音(AVAS): "
                        + (ChannelManager.stopEngineAfterChannelClose(this) ? "OK" : "执行异常"));
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * 追加锁车日志（超过 64KB 时清空重写）。
     */
    private void appendLockLog(String msg) {
        try {
            File f = new File(getFilesDir(), "lock_sound_status.txt");
            // Once the file passes 64 KB it is deleted and the log starts over. Append mode
            // recreates it.
            if (f.length() > 65536L) {
                f.delete();
            }
            FileOutputStream fos = new FileOutputStream(f, true);
            fos.write((new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date())
                    + " " + msg + "\n").getBytes("UTF-8"));
            fos.close();
        } catch (Throwable ignored) {
        }
    }

    // ========== 公开查询 / 切换 ==========

    public static boolean isFloatBallEnabled(Context context) {
        // readFlag with default false: the float ball stays off until a "1" is written.
        return readFlag(context, FLOATBALL_FLAG_FILE, false);
    }

    public static void setFloatBallEnabled(Context context, boolean enabled) {
        writeFlag(context, FLOATBALL_FLAG_FILE, enabled);
    }

    /**
     * 状态窗口开关（默认关闭）。
     */
    public static boolean isStatusWidgetEnabled(Context context) {
        // Default false; only the text "1" in the flag file turns the widget on.
        return readFlag(context, STATUS_WIDGET_FLAG_FILE, false);
    }

    public static boolean toggleStatusWidget(Context context) {
        // Returns the new state after flipping the stored flag.
        boolean n = !isStatusWidgetEnabled(context);
        writeFlag(context, STATUS_WIDGET_FLAG_FILE, n);
        return n;
    }

    public static void setStatusWidgetEnabled(Context context, boolean enabled) {
        writeFlag(context, STATUS_WIDGET_FLAG_FILE, enabled);
    }

    /**
     * 悬浮球边缘收起（独立于主开关）
     */
    public static boolean isFloatBallEdgeHideEnabled(Context context) {
        // Default true: edge hiding stays on unless the file holds something other than "1", such
        // as "0".
        return readFlag(context, FLOATBALL_EDGE_FLAG_FILE, true);
    }

    public static void setFloatBallEdgeHideEnabled(Context context, boolean enabled) {
        writeFlag(context, FLOATBALL_EDGE_FLAG_FILE, enabled);
    }

    /**
     * 悬浮球开关切换（持久化到 flag 文件）
     */
    public static boolean toggleFloatBall(Context context) {
        // Returns the new state after flipping the stored flag.
        boolean n = !isFloatBallEnabled(context);
        writeFlag(context, FLOATBALL_FLAG_FILE, n);
        return n;
    }

    /**
     * 按当前开关刷新悬浮球显示
     */
    public static void applyFloatBall(Context context) {
        // Delivered to onStartCommand, which applies the edge-hide setting and then shows or hides
        // the ball.
        sendOverlayAction(context, ACTION_APPLY_FLOAT);
    }

    /**
     * 仅实时刷新悬浮球透明度（0~100）
     */
    public static void applyFloatBallAlpha(Context context, int percent) {
        try {
            android.content.Intent i = new android.content.Intent(context, KeepAliveService.class);
            i.setAction(ACTION_FLOAT_ALPHA);
            // Clamps to 0..100 before sending. For example, 150 is sent as 100 and -5 as 0.
            i.putExtra(EXTRA_FLOAT_ALPHA, Math.max(0, Math.min(100, percent)));
            context.startForegroundService(i);
        } catch (Throwable t) {
            Log.e(TAG, "应用悬浮球透明度失败: " + t.getMessage());
        }
    }

    /**
     * onStartCommand re-evaluates the status widget flag without restarting any loop.
     */
    public static void applyStatusWidget(Context context) {
        sendOverlayAction(context, ACTION_APPLY_STATUS);
    }

    public static void applyStatusWidgetRebuild(Context context) {
        sendOverlayAction(context, ACTION_APPLY_STATUS_REBUILD);
    }

    private void rebuildStatusWidget() {
        // Hides both the host-service widget and the in-process manager, then shows it again
        // through the host service if enabled.
        StatusWidgetHostService.requestHide(this);
        StatusBarWidgetManager.getInstance(this).hide();
        startStatusWidgetIfEnabled();
    }

    private static void sendOverlayAction(Context context, String action) {
        try {
            android.content.Intent i = new android.content.Intent(context, KeepAliveService.class);
            i.setAction(action);
            // startForegroundService lets the request work from the background; onStartCommand
            // posts the notification before dispatching the action.
            context.startForegroundService(i);
        } catch (Throwable t) {
            Log.e(TAG, "刷新悬浮窗状态失败(" + action + "): " + t.getMessage());
        }
    }

    private void startFloatBallIfEnabled() {
        try {
            if (isFloatBallEnabled(this)) {
                // Shows or hides purely from the stored flag, so calling it repeatedly is harmless
                // to the resulting state.
                com.raldedex.gcszs.floatball.FloatPanelManager.getInstance(this).show();
            } else {
                com.raldedex.gcszs.floatball.FloatPanelManager.getInstance(this).hide();
            }
        } catch (Throwable t) {
            Log.e(TAG, "startFloatBall 异常: " + t.getMessage());
        }
    }

    private void startStatusWidgetIfEnabled() {
        try {
            // The in-process manager is always hidden first; the widget is only shown through
            // StatusWidgetHostService.
            StatusBarWidgetManager.getInstance(this).hide();
            if (isStatusWidgetEnabled(this)) {
                com.raldedex.gcszs.service.StatusWidgetHostService.requestShow(this);
            } else {
                com.raldedex.gcszs.service.StatusWidgetHostService.requestHide(this);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startStatusWidget 异常: " + t.getMessage());
        }
    }

    // ========== 版本检测（读远程 config.json，检出新版即弹通知）==========

    private void checkUpdateSilent() {
        try {
            // Null means every URL failed or returned a body that does not start with "{".
            String content = fetchConfig();
            if (content == null) return;
            org.json.JSONObject j = new org.json.JSONObject(content);
            String latest = j.optString("version", "");
            String minVer = j.optString("min_version", "");
            String updateUrl = j.optString("update_url", "");
            String releaseNote = j.optString("release_note", "");
            // A config with neither field is ignored, so no notice is shown and no gate is set.
            if (latest.isEmpty() && minVer.isEmpty()) return;

            String cur;
            try {
                cur = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                // The fallback "0.0.0" compares lower than any real version.
                cur = "0.0.0";
            }
            // 本地低于 min_version：标记版本不可用并停止
            if (!minVer.isEmpty() && compareVersions(cur, minVer) < 0) {
                ForceUpdateGate.markUnavailable(KeepAliveService.this, minVer);
                return;
            }
            // Because the min_version case already returned, newer is true only when latest is
            // non-empty and higher than the current version. For example, cur "1.2.0" and latest
            // "1.3" give -1, so newer is true.
            boolean newer = !((minVer.isEmpty() || compareVersions(cur, minVer) >= 0)
                    && (latest.isEmpty() || compareVersions(cur, latest) >= 0));
            if (!newer) return;

            // 已弹过就不重复（按 version 去重）
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String lastNotified = sp.getString("keepalive_update_notified", "");
            if (latest.equals(lastNotified)) return;
            // Recorded before posting, so a failed notify is not retried for that version.
            sp.edit().putString("keepalive_update_notified", latest).apply();

            postUpdateNotification(latest, minVer, updateUrl, releaseNote);
        } catch (Throwable t) {
            Log.e(TAG, "update check failed", t);
        }
    }

    private void postUpdateNotification(String latest, String minVer, String updateUrl, String releaseNote) {
        String title = "攻城狮助手有新版本 v" + latest;
        String msg;
        if (releaseNote != null && !releaseNote.isEmpty()) {
            // The release note wins and is cut to 40 chars plus an ellipsis. The fixed texts are
            // used only when the note is empty.
            msg = releaseNote.length() > 40 ? releaseNote.substring(0, 40) + "…" : releaseNote;
        } else if (minVer != null && !minVer.isEmpty()
                && compareVersions(latest, minVer) >= 0
                && compareVersions(cur(), minVer) < 0) {
            msg = "当前版本过低，请尽快更新";
        } else {
            msg = "点击查看更新内容";
        }

        Intent openApp = new Intent(this, MainActivity.class);
        openApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0 and 1 keep the two activity PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT on one does not overwrite the other.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (updateUrl != null && !updateUrl.isEmpty()) {
            Intent goUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
            goUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent updateIntent = PendingIntent.getActivity(this, 1, goUpdate,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_save, "去更新", updateIntent).build());
        }

        try {
            // Posted on the low-importance keep-alive channel, so the notice arrives without
            // sound.
            getSystemService(NotificationManager.class).notify(UPDATE_NOTIFICATION_ID, b.build());
            Log.d(TAG, "update notification posted: " + latest);
        } catch (Throwable t) {
            Log.e(TAG, "notify update failed", t);
        }
    }

    /**
     * Same fallback as checkUpdateSilent: "0.0.0" when the package info cannot be read.
     */
    private String cur() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    private String fetchConfig() {
        // URLs are tried in order, and the first body starting with "{" wins. Worst case is 5 ×
        // (4s connect + 8s read) = 60s, all on the executor thread.
        // The system property gcszs.config_url, when set, is the only server asked (e.g. a loopback one).
        String only = System.getProperty("gcszs.config_url");
        for (String url : only != null ? new String[]{only} : CONFIG_URLS) {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(url).openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(8000);
                conn.connect();
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                // For HTTP error statuses getInputStream throws, which moves on to the next URL.
                java.io.InputStream in = conn.getInputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) baos.write(buf, 0, len);
                in.close();
                conn.disconnect();
                String content = baos.toString("UTF-8").trim();
                // A body that does not start with "{", such as an HTML error page, is skipped in
                // favour of the next URL.
                if (content.startsWith("{")) return content;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Compares dot-separated numeric segments; missing segments count as 0. Returns the difference
     * of the first unequal pair, not just its sign. Examples: "1.10" vs "1.9" gives 1, and "1.2"
     * vs "1.2.0" gives 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int max = Math.max(pa.length, pb.length);
        for (int i = 0; i < max; i++) {
            int na = i < pa.length ? parseIntSafe(pa[i]) : 0;
            int nb = i < pb.length ? parseIntSafe(pb[i]) : 0;
            if (na != nb) return na - nb;
        }
        return 0;
    }

    private static int parseIntSafe(String s) {
        try {
            // A segment that is not a plain integer counts as 0. For example, "2-beta" becomes 0,
            // so "1.2-beta" compares below "1.1".
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void createChannel() {
        // IMPORTANCE_LOW keeps both the ongoing and the update notifications silent. Creating a
        // channel again with the same id does not change its importance afterwards.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "攻城狮后台保活",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持攻城狮助手后台运行（开机自启/保活）");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    // ========== 锁车音效：统一走 0.5s 轮询整车设防 ==========

    /**
     * 记录锁车音效开关状态，并停用事件监听（统一走轮询）。
     */
    private void startLockSoundIfEnabled() {
        try {
            // Only logs the switch state. Lock detection itself always runs in the 0.5 s poll.
            if (isLockSoundEnabled(this)) {
                appendLockLog("锁车音效开关=开，统一走 0.5s 轮询整车设防（事件监听已停用）");
            } else {
                appendLockLog("锁车音效开关=关，不启动锁车音效");
            }
            stopLockSoundListener();
        } catch (Throwable t) {
            Log.e(TAG, "startLockSoundIfEnabled 异常: " + t.getMessage());
        }
    }

    /**
     * 注册方案 10 整车设防事件监听并记录初始值。
     */
    private void startLockSoundListener() {
        stopLockSoundListener();
        // ADB(Shizuku) 路线不注册事件监听，依赖轮询
        BydAutoBridge.syncRouteFromFile(this);
        if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
            appendLockLog("ADB(Shizuku) 路线：整车设防事件监听不可用（需签名），依赖轮询方案触发锁车音效");
            return;
        }
        try {
            Class<?> cls = Class.forName(CLS_BODY);
            Method getInst = cls.getMethod("getInstance", Context.class);
            Object bodyDevice = getInst.invoke(null, getApplicationContext());
            synchronized (bodySysMonitor) {
                int armState = readArmState();
                bodySysPrev = (armState == 0 || armState == 1 || armState == 2) ? armState : Integer.MIN_VALUE;
            }
            bodySysListener = new AbsBYDAutoBodyworkListener() {
                @Override
                public void onAutoSystemStateChanged(int state) {
                    synchronized (bodySysMonitor) {
                        int prev = bodySysPrev;
                        bodySysPrev = state;
                        Log.d(TAG, "整车设防事件: " + prev + " -> " + state + "（0=正常 1=设防）");
                        appendLockLog("锁车事件到达: " + prev + " -> " + state + "（0=正常 1=设防）");
                        // prev!=1 覆盖 0->1 与 2->1
                        if (prev != 1 && state == 1) {
                            // 防抖：车速明显非 0 时判为误判忽略
                            double spd = readSpeedKmh();
                            if (!Double.isNaN(spd) && Math.abs(spd) > 5.0) {
                                appendLockLog("收到设防事件但车速 " + spd + "km/h，判为误判，忽略");
                                return;
                            }
                            onArmPosEdgeDetected();
                        }
                    }
                }

                public void onEvent(android.hardware.bydauto.BYDAutoEvent event) {
                }
            };
            bodyDevice.getClass().getMethod("registerListener", AbsBYDAutoBodyworkListener.class)
                    .invoke(bodyDevice, bodySysListener);
            Log.d(TAG, "===== 锁车音效监听已注册（方案10 整车设防事件 0->1 正沿） =====");
            appendLockLog("注册成功：整车设防事件监听（方案10）");
        } catch (Throwable t) {
            Log.e(TAG, "整车设防事件监听注册失败: " + t.getMessage());
            appendLockLog("注册失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }

    private void stopLockSoundListener() {
        // Nothing to do when no listener object is held. Otherwise it unregisters through
        // reflection and drops the reference even if unregistering fails.
        if (bodySysListener == null) return;
        try {
            Class<?> cls = Class.forName(CLS_BODY);
            Method getInst = cls.getMethod("getInstance", Context.class);
            Object bodyDevice = getInst.invoke(null, getApplicationContext());
            bodyDevice.getClass().getMethod("unregisterListener", AbsBYDAutoBodyworkListener.class)
                    .invoke(bodyDevice, bodySysListener);
        } catch (Throwable ignored) {
        }
        bodySysListener = null;
    }

    // ========== 设防轮询（0.5s）==========

    private void startLockPollIfEnabled() {
        try {
            // 设防 0.5s 检测常开；开关只决定是否播放音效
            appendLockLog("设防检测已启动（0.5s 读整车设防，常开；锁车音效开关="
                    + (isLockPollEnabled(this) ? "开" : "关") + "，仅影响是否播音效）");
            startLockPoll();
        } catch (Throwable t) {
            Log.e(TAG, "startLockPollIfEnabled 异常: " + t.getMessage());
        }
    }

    private void startLockPoll() {
        // Stopping first replaces any running poll thread, so there is at most one.
        stopLockPoll();
        try {
            pollThread = new HandlerThread("lock-poll");
            pollThread.start();
            pollHandler = new Handler(pollThread.getLooper());
            // The initial arm state is read on the calling thread before the first tick, so the
            // first tick compares against it. Values outside 0..2 are stored as unknown.
            synchronized (pollMonitor) {
                int armState = readArmState();
                pollPrev = (armState == 0 || armState == 1 || armState == 2) ? armState : Integer.MIN_VALUE;
            }
            appendLockLog("轮询已启动，初始整车设防=" + (pollPrev == Integer.MIN_VALUE ? "未知" : pollPrev));
            gearPrevForP = Integer.MIN_VALUE;
            beltPrevForP = Integer.MIN_VALUE;
            doorPrevForP = Integer.MIN_VALUE;
            // 启动时已设防：确认后只关守护链，不播音效
            pollStartupPending = (pollPrev == 1);
            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (pollMonitor) {
                            int armState = readArmState();
                            // Readings outside 0..2 leave every counter and pollPrev untouched,
                            // neither confirming nor clearing.
                            if (armState == 0 || armState == 1 || armState == 2) {
                                int prev = pollPrev;
                                // 复验：本拍设防才累加；其它一律清零。
                                // 连续 ≥3 拍都是 1 才“确认上锁”——消除 0.5s 轮询里那一次 arm 瞬断误触发。
                                if (armState == 1) {
                                    if (armConfirm < 3) armConfirm++;
                                    // An unknown previous value also counts as not armed, so a
                                    // first reading of 1 after an unknown start is treated as a
                                    // fresh edge. For example, prev 0 followed by readings 1, 1, 1
                                    // confirms on the third tick, about 1.5 s after the edge.
                                    if (prev != 1) armEdgePending = true; // 非设防→设防
                                } else {
                                    armConfirm = 0;
                                    armEdgePending = false;
                                    pollStartupPending = false; // 已撤防/异常→清启动标志
                                }
                                pollPrev = armState;
                                // 既不是新鲜边沿、也不是启动已设防 → 不处理
                                if (armState == 1 && armConfirm >= 3 && (armEdgePending || pollStartupPending)) {
                                    // 防抖：读不到车速或车速明显非 0 → 判为误判，不静默也不清零
                                    double spd = readSpeedKmh();
                                    // If the speed is unknown or above 5 km/h, armConfirm stays at
                                    // 3 and the edge stays pending, so each following tick repeats
                                    // only the speed check until the car is still or disarmed.
                                    if (!Double.isNaN(spd) && Math.abs(spd) <= 5.0) {
                                        if (pollStartupPending) {
                                            // 启动时已设防：关守护链，不播放音效；本次不再续排轮询
                                            pollStartupPending = false;
                                            armEdgePending = false;
                                            armConfirm = 0;
                                            appendLockLog("启动时整车已设防（连续3拍确认，车速" + spd + "）：关闭轮询/自检/巡检（不播音效）");
                                            onArmAlreadyLockedAtStartup();
                                            // Returning here skips the smart-charge and gear ticks
                                            // and the re-post. quietDownNow has already nulled
                                            // pollHandler in any case.
                                            return;
                                        }
                                        armEdgePending = false;
                                        armConfirm = 0;
                                        Log.d(TAG, "轮询检测到设防正沿: " + prev + " -> 1");
                                        appendLockLog("轮询命中：整车设防 " + prev + " -> 1（连续3拍确认）");
                                        onArmPosEdgeDetected();
                                    } else {
                                        appendLockLog("设防=1 但车速"
                                                + (Double.isNaN(spd) ? "未知" : " " + spd + "km/h")
                                                + "，判为误判，不静默也不清零");
                                        Log.e(TAG, "arm=1 but speed=" + spd + ", ignore (armConfirm=" + armConfirm + ")");
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "轮询异常: " + t.getMessage());
                    }
                    // 智慧充电轮询（同一线程）
                    try {
                        // Runs every tick outside pollMonitor. Its own try keeps a failure from
                        // stopping the arm logic or the re-post.
                        smartChargeTick();
                    } catch (Throwable t) {
                        Log.e(TAG, "智慧充电轮询异常: " + t.getMessage());
                    }
                    // 挂P关引擎音轮询（同一线程）
                    try {
                        // Also isolated in its own try, so an exception in any one of the three
                        // tick parts does not stop the loop.
                        gearPEngineTick();
                    } catch (Throwable t) {
                        Log.e(TAG, "挂P关引擎音轮询异常: " + t.getMessage());
                    }
                    // stopLockPoll, called from quietDownNow inside this same tick, nulls
                    // pollHandler. This null check is what ends the loop after a confirmed lock.
                    // A handler on another thread belongs to a restarted poll and is left alone.
                    Handler h = pollHandler;
                    if (h != null && h.getLooper() == Looper.myLooper()) h.postDelayed(this, 500L);
                }
            };
            // The first tick runs 500 ms after start.
            pollHandler.postDelayed(pollRunnable, 500L);
            Log.d(TAG, "===== 轮询锁车音效已启动（0.5s 间隔） =====");
            appendLockLog("轮询监听已注册（0.5s 间隔）");
        } catch (Throwable t) {
            Log.e(TAG, "轮询启动失败: " + t.getMessage());
            appendLockLog("轮询启动失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }

    private void stopLockPoll() {
        try {
            if (pollHandler != null) {
                // When quietDownNow calls this from inside a tick, quitSafely lets that tick
                // finish; the null handler then stops its re-post.
                pollHandler.removeCallbacksAndMessages(null);
                pollHandler = null;
            }
            if (pollThread != null) {
                pollThread.quitSafely();
                pollThread = null;
            }
        } catch (Throwable ignored) {
        }
    }

    // ========== 智慧充电：需智慧充电开关与锁车音效轮询开关同时开启 ==========
    // 每 0.5s 随设防轮询执行一次：
    // 状态机 档位离开 P →(回 P)→ 武装 →(任一门 非开→开)→ 拉起 com.byd.smarttravel
    private void smartChargeTick() {
        // With either switch off, the state is cleared, so after re-enabling the car needs a fresh
        // leave-P and return-to-P before a door can launch.
        if (!isOpenChargeEnabled(this) || !isLockPollEnabled(this)) {
            scPendingDoor = false;
            scPrevGear = Integer.MIN_VALUE;
            java.util.Arrays.fill(scPrevDoors, -1);
            return;
        }
        BydAutoBridge.syncRouteFromFile(this);

        // 1) 读档位 → 若此前非 P 且当前为 P，武装（等开门）
        int gear = Integer.MIN_VALUE;
        int[] gv = BydAutoBridge.batchReadInts(this, SC_GEAR_DOMAIN, new int[]{SC_GEAR_FID});
        if (gv != null && gv.length == 1) gear = gv[0];
        // Only gears 1..6 (see gearText) are accepted. Other readings leave both scPrevGear and
        // the armed state as they were.
        if (gear >= 1 && gear <= 6) {
            int prev = scPrevGear;
            scPrevGear = gear;
            // The first gear reading has prev MIN_VALUE and never arms, so a car already in P at
            // start stays unarmed. For example, 4 (D) then 1 (P) arms it.
            if (prev != Integer.MIN_VALUE && prev != 1 && gear == 1) {
                scPendingDoor = true; // 刚回 P → 等下一次开门
                Log.d(TAG, "智慧充电：武装（" + gearText(prev) + " → P），等开门");
                appendLockLog("智慧充电：档位 " + gearText(prev) + " → P，已武装，等开门");
            } else if (gear != 1) {
                // Any known non-P gear disarms, so driving off without opening a door cancels the
                // launch.
                scPendingDoor = false; // 离开 P → 取消武装
            }
        }

        // 2) 读四门 → 任一门 非开→开(1) 且已武装 → 拉起
        int[] dv = BydAutoBridge.batchReadInts(this, SC_DOOR_DOMAIN, SC_DOOR_FIDS);
        if (dv != null && dv.length == SC_DOOR_FIDS.length) {
            for (int i = 0; i < SC_DOOR_FIDS.length; i++) {
                int cur = dv[i];
                int prev = scPrevDoors[i];
                scPrevDoors[i] = cur;
                // Fires on the first door, in index order, that goes from a known non-open value
                // to 1. The break leaves the remaining doors' previous values unchanged for this
                // tick.
                if (scPendingDoor && prev != -1 && cur != Integer.MIN_VALUE && prev != 1 && cur == 1) {
                    scPendingDoor = false;
                    launchSmartCharge(i + 1);
                    break;
                }
            }
        }
        // 前几拍输出诊断日志
        if (scDiagLeft > 0) {
            scDiagLeft--;
            Log.d(TAG, "智慧充电诊断：档位=" + (scPrevGear == Integer.MIN_VALUE ? "未知" : gearText(scPrevGear))
                    + "(" + scPrevGear + ") 四门=" + scPrevDoors[0] + "/" + scPrevDoors[1] + "/"
                    + scPrevDoors[2] + "/" + scPrevDoors[3] + " 武装=" + scPendingDoor);
        }
    }

    private void launchSmartCharge(int doorIndex) {
        long now = System.currentTimeMillis();
        // The time is recorded before startActivity, so a failed launch also starts the 10 s
        // cooldown. A throttled call still consumed the arming, because the caller already cleared
        // scPendingDoor.
        if (now - scLastLaunchMs < SC_LAUNCH_COOLDOWN_MS) return; // 10s 冷却防抖
        scLastLaunchMs = now;
        try {
            android.content.Intent intent = new android.content.Intent();
            intent.setComponent(new android.content.ComponentName(SC_CHARGE_PKG, SC_CHARGE_ACT));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.d(TAG, "智慧充电：已拉起（开门索引 " + doorIndex + "）");
            appendLockLog("智慧充电：已拉起（回 P 档后第 " + doorIndex + " 门打开）");
        } catch (Throwable t) {
            Log.e(TAG, "智慧充电拉起失败: " + t.getMessage());
            appendLockLog("智慧充电拉起失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }

    // ========== 挂P关引擎音：挂 P / 主驾安全带解开 / 主驾开门 三个触发点 ==========
    private void gearPEngineTick() {
        // Runs on every poll tick with no switch check. Each of the three sources keeps its own
        // previous value, and a first reading never triggers.
        int gear = Integer.MIN_VALUE;
        try {
            int[] v = BydAutoBridge.batchReadInts(this, SC_GEAR_DOMAIN, new int[]{SC_GEAR_FID});
            if (v != null && v.length == 1) gear = v[0];
        } catch (Throwable ignored) {
        }
        // Same gear rule as the smart-charge tick: a known non-P gear followed by P (1) triggers
        // once.
        if (gear >= 1 && gear <= 6) {
            int prev = gearPrevForP;
            gearPrevForP = gear;
            if (prev != Integer.MIN_VALUE && prev != 1 && gear == 1) {
                triggerEngineStop("档位 " + gearText(prev) + " → P");
            }
        }
        int belt = Integer.MIN_VALUE;
        try {
            belt = BydAutoBridge.readSafetyBeltStatus(this, 1);
        } catch (Throwable ignored) {
        }
        // Only 0 and 1 are accepted; a change from 1 to 0 counts as the driver's belt being
        // released.
        if (belt == 0 || belt == 1) {
            int prev = beltPrevForP;
            beltPrevForP = belt;
            if (prev == 1 && belt == 0) {
                triggerEngineStop("主驾安全带解开");
            }
        }
        // 主驾车门：0 → 1 时触发一次
        int door = Integer.MIN_VALUE;
        try {
            int[] v = BydAutoBridge.batchReadInts(this, SC_DOOR_DOMAIN, new int[]{SC_DOOR_FIDS[0]});
            if (v != null && v.length == 1) door = v[0];
        } catch (Throwable ignored) {
        }
        // Driver's door only (index 0 of SC_DOOR_FIDS); a change from 0 to 1 triggers.
        if (door == 0 || door == 1) {
            int prev = doorPrevForP;
            doorPrevForP = door;
            if (prev == 0 && door == 1) {
                triggerEngineStop("主驾车门打开");
            }
        }
    }

    /**
     * 触发：立即关 + 2s 补 + 4s 补。
     */
    private void triggerEngineStop(String trigger) {
        // Sends three stop pulses: at once, at 2 s and at 4 s. The delayed ones go through
        // untracked main-looper handlers, so stopLockPoll and onDestroy do not cancel them.
        String st = "未知";
        try {
            st = com.raldedex.gcszs.audio.AudioBusyFlag.describe(this);
        } catch (Throwable ignored) {
        }
        Log.d(TAG, "关车外引擎音触发：" + trigger + "，当前" + st);
        appendLockLog("关车外引擎音触发：" + trigger + "，当前" + st);
        runGearPEnginePulse(trigger + " · 立即", true);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> runGearPEnginePulse(trigger + " · 2s 补", false), 2000L);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> runGearPEnginePulse(trigger + " · 4s 补", false), 4000L);
        appendLockLog("关车外引擎音：已排定 2s / 4s 两次补关");
    }

    private void runGearPEnginePulse(String trigger, boolean immediate) {
        // Each pulse gets its own thread so that stopEngineSounds never runs on the main looper
        // that posted the delayed pulses.
        new Thread(() -> {
            try {
                new com.raldedex.gcszs.audio.AvasPlayer(this).stopEngineSounds();
                Log.d(TAG, "关车外引擎音：已执行（" + trigger + "）");
                appendLockLog("关车外引擎音：脉冲已执行（" + trigger + "）");
            } catch (Throwable t) {
                Log.e(TAG, "关车外引擎音失败: " + t.getMessage());
                appendLockLog("关车外引擎音失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
            }
        }, "gear-p-engine").start();
    }

    private String gearText(int g) {
        // Codes 1..6 map to P, R, N, D, S and M; any other value is shown as its number.
        switch (g) {
            case 1:
                return "P";
            case 2:
                return "R";
            case 3:
                return "N";
            case 4:
                return "D";
            case 5:
                return "S";
            case 6:
                return "M";
            default:
                return String.valueOf(g);
        }
    }

    /**
     * 读车速（km/h），读不到返 NaN。设防边沿处理前用它排除行驶中的误判。
     */
    private double readSpeedKmh() {
        try {
            // Any exception yields NaN. Every caller treats NaN as "not known to be still", so a
            // lock is never confirmed without a speed reading.
            return BydAutoBridge.readDouble(this, 1013, -1807745016);
        } catch (Throwable ignored) {
        }
        return Double.NaN;
    }

    /**
     * 读整车设防（getAutoSystemState）。ADB(Shizuku) 路线按需读 fid，否则反射调用。
     */
    private int readArmState() {
        // The route is re-synced from its file on every read, so a route change takes effect from
        // the next tick.
        BydAutoBridge.syncRouteFromFile(this);
        if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
            ShizukuAutoReader.ensureBinder(this);
            long v = ShizukuAutoReader.readFid(BydAutoBridge.BODYWORK_DEVICE_TYPE, 315621421, 5);
            // On the CHANNEL_SHIZUKU route, a failed read returns Integer.MIN_VALUE, which the
            // poll ignores.
            return (v != Long.MIN_VALUE) ? (int) v : Integer.MIN_VALUE;
        }
        try {
            // The class, methods and instance are looked up once and cached. The fields are
            // volatile because both the main thread and the poll thread call this.
            if (bodyClass == null) bodyClass = Class.forName(CLS_BODY);
            if (bodyGetInstanceMethod == null) bodyGetInstanceMethod = bodyClass.getMethod("getInstance", Context.class);
            if (bodyInstance == null) bodyInstance = bodyGetInstanceMethod.invoke(null, getApplicationContext());
            if (bodyGetterMethod == null) bodyGetterMethod = bodyClass.getMethod("getAutoSystemState");
            Object v = bodyGetterMethod.invoke(bodyInstance);
            if (v instanceof Integer) return (Integer) v;
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {
        }
        // Failures return Integer.MIN_VALUE, the same "unknown" value the Shizuku path uses.
        return Integer.MIN_VALUE;
    }

    private static final String CLS_BODY = "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice";

    // 反射缓存：避免轮询每拍都 Class.forName + getMethod
    private volatile Class<?> bodyClass;
    private volatile java.lang.reflect.Method bodyGetInstanceMethod;
    private volatile Object bodyInstance;
    private volatile java.lang.reflect.Method bodyGetterMethod;

    // ========== 锁车音效播放与收尾 ==========

    /**
     * 真正播放锁车音效。
     */
    private void playLockSound() {
        // 3s 防抖窗口，只放第一次
        BydAutoBridge.syncRouteFromFile(this);
        // The timestamp is set before playback starts, so even a failed attempt blocks another for
        // 3 s. A skipped call returns before scheduleLockSleep, which leaves
        // onArmPosEdgeDetected's 3 s fallback to finish the lock.
        synchronized (playLockGate) {
            long now = System.currentTimeMillis();
            if (now - lastLockPlayMs < 3000L) {
                appendLockLog("防抖：3秒内已触发过，跳过本次");
                return;
            }
            lastLockPlayMs = now;
        }
        try {
            VoicePlayer player = VehicleHailerApp.getInstance().getVoicePlayer();
            // With no player, lockSleepScheduled stays false and the caller's 3 s fallback calls
            // enterLockSleep.
            if (player == null) return;
            String lockChoice = getLockSoundChoice(this);
            // An empty stored choice falls back to lock_1013.wav.
            if (lockChoice == null || lockChoice.isEmpty()) lockChoice = "lock_1013.wav";
            // The id -999 is the value scheduleLockSleep waits for in onPlaybackCompleted.
            VoiceItem lockItem = new VoiceItem(-999, "锁车音效", lockChoice,
                    VoiceItem.VoiceTab.SYSTEM);
            // Without a downloaded copy, no local path is set and the item carries only its file
            // name.
            String localPath = findDownloadedVoicePath(lockChoice);
            if (localPath != null) lockItem.setLocalPath(localPath);
            player.suppressBuiltinEngineStopOnce();
            // 车外通道关闭后再关模拟引擎音，见 scheduleEnginePulseAfterChannelClose
            scheduleEnginePulseAfterChannelClose(player);
            player.play(lockItem, true, player.getLockGain());
            // 由播放完成回调驱动收尾
            scheduleLockSleep(player);
            Log.d(TAG, "锁车音效播放: " + lockChoice);
            appendLockLog("锁车音效播放已发起: " + lockChoice);
        } catch (Throwable t) {
            Log.e(TAG, "锁车音效播放异常: " + t.getMessage());
            appendLockLog("播放异常：" + t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }

    /**
     * 守护链收尾由“音效播放完成”事件驱动，而非固定猜延时。
     */
    private void scheduleLockSleep(final VoicePlayer player) {
        // With a 15 s acc delay, extra is 18000, so shutdown runs 22 s after playback completes,
        // or at the latest 33 s after scheduling.
        final long extra = lockSleepExtraMs();
        lockSleepScheduled = true;
        final Handler h = new Handler(Looper.getMainLooper());
        // Both the completion path and the fallback post this runnable. enterLockSleep's
        // lockSleepDone guard keeps only the first one effective.
        final Runnable doSleep = KeepAliveService.this::enterLockSleep;
        // 正常路径：监听本次锁车音效（id=-999）播放完成 → 4s 后收尾
        try {
            player.addPlaybackListener(new VoicePlayer.OnPlaybackListener() {
                @Override
                public void onPlaybackCompleted(int completedId) {
                    // Other items completing on the same player are ignored; the listener removes
                    // itself only when the lock sound finishes.
                    if (completedId == -999) {
                        try {
                            player.removePlaybackListener(this);
                        } catch (Throwable ignored) {
                        }
                        appendLockLog("锁车音效播放完成，4s 后停轮询并退场（延迟下电附加 " + (extra / 1000) + "s）");
                        h.postDelayed(doSleep, extra + 4000L);
                    }
                }
            });
        } catch (Throwable ignored) {
        }
        // 兜底：15s 后强制收尾
        h.postDelayed(doSleep, extra + 15000L);
    }

    /**
     * 延时下电开启时附加（秒数+3）s，否则 0。
     */
    private long lockSleepExtraMs() {
        try {
            if (AccDelayController.isAnyEnabled(this)) {
                // The delay is clamped to 5..120 s with a default of 15. For example, 15 gives
                // 18000 ms, and a stored 200 gives 123000 ms.
                int sec = Math.max(5, Math.min(120,
                        getSharedPreferences(PREFS, MODE_PRIVATE).getInt("acc_delay_sec", 15)));
                return (sec + 3) * 1000L;
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * 设防正沿（事件监听与轮询共用）。
     */
    private void onArmPosEdgeDetected() {
        // Called on the poll thread. Once this instance has finished a lock sleep, further edges
        // are ignored until onStartCommand resets the guard.
        if (lockSleepDone) return;
        appendLockLog("整车设防：先关轮询/自检闹钟/巡检 Job（音效随后照常播放）");
        // The flag is written first, so a service restart during playback goes through the
        // lock-sleep re-check in onStartCommand.
        setLockSleepMode(this, true);
        enginePulseDone = false;
        // Stops the poll, drive tick, bubble and revive alarm and job at once. The wake lock stays
        // held until playback finishes.
        quietDownNow();
        // Either switch being on plays the sound; with both off only the shutdown runs.
        if (isLockPollEnabled(this) || isLockSoundEnabled(this)) {
            playLockSound();
        }
        // 音效已实际发起(lockSleepScheduled=true)才让回调收尾;未走播放分支则 3s 后收尾释放唤醒锁
        if (!lockSleepScheduled) {
            appendLockLog("未进入音效播放，3s 后收尾释放唤醒锁");
            new Handler(Looper.getMainLooper()).postDelayed(KeepAliveService.this::enterLockSleep, 3000L);
        }
    }

    /**
     * 启动时整车已设防：本次不播音效，只关守护链并收尾。
     */
    private void onArmAlreadyLockedAtStartup() {
        if (lockSleepDone) return;
        // Same shutdown as a fresh lock, but with no sound. enterLockSleep still sends its
        // fallback engine pulse because enginePulseDone was not set.
        setLockSleepMode(this, true);
        quietDownNow();
        enterLockSleep();
    }

    /**
     * 收尾：释放唤醒锁，守护链已由 quietDownNow 提前关。
     */
    private void enterLockSleep() {
        if (lockSleepDone) return;
        lockSleepDone = true;
        try {
            appendLockLog("整车已设防：收尾（放唤醒锁，进程保留，等断电自然结束）");
            // The flag is set again in case it was cleared between the edge and this deferred
            // shutdown.
            setLockSleepMode(this, true);
            // quietDown repeats the loop stops, which does no harm, and releases the wake lock.
            quietDown();
            // 兜底：通道关闭回调未触发引擎音脉冲时补一次（去重）
            if (!enginePulseDone) {
                appendLockLog("兜底：未等到通道关闭回调，直接补一次关模拟引擎音");
                runEnginePulse();
            }
        } catch (Throwable t) {
            Log.e(TAG, "锁车静默异常: " + t.getMessage());
        }
    }

    /**
     * 立即关闭守护链，不停/不拉起任何服务。
     */
    private void quietDownNow() {
        try {
            // Stops every scheduled source of work without stopping the service.
            stopLockPoll();
            stopDriveTimerTick();
            stopBubble();
            cancelReviveAlarm(this);
            ReviveJobService.cancel(this);
            // 只有车速明确静止（≤5）才清零行驶计时
            double spd = readSpeedKmh();
            if (!Double.isNaN(spd) && Math.abs(spd) <= 5.0) {
                DriveTimer.reset(this);
            } else {
                appendLockLog("静默时车速" + (Double.isNaN(spd) ? "未知" : (" " + spd + "km/h")) + "，保留行驶计时不清零（只有明确静止才清）");
                Log.e(TAG, "quietDown but speed=" + spd + ", keep drive timer");
            }
        } catch (Throwable t) {
            Log.e(TAG, "关闭守护链失败: " + t.getMessage());
        }
        appendLockLog("守护链已关闭：轮询/行驶计时/10s 自检闹钟/15min 巡检 Job（唤醒锁留到音效播完）");
    }

    private void quietDown() {
        // Releasing the wake lock is the one step beyond quietDownNow.
        quietDownNow();
        // 释放唤醒锁，不阻拦系统睡眠
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {
        }
        appendLockLog("已进入静默：唤醒锁已释放（进程/悬浮球/仪表盘保留，等断电自然结束）");
    }

    /**
     * 锁车音效的车外通道关闭后，再发模拟引擎音脉冲。
     */
    private void scheduleEnginePulseAfterChannelClose(final VoicePlayer player) {
        // The listener removes itself on its first call, so one lock sound gives one delayed
        // pulse.
        final VoicePlayer.OnOutsideChannelClosedListener listener = new VoicePlayer.OnOutsideChannelClosedListener() {
            @Override
            public void onOutsideChannelClosed() {
                try {
                    player.removeOutsideChannelClosedListener(this);
                } catch (Throwable ignored) {
                }
                appendLockLog("锁车音效已播完、车外通道已关，再等 1s 关模拟引擎音");
                // 车外通道关闭后 1s 再关模拟引擎音
                new Handler(Looper.getMainLooper()).postDelayed(KeepAliveService.this::runEnginePulse, 1000L);
            }
        };
        try {
            player.addOutsideChannelClosedListener(listener);
        } catch (Throwable t) {
            Log.e(TAG, "挂通道关闭监听失败: " + t.getMessage());
        }
    }

    /**
     * 锁车联动：关模拟引擎音，只执行一次（防重复）。
     */
    private void runEnginePulse() {
        // The guard is set before the work is handed off, so concurrent calls from the callback
        // and from enterLockSleep send only one pulse.
        if (enginePulseDone) return;
        enginePulseDone = true;
        try {
            // Runs on a fresh single-thread executor so the callback or main-thread caller is not
            // blocked.
            java.util.concurrent.Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    ShizukuAutoReader.ensureBinder(this);
                    new AvasPlayer(this).stopEngineSounds();
                    Log.d(TAG, "锁车联动：已执行模拟引擎音脉冲");
                    appendLockLog("锁车联动：模拟引擎音脉冲(关→500ms→开)");
                } catch (Throwable t) {
                    Log.e(TAG, "锁车联动关引擎音失败: " + t.getMessage());
                    appendLockLog("锁车联动关引擎音失败：" + t.getClass().getSimpleName() + " " + t.getMessage());
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * 找已下载的音效文件路径。
     */
    private String findDownloadedVoicePath(String filename) {
        // External files are searched before internal ones; missing or zero-length files are
        // skipped. Null means no usable download exists.
        if (filename == null || filename.isEmpty()) return null;
        try {
            File f = new File(getExternalFilesDir(null), "voices/" + filename);
            if (f.exists() && f.length() > 0) return f.getAbsolutePath();
            File iFile = new File(getFilesDir(), "voices/" + filename);
            if (iFile.exists() && iFile.length() > 0) return iFile.getAbsolutePath();
        } catch (Throwable ignored) {
        }
        return null;
    }


    private void showOverlayBubble(String text) {
        // The previous bubble is removed first, so at most one bubble view is attached.
        hideOverlayBubble();
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        final TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(14);
        view.setBackgroundColor(0xCC000000);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(8), dp(16), dp(8));

        // FLAG_NOT_TOUCHABLE：点穿不抢焦点，不干扰主界面
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Placed at the bottom centre, 40 dp up from the edge.
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.y = dp(40);
        lp.setTitle("gcs_bubble");

        // addView throws if overlay permission is gone; the bubble loop catches that and shows a
        // Toast instead.
        wm.addView(view, lp);
        bubbleView = view;

        if (bubbleHideHandler == null) bubbleHideHandler = new Handler(Looper.getMainLooper());
        bubbleHideHandler.removeCallbacksAndMessages(null);
        // Removed after 2.5 s, before the next 3 s bubble arrives, so bubbles do not stack.
        bubbleHideHandler.postDelayed(this::hideOverlayBubble, 2500L);
    }

    /**
     * 隐藏气泡。
     */
    private void hideOverlayBubble() {
        try {
            // Cancels the pending auto-hide too, so a stale hide cannot remove a newer bubble.
            if (bubbleHideHandler != null) bubbleHideHandler.removeCallbacksAndMessages(null);
            if (bubbleView != null) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.removeView(bubbleView);
                bubbleView = null;
            }
        } catch (Throwable ignored) {
        }
    }

    private int dp(int v) {
        // Rounds after scaling; at density 1.5, 16 dp becomes 24 px.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    public static boolean isBubbleEnabled(Context ctx) {
        try {
            // Same format as readFlag with default false: only the text "1", after trimming, turns
            // the bubble on.
            File f = new File(ctx.getFilesDir(), BUBBLE_FLAG_FILE);
            if (f.exists()) {
                byte[] buf = new byte[(int) f.length()];
                FileInputStream fis = new FileInputStream(f);
                int n = fis.read(buf);
                fis.close();
                if (n > 0) return "1".equals(new String(buf, 0, n).trim());
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Overwrites the file with "1" or "0".
     */
    private static void writeBubbleFlag(Context ctx, boolean enabled) {
        try {
            File f = new File(ctx.getFilesDir(), BUBBLE_FLAG_FILE);
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write((enabled ? "1" : "0").getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 切换气泡开关，返回切换后的状态。
     */
    public static boolean toggleBubble(Context ctx) {
        // Returns the new state after flipping the stored flag.
        boolean now = !isBubbleEnabled(ctx);
        writeBubbleFlag(ctx, now);
        return now;
    }

    // ========== 通用布尔标志读写 ==========

    private static boolean readFlag(Context ctx, String flagFile, boolean defaultValue) {
        try {
            File f = new File(ctx.getFilesDir(), flagFile);
            if (f.exists()) {
                // Reads the whole file. Text other than "1" after trimming (for example "0" or
                // "true") is false, while an empty or unreadable file gives defaultValue. For
                // example, "1\n" reads as true.
                byte[] buf = new byte[(int) f.length()];
                FileInputStream fis = new FileInputStream(f);
                int n = fis.read(buf);
                fis.close();
                if (n > 0) return "1".equals(new String(buf, 0, n).trim());
            }
        } catch (Throwable ignored) {
        }
        return defaultValue;
    }

    private static void writeFlag(Context ctx, String flagFile, boolean enabled) {
        try {
            File f = new File(ctx.getFilesDir(), flagFile);
            // Opens with append=false, so each write replaces the previous value.
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write((enabled ? "1" : "0").getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 保活开关：固定开启。
     */
    public static boolean isKeepAliveEnabled(Context ctx) {
        return true;
    }

    public static boolean toggleKeepAlive(Context ctx) {
        boolean now = !isKeepAliveEnabled(ctx);
        writeFlag(ctx, KEEPALIVE_FLAG_FILE, now);
        return now;
    }

    // ========== 锁车音效选择 ==========

    /**
     * 获取已选锁车音效文件名，空串代表未配置（播放时回落 lock_1013.wav）。
     */
    public static String getLockSoundChoice(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), LOCK_SOUND_CHOICE_FILE);
            if (f.exists()) {
                byte[] buf = new byte[(int) f.length()];
                FileInputStream fis = new FileInputStream(f);
                int n = fis.read(buf);
                fis.close();
                // The choice is trimmed; an empty or missing file gives "".
                if (n > 0) return new String(buf, 0, n).trim();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /** 保存锁车音效选择（null 写为空串） */
    public static void setLockSoundChoice(Context ctx, String filename) {
        // A null name writes "", which playLockSound later replaces with lock_1013.wav.
        try {
            File f = new File(ctx.getFilesDir(), LOCK_SOUND_CHOICE_FILE);
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write((filename == null ? "" : filename).getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Throwable ignored) {
        }
    }

    // ========== 锁车音效开关（默认 OFF）==========

    /**
     * 锁车音效开关，默认 OFF。
     */
    public static boolean isLockSoundEnabled(Context ctx) {
        // Off until a "1" is written; together with isLockPollEnabled it decides whether a
        // confirmed lock plays a sound.
        return readFlag(ctx, LOCK_FLAG_FILE, false);
    }

    public static boolean toggleLockSound(Context ctx) {
        // Returns the new state after flipping the stored flag.
        boolean now = !isLockSoundEnabled(ctx);
        writeFlag(ctx, LOCK_FLAG_FILE, now);
        return now;
    }

    // ========== 轮询锁车音效开关（默认 OFF）==========

    /**
     * 锁车音效开关：0.5s 轮询整车设防正沿时播放音效，默认 OFF。
     */
    public static boolean isLockPollEnabled(Context ctx) {
        // Also required by smartChargeTick, so turning it off disables the door launch too.
        return readFlag(ctx, LOCK_POLL_FLAG_FILE, false);
    }

    public static boolean toggleLockPoll(Context ctx) {
        // Returns the new state after flipping the stored flag.
        boolean now = !isLockPollEnabled(ctx);
        writeFlag(ctx, LOCK_POLL_FLAG_FILE, now);
        return now;
    }

    // ========== 智慧充电开关（默认 OFF）==========

    /**
     * 智慧充电开关：回 P 后首次开任一车门即拉起 com.byd.smarttravel，默认 OFF。
     */
    public static boolean isOpenChargeEnabled(Context ctx) {
        // smartChargeTick runs only when both this flag and isLockPollEnabled are on.
        return readFlag(ctx, LOCK_OPEN_CHARGE_FLAG_FILE, false);
    }

    public static boolean toggleOpenCharge(Context ctx) {
        // Returns the new state after flipping the stored flag.
        boolean now = !isOpenChargeEnabled(ctx);
        writeFlag(ctx, LOCK_OPEN_CHARGE_FLAG_FILE, now);
        return now;
    }

    // ========== 启停 ==========

    public static void start(Context context) {
        // A blocked version never starts, so callers such as clearLockSleepIfUnlocked respect the
        // update gate.
        if (ForceUpdateGate.isBlocked(context)) {
            Log.d(TAG, "版本不可用，忽略后台启动请求");
            return;
        }
        try {
            // onStartCommand calls startForeground before any other work, as a service started
            // this way must.
            context.startForegroundService(new Intent(context, KeepAliveService.class));
        } catch (Throwable t) {
            Log.e(TAG, "start keepalive failed", t);
        }
    }

    public static void stop(Context context) {
        try {
            // Triggers onDestroy, which stops the loops, hides overlays and releases the wake
            // lock.
            context.stopService(new Intent(context, KeepAliveService.class));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }
}
