/*
 * Drives the vehicle's outside channel by writing CarPlatform command sequences through
 * AvasPlayer.rawSetInt, or through BydDevice's compat calls in compat mode. open notifies
 * MusicDucker, writes the open sequence and may start the repeat thread. close stops that thread
 * first, writes the close sequence, waits the close delay, then writes the ending commands and
 * notifies MusicDucker last. forceClose writes the profile commands and also the built-in new and
 * old close and ending commands. Each write's result is joined with spaces into the returned and
 * logged string, and RemoteChannelPlan decides whether and how often to repeat.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Process-wide singleton that opens and closes the outside channel and can re-send the open
 * sequence ("blind repeat") for up to 60 s. open, close and forceClose lock the instance; the
 * repeat thread takes the lock only for each write.
 */
public class ChannelManager {
    public static final String PREF_BLIND_REPEAT = "channel_blind_repeat_enabled";
    /**
     * The loop stops itself this long after it started, even if stopRepeat is never called.
     */
    private static final long REPEAT_MAX_MS = 60_000L;
    private static ChannelManager sInstance;
    private Context appCtx;
    private AvasPlayer avas;
    private volatile boolean repeatRunning = false;
    private volatile Thread repeatThread = null;
    /**
     * Reloaded from RemoteChannelPlan each time a repeat thread starts.
     */
    private volatile long repeatIntervalMs = RemoteChannelPlan.DEFAULT_INTERVAL_MS;
    public static synchronized ChannelManager get() {
        if (sInstance == null) sInstance = new ChannelManager();
        return sInstance;
    }
    /**
     * The first context seen becomes appCtx, and the AvasPlayer is built once. Later contexts are
     * ignored.
     */
    private void ensure(Context ctx) {
        if (appCtx == null) {
            appCtx = ctx.getApplicationContext();
            avas = new AvasPlayer(appCtx);
        }
    }
    public synchronized String open(Context ctx, String owner) {
        ensure(ctx);
        String r;
        try {
            // The ducking hook runs before any write. If it fails, the failure is logged and the
            // channel still opens.
            com.raldedex.gcszs.audio.MusicDucker.get(appCtx).onOutsideChannelOpened(appCtx);
        } catch (Throwable t) { Log.w("ChannelManager", "MusicDucker open hook fail", t); }
        if (CarPlatform.isCompatMode(appCtx)) {
            try {
                // A compat failure is returned as text instead of thrown, so open always returns a
                // string.
                r = BydDevice.getInstance(appCtx).compatOpen(appCtx);
            } catch (Throwable t) {
                r = "兼容模式不可用: " + t.getClass().getSimpleName() + ": " + t.getMessage();
            }
        } else {
            // In Shizuku channel mode the binder is prepared before writing. Any failure here is
            // ignored.
            try { if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) ShizukuAutoReader.ensureBinder(appCtx); } catch (Throwable ignored) {}
            StringBuilder sb = new StringBuilder();
            // Every command is written even after an earlier one fails, and each result is
            // appended with a space.
            for (ProfileManager.Cmd c : CarPlatform.getOpenSequence(appCtx)) { sb.append(avas.rawSetInt(c.device, (int) c.featureId, c.value)).append(" "); }
            r = sb.toString().trim();
        }
        Log.d("ChannelManager", "open owner=" + owner + " ret=" + r);
        // The first re-send comes one interval after this open, since the loop sleeps before
        // writing.
        startRepeatIfEnabled();
        return r;
    }
    public static boolean stopEngineAfterChannelClose(Context ctx) {
        // Blocks the caller for at least 800 ms: the close delay is raised to 300, then 500 is
        // added. Example: delay 100 gives 800 ms, and delay 1000 gives 1500 ms.
        long waitMs = Math.max(CarPlatform.getCloseDelayMs(ctx), 300L) + 500L;
        try { Thread.sleep(waitMs); } catch (InterruptedException ignored) {}
        // Uses a fresh AvasPlayer rather than the singleton's. Any throwable returns false.
        try { ShizukuAutoReader.ensureBinder(ctx); new AvasPlayer(ctx).stopEngineSounds(); return true; } catch (Throwable t) { return false; }
    }
    public synchronized String close(Context ctx, String owner) {
        ensure(ctx);
        // The repeat thread is stopped before the close writes. Because this method holds the
        // lock, a thread waiting for it then sees repeatRunning false and writes nothing more.
        stopRepeat();
        String r;
        if (CarPlatform.isCompatMode(appCtx)) {
            try {
                r = BydDevice.getInstance(appCtx).compatClose(appCtx);
            } catch (Throwable t) {
                r = "兼容模式不可用: " + t.getClass().getSimpleName() + ": " + t.getMessage();
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (ProfileManager.Cmd c : CarPlatform.getCloseSequence(appCtx)) { sb.append(avas.rawSetInt(c.device, (int) c.featureId, c.value)).append(" "); }
            r = sb.toString().trim();
            java.util.List<ProfileManager.Cmd> endingSeq = CarPlatform.getEndingSequence(appCtx);
            if (endingSeq != null && !endingSeq.isEmpty()) {
                int delay = CarPlatform.getCloseDelayMs(appCtx);
                // The delay applies only when there are ending commands, and it sleeps while
                // holding the instance lock.
                if (delay > 0) { try { Thread.sleep(delay); } catch (InterruptedException ignored) {} }
                StringBuilder ending = new StringBuilder();
                for (ProfileManager.Cmd c : endingSeq) {
                    // A command with both device and featureId at zero is skipped.
                    if (c.device == 0 && c.featureId == 0L) continue;
                    ending.append(avas.rawSetInt(c.device, (int) c.featureId, c.value)).append(" ");
                }
                String endingRet = ending.toString().trim();
                if (!endingRet.isEmpty()) { r = r + " ; ending(" + endingRet + ")"; }
            }
        }
        Log.d("ChannelManager", "close owner=" + owner + " ret=" + r);
        try {
            // MusicDucker is told only after every write has been made.
            com.raldedex.gcszs.audio.MusicDucker.get(appCtx).onOutsideChannelClosed(appCtx);
        } catch (Throwable t) { Log.w("ChannelManager", "MusicDucker close hook fail", t); }
        return r;
    }
    /**
     * Builds text only, with no write. Outside compat mode it describes the single fallback-style
     * command, not any profile sequence.
     */
    public static String actionDesc(Context context, boolean open) {
        if (CarPlatform.isCompatMode(context)) {
            return open
                    ? "兼容模式: setSingle(1000," + CarPlatform.getOutsideFeatureId(context) + ",1)"
                    : "兼容模式: setSingle(1000," + CarPlatform.getOutsideFeatureId(context) + ",0)+setSingle(1002,-1442839933,1)";
        }
        return "BYDAuto.setInt(device=" + CarPlatform.getOutsideDevice(context)
                + ", featureId=" + CarPlatform.getOutsideFeatureId(context)
                + ", value=" + (open ? 1 : 0) + ")";
    }
    public synchronized String forceClose(Context ctx) {
        ensure(ctx);
        stopRepeat();
        String r;
        try {
            if (CarPlatform.isCompatMode(appCtx)) {
                try {
                    r = BydDevice.getInstance(appCtx).compatClose(appCtx);
                } catch (Throwable t) {
                    r = "兼容模式不可用: " + t.getClass().getSimpleName() + ": " + t.getMessage();
                }
            } else {
                StringBuilder sb = new StringBuilder();
                for (ProfileManager.Cmd c : CarPlatform.getCloseSequence(appCtx)) { sb.append(avas.rawSetInt(c.device, (int) c.featureId, c.value)).append(" "); }
                // Both built-in close commands are written whatever the platform, after the
                // profile's own close sequence.
                sb.append(avas.rawSetInt(CarPlatform.NEW_DEVICE, CarPlatform.NEW_FEATURE_ID, 0)).append(" ");
                sb.append(avas.rawSetInt(CarPlatform.OLD_DEVICE, CarPlatform.OLD_FEATURE_ID, 0)).append(" ");
                r = sb.toString().trim();
                // A fixed 100 ms wait is used here, not the profile's close delay.
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                StringBuilder ending = new StringBuilder();
                java.util.List<ProfileManager.Cmd> endingSeq = CarPlatform.getEndingSequence(appCtx);
                if (endingSeq != null) {
                    for (ProfileManager.Cmd c : endingSeq) {
                        if (c.device == 0 && c.featureId == 0L) continue;
                        ending.append(avas.rawSetInt(c.device, (int) c.featureId, c.value)).append(" ");
                    }
                }
                // The old-platform ending command is always written last, after any profile ending
                // commands.
                ending.append(avas.rawSetInt(CarPlatform.OLD_ENDING_DEVICE, CarPlatform.OLD_ENDING_FEATURE_ID, 1)).append(" ");
                String endingRet = ending.toString().trim();
                if (!endingRet.isEmpty()) { r = r + " ; ending(" + endingRet + ")"; }
            }
        } catch (Exception e) { r = "forceClose异常: " + e.getMessage(); }
        Log.d("ChannelManager", "forceClose ret=" + r);
        return r;
    }
    public static boolean isBlindRepeatEnabled(Context context) {
        return RemoteChannelPlan.isBlind(context);
    }
    public static void setBlindRepeatEnabled(Context context, boolean enabled) {
        // Only logs the request; the stored strategy is not changed.
        Log.w("ChannelManager", "setBlindRepeatEnabled 已停用（策略改由服务端 config.json 下发），忽略: " + enabled);
    }
    /**
     * Lets a caller that has not opened the channel first supply the context.
     */
    public void startRepeatIfEnabled(Context ctx) {
        ensure(ctx);
        startRepeatIfEnabled();
    }
    public void startRepeatIfEnabled() {
        // Does nothing until a context is set, if a thread is already running, if the remote plan
        // has repeat off, or in compat mode.
        if (appCtx == null) return;
        if (repeatRunning) return;
        if (!isBlindRepeatEnabled(appCtx)) return;
        if (CarPlatform.isCompatMode(appCtx)) return;
        repeatIntervalMs = RemoteChannelPlan.readIntervalMs(appCtx);
        // The flag is set before the thread starts, so a second call returns at the running check.
        repeatRunning = true;
        Thread t = new Thread(this::repeatLoop, "channel-repeat");
        // As a daemon, the thread does not keep the process alive.
        t.setDaemon(true);
        repeatThread = t;
        t.start();
        Log.d("ChannelManager", "盲重发已启动 interval=" + repeatIntervalMs + "ms（远程策略）");
    }
    public void stopRepeat() {
        // Clears the flag and the thread reference, then waits at most 20 ms. A thread still
        // sleeping exits when it wakes and checks the flag.
        if (!repeatRunning) return;
        Thread t = repeatThread;
        repeatRunning = false;
        repeatThread = null;
        if (t != null && t != Thread.currentThread()) {
            try { t.join(20L); } catch (InterruptedException ignored) {}
        }
        Log.d("ChannelManager", "盲重发已停止");
    }
    private void repeatLoop() {
        int count = 0;
        Thread me = Thread.currentThread();
        long startMs = SystemClock.elapsedRealtime();
        while (repeatRunning) {
            try { Thread.sleep(repeatIntervalMs); }
            catch (InterruptedException e) { repeatRunning = false; Log.d("ChannelManager", "盲重发线程被中断，停止"); return; }
            if (!repeatRunning) return;
            // A thread replaced by a newer one after a stop and restart exits here.
            if (me != repeatThread) return;
            // Checked after each sleep. Example: with a 2000 ms interval, the 30th wake-up is
            // already past 60 s, so about 29 re-sends happen.
            if (SystemClock.elapsedRealtime() - startMs > REPEAT_MAX_MS) {
                Log.w("ChannelManager", "盲重发超时自动停止 count=" + count);
                repeatRunning = false;
                return;
            }
            // Read on every pass, so turning off the remote policy stops the loop at its next
            // wake-up.
            if (!isBlindRepeatEnabled(appCtx)) {
                repeatRunning = false;
                Log.d("ChannelManager", "盲重发被切回标准策略，停止 count=" + count);
                return;
            }
            try {
                StringBuilder sb = new StringBuilder();
                for (ProfileManager.Cmd c : CarPlatform.getOpenSequence(appCtx)) {
                    // Checked per command, under the instance lock, so a stop can cut a sequence
                    // partway through and no re-send lands after close's commands.
                    synchronized (this) {
                        if (!repeatRunning || me != repeatThread) break;
                        sb.append(avas.rawSetInt(c.device, (int) c.featureId, c.value)).append(" ");
                    }
                }
                // The count rises even when a stop broke the sequence partway. Logging happens on
                // pass 1, 10, 20 and so on.
                count++;
                if (count == 1 || count % 10 == 0) {
                    Log.d("ChannelManager", "盲重发 #" + count + " ret=" + sb.toString().trim());
                    emitDebug("盲重发第" + count + "次 " + sb.toString().trim());
                }
            } catch (Throwable t) { Log.w("ChannelManager", "盲重发异常", t); }
        }
    }
    private void emitDebug(String msg) {
        // A debug-event failure is swallowed so it cannot stop the loop.
        try { com.raldedex.gcszs.util.DebugEvents.emit(appCtx, "车外通道", msg); } catch (Throwable ignored) {}
    }
}
