/*
 * Static helper that asks the vehicle to keep power on for a window of seconds by writing to a
 * per-slot hold property, reads that property back to see whether a hold is active, and writes 0
 * to release it. Every public method is synchronized on the class. Both write and read first sync
 * the route from file, then choose the Shizuku path or the direct autoservice path from the
 * channel mode. acquire turns the write status into a boolean and records the reason for a failure
 * in lastFailReason.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.util.Log;

/**
 * 整车电源保持窗口（延迟下电）。
 *
 * <p>经 autoservice 往电源保持位写窗口秒数（0 = 释放），路线与 {@link AvasPlayer#rawSetInt} 相同：
 * Shizuku 渠道走 Shizuku，否则直连 autoservice。每个 slot 一个保持位。车端没有应答或拒绝时
 * acquire 返回 false，原因放在 {@link #lastFailReason}。</p>
 */
public final class AccLockBridge {

    private static final String TAG = "AccLockBridge";

    /** 电源保持位：device 与 slot 0 的 fid，slot n 用 HOLD_FID_BASE + n。 */
    private static final int POWER_DEVICE = 1020;
    /**
     * Example: slot 2 writes fid 1020102 on device 1020.
     */
    private static final int HOLD_FID_BASE = 1020100;

    /** 最近一次 acquire 失败的原因；成功时为 null。 */
    public static volatile String lastFailReason;

    private AccLockBridge() {}

    /** 申请 ms 毫秒的电源保持窗口。 */
    public static synchronized boolean acquire(Context ctx, int slot, long ms, String tag) {
        // The car takes whole seconds; 15500 ms asks for 16 s.
        int sec = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (ms + 999L) / 1000L));
        // sec is at least 1 and at most Integer.MAX_VALUE, so acquire never writes the 0 that
        // means release, and an ms of 0 or below still asks for 1 s.
        long st = write(ctx, slot, sec);
        // Long.MIN_VALUE is the no-answer sentinel from the car side; any other non-zero status is
        // a refusal.
        if (st == Long.MIN_VALUE) {
            lastFailReason = "车端无应答（autoservice 不可用）";
        } else if (st != 0L) {
            lastFailReason = "车端拒绝 status=" + st;
        } else {
            lastFailReason = null;
            Log.i(TAG, "acquire slot=" + slot + " " + sec + "s tag=" + tag);
            return true;
        }
        Log.w(TAG, "acquire slot=" + slot + " tag=" + tag + " 失败: " + lastFailReason);
        return false;
    }

    /** 车端读回仍在保持（读不到时 MIN_VALUE，不算）。 */
    public static synchronized boolean isHeld(Context ctx, int slot) {
        // Only a positive read-back counts as held; 0 and the MIN_VALUE no-answer sentinel both
        // count as not held.
        return read(ctx, slot) > 0L;
    }

    /** 释放窗口（写 0）。 */
    public static synchronized boolean release(Context ctx, int slot) {
        long st = write(ctx, slot, 0);
        Log.i(TAG, "release slot=" + slot + " status=" + st);
        // Unlike acquire, release leaves lastFailReason unchanged.
        return st == 0L;
    }

    private static long write(Context ctx, int slot, int value) {
        BydAutoBridge.syncRouteFromFile(ctx);
        if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
            return ShizukuAutoReader.writeFid(POWER_DEVICE, HOLD_FID_BASE + slot, value);
        }
        return ShizukuAutoReader.writeFidDirect(POWER_DEVICE, HOLD_FID_BASE + slot, value);
    }

    private static long read(Context ctx, int slot) {
        BydAutoBridge.syncRouteFromFile(ctx);
        if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
            return ShizukuAutoReader.readFid(POWER_DEVICE, HOLD_FID_BASE + slot, 5);
        }
        return ShizukuAutoReader.readFidDirect(POWER_DEVICE, HOLD_FID_BASE + slot, 5);
    }
}
