/*
 * Keeps one process-wide countdown tied to a wake window taken through AccLockBridge. start
 * acquires the window for one second more than the requested hold. tick then runs on the main
 * looper, reports the remaining seconds and decrements them until it reports 0 and calls
 * releaseInternal. Both stop and the natural end go through releaseInternal, which releases the
 * bridge only if a hold was active and then hands onReleased to the stored listener. The shared
 * holding and remainSec values decide whether a new start is accepted.
 */
package com.raldedex.gcszs.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldedex.gcszs.audio.AccLockBridge;

/**
 * 通过 {@link AccLockBridge} 申请一段唤醒窗口并按秒倒计时。
 *
 * <ul>
 *   <li>{@link #start(Listener, int)}：申请 holdSec+1s 窗口 → 立即回调 acquired；
 *       100ms 后开始每秒回调 {@link Listener#onTick(int)}。</li>
 *   <li>倒计时到 0 时释放窗口。</li>
 *   <li>{@link #stop(String)}：强制释放窗口，取消倒计时回调。</li>
 * </ul>
 */
public final class AccHold {

    private static final String TAG = "AccHold";
    private static final String LOCK_TAG = "gcszs_manual_hold";

    /** acquire 之后等一段时间再回调首个 tick。 */
    private static final long SHOW_DELAY_MS = 100L;

    public interface Listener {
        /** 申请结果；ok=false 时 reason 给出失败原因，调用方应放弃。 */
        void onAcquired(boolean ok, String reason);
        /** 每秒一次（先发起始 remainSec，再依次 -1）；收到 0 后随即释放。 */
        void onTick(int remainSec);
        /** 释放时回调（自然到点 / stop 调用都触发）。 */
        void onReleased(String reason);
    }

    private static volatile AccHold sInst;

    /**
     * Double-checked lazy singleton; because sInst is volatile, other threads see a fully built
     * instance. The first caller's application context is kept for the life of the process.
     */
    public static AccHold get(Context ctx) {
        if (sInst == null) {
            synchronized (AccHold.class) {
                if (sInst == null) sInst = new AccHold(ctx.getApplicationContext());
            }
        }
        return sInst;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean holding;
    private volatile int remainSec;
    private volatile int holdSec;
    private Listener listener;

    private AccHold(Context app) { this.app = app; }

    /**
     * 申请 holdSec 秒唤醒窗口（额外多 1s）。
     * 已在持有中时忽略，只回调一次当前剩余秒数。
     */
    public void start(Listener l, int holdSecIn) {
        // A start while a countdown runs does not replace the listener. The new caller gets only
        // one onTick with the current value and no onAcquired.
        if (holding || remainSec > 0) {
            Log.i(TAG, "start ignored: already holding, remain=" + remainSec);
            if (l != null) l.onTick(remainSec);
            return;
        }
        this.listener = l;
        this.holdSec = holdSecIn;
        // Example: holdSecIn=5 asks for 6000 ms. Ticks report 5, 4, 3, 2, 1, 0 at about 0.1 s, 1.1
        // s … 5.1 s, so the release happens before the 6 s window would end on its own.
        long ms = (holdSecIn + 1) * 1000L;
        boolean ok = AccLockBridge.acquire(app, 0, ms, LOCK_TAG);
        // lastFailReason is read right after acquire so that it matches this attempt; a null
        // reason reaches the listener as "unknown".
        String reason = AccLockBridge.lastFailReason;
        Log.i(TAG, "acquire(" + ms + ") result=" + ok
                + (reason != null ? " reason=" + reason : ""));
        if (!ok) {
            remainSec = 0;
            if (l != null) l.onAcquired(false, reason == null ? "unknown" : reason);
            return;
        }
        // holding and remainSec are set before onAcquired, so a listener that calls isHolding or
        // remainSec inside the callback already sees the new hold.
        holding = true;
        remainSec = holdSecIn;
        Log.i(TAG, "acquire ok, countdown starts in " + SHOW_DELAY_MS + "ms, hold="
                + holdSecIn + "s, deadline=" + ms + "ms");
        if (l != null) l.onAcquired(true, null);
        // The short delay lets the caller react to onAcquired before the first tick arrives.
        main.postDelayed(tick, SHOW_DELAY_MS);
    }

    /** 提前结束倒计时并释放窗口。 */
    public void stop(String reason) {
        main.removeCallbacks(tick);
        releaseInternal(reason);
    }

    /**
     * Each tick reports first and decrements afterwards, so the listener sees the starting value
     * and a final 0. A holdSec countdown therefore produces holdSec+1 ticks.
     */
    private final Runnable tick = () -> {
        Listener l = listener;
        if (l != null) l.onTick(remainSec);
        Log.d(TAG, "tick remain=" + remainSec);
        if (remainSec <= 0) {
            releaseInternal("countdown done");
            return;
        }
        remainSec--;
        main.postDelayed(this.tick, 1000L);
    };

    private void releaseInternal(String reason) {
        // Cleared here as well, because the final tick reaches this method without passing through
        // stop.
        main.removeCallbacks(tick);
        // holding is read and cleared together, so the bridge is released at most once even if
        // stop and the last tick both arrive.
        boolean wasHolding = holding;
        holding = false;
        remainSec = 0;
        if (wasHolding) {
            try {
                // 仅在窗口仍被持有时才释放
                if (AccLockBridge.isHeld(app, 0)) {
                    boolean ok = AccLockBridge.release(app, 0);
                    Log.i(TAG, "release ok=" + ok + " reason=" + reason);
                } else {
                    Log.i(TAG, "release skipped: not held, reason=" + reason);
                }
            } catch (Throwable t) {
                Log.w(TAG, "release exception: " + t);
            }
        }
        Listener l = listener;
        // The listener is cleared before it is called, so onReleased reaches it once and later
        // stops do not reach the old listener.
        listener = null;
        if (l != null) l.onReleased(reason);
    }

    public boolean isHolding() { return holding; }
    public int remainSec() { return remainSec; }
}
