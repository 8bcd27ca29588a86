/*
 * Reads vehicle signals (turn signal, doors, brake, speed, ADAS blind-spot flags and a
 * rear-collision flag) without writing anything, mostly through BydAutoBridge.readInt with fixed
 * device and feature ids. Blind-spot reads go down either a direct batch path or a Shizuku path,
 * picked by BydAutoBridge's channel mode, and both feed parseBlind, which turns the raw array into
 * left/right levels. parseBlind also updates the shared status strings lastRaw and blindNote,
 * which selfCheck reads after its own blindRaw call. The ADAS BSD method and the rear-collision
 * fid are found by reflection once per process and cached in volatile fields under a class lock.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.audio.ShizukuAutoReader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 车机信号只读采集：转向灯、车门、刹车、车速、ADAS 盲区、后碰预警。
 */
public final class MirrorLinkSignals {

    private MirrorLinkSignals() {}

    private static final int DEV_ADAS = 1038;
    private static final int DEV_LIGHT = 1004;
    private static final int FID_TURN_SIGNAL = 950009900; // 转向灯（含双闪）
    private static final int DEV_BODY = 1000;
    private static final int DEV_BODYWORK = 1001;
    /**
     * Door N reads fid base + 2*(N-1), e.g. door 3 (left rear) reads FID_DOOR_BASE + 4.
     */
    private static final int FID_DOOR_BASE = 692060168; // 车门首个 fid，4 门各占 2 个（门N状态 = base + 2*(N-1)）
    private static final int FID_BRAKE_PEDAL = 204008;  // 刹车踏板
    private static final int DEV_SPEED = 1013;
    private static final int FID_BRAKE_DEEP = 874512400; // 刹车深度
    private static final int SIDE_LEN = 3;
    private static final String ADAS_GET_PERM = "android.permission.BYDAUTO_ADAS_GET";

    // 转向灯原始值
    public static final int TURN_OFF = 1;
    public static final int TURN_LEFT = 2;
    public static final int TURN_RIGHT = 4;
    public static final int TURN_HAZARD = 6;

    /** 转向灯原始值，读不到返回 Integer.MIN_VALUE */
    public static int turnRaw(Context c) {
        // Returns BydAutoBridge's raw value unchanged, so callers compare it against the TURN_*
        // constants; a failed read matches none of them.
        return BydAutoBridge.readInt(c, DEV_LIGHT, FID_TURN_SIGNAL);
    }
    public static boolean turnLeft(Context c) { return turnRaw(c) == TURN_LEFT; }
    public static boolean turnRight(Context c) { return turnRaw(c) == TURN_RIGHT; }
    public static boolean hazard(Context c) { return turnRaw(c) == TURN_HAZARD; }

    /** 车门是否打开，doorIndex 1..4（1=左前,2=右前,3=左后,4=右后）；取值 >0 且 <1000 为打开 */
    public static boolean doorOpen(Context c, int doorIndex) {
        // Indices outside 1..4 return false rather than reading a neighbouring fid.
        if (doorIndex < 1 || doorIndex > 4) return false;
        int fid = FID_DOOR_BASE + 2 * (doorIndex - 1);
        int s = BydAutoBridge.readInt(c, DEV_BODYWORK, fid);
        return s > 0 && s < 1000;
    }
    public static boolean anyLeftDoorOpen(Context c) { return doorOpen(c, 1) || doorOpen(c, 3); }
    public static boolean anyRightDoorOpen(Context c) { return doorOpen(c, 2) || doorOpen(c, 4); }

    /** 是否踩刹车 */
    public static boolean brakePressed(Context c) { return brakePercent(c) > 0; }

    /**
     * 刹车深度百分比，0..100，读不到返回 0。先读深度 fid，读不到再读踏板 fid。
     */
    public static int brakePercent(Context c) {
        // ① 深度
        int deep = BydAutoBridge.readInt(c, DEV_SPEED, FID_BRAKE_DEEP);
        // The depth fid wins whenever it returns any value: non-positive gives 0, values up to 100
        // are used as-is, larger values are divided by 10, rounded and capped, e.g. 80 gives 80,
        // 350 gives 35, 1500 gives 100.
        if (deep != Integer.MIN_VALUE) return deep <= 0 ? 0 : Math.max(0, Math.min(100, deep > 100 ? (int) Math.round(deep / 10.0) : deep));
        // ② 踏板，兜底
        int t = BydAutoBridge.readInt(c, DEV_BODY, FID_BRAKE_PEDAL);
        // The pedal fallback runs only when the depth read returned Integer.MIN_VALUE, so
        // MIN_VALUE or any non-positive pedal value gives 0.
        if (t <= 0) return 0;
        // A pedal value of exactly 1 counts as fully pressed (100); larger values are scaled by
        // 1/10, e.g. 450 gives 45, while 2 rounds down to 0.
        return (t <= 1) ? 100 : Math.max(0, Math.min(100, (int) Math.round(t / 10.0)));
    }

    // ===== ADAS 盲区 =====

    private static final int[] FIDS_SIDE = {
            1098907664, 1098907692, 1098907668,   // 左侧 10 / 2c / 14
            1098907666, 1098907694, 1098907669    // 右侧 12 / 2e / 15
    };
    // 附加观察 fid
    private static final int[] FIDS_EXTRA = {
            1098907704,
            513807424,
            1160773656,
            1098907656,
            1098907648,
            1160773644,
            1098907670,
            1160773645,
            1160773648, 1160773650,
            1160773652, 1160773654,
            1160773659,
            1098907674, 1098907676, 1098907678, 1098907680,
            1098907682
    };
    /**
     * Holds a clone of the last array logBlind wrote, so the next call can compare element by
     * element.
     */
    private static volatile int[] lastLogged;      // 上一批，整数组相等时限频写日志
    private static volatile long lastLogAt;
    /**
     * Kept separate from lastLogAt so the 1-second hit log and the 5-second raw log throttle
     * independently.
     */
    private static volatile long lastHitLogAt;     // 命中日志独立节流
    // ADAS_FIDS 各项的短名
    private static final String[] FID_NAMES = {"10","2c","14","12","2e","15",
            "38","440","18","8","has","cfg",
            "16","bsdGray","doorGray","rctaGray","rctbGray","rcwGray",
            "bsd","1a","1c","1e","20","22"};
    // FIDS_SIDE + FIDS_EXTRA 合并
    private static final int[] ADAS_FIDS = new int[FIDS_SIDE.length + FIDS_EXTRA.length];

    static {
        System.arraycopy(FIDS_SIDE, 0, ADAS_FIDS, 0, FIDS_SIDE.length);
        System.arraycopy(FIDS_EXTRA, 0, ADAS_FIDS, FIDS_SIDE.length, FIDS_EXTRA.length);
    }

    private static volatile boolean adasTried;
    private static volatile Object adasDev;
    private static volatile Method adasBsd;
    private static volatile String adasNote = "未试";
    private static volatile String lastRaw = "--";
    private static volatile String blindNote = "未读";

    /** ADAS BSD 状态，读不到 Integer.MIN_VALUE */
    public static int adasBsdState(Context c) {
        // adasTried is set even when the lookup throws, so the reflection lookup runs at most once
        // per process. adasDev and adasBsd are written before the volatile adasTried, so a thread
        // that sees it true also sees them.
        if (!adasTried) {
            synchronized (MirrorLinkSignals.class) {
                if (!adasTried) {
                    try {
                        Class<?> dc = Class.forName("android.hardware.bydauto.adas.BYDAutoADASDevice");
                        Object dev = dc.getMethod("getInstance", Context.class).invoke(null, c.getApplicationContext());
                        Method m = dc.getMethod("getBSDState");
                        m.setAccessible(true);
                        adasDev = dev;
                        adasBsd = m;
                        adasNote = "接通";
                    } catch (Throwable t) {
                        adasNote = "连不上：" + t.getClass().getSimpleName();
                    }
                    adasTried = true;
                }
            }
        }
        // After a failed lookup or a failed invoke these stay null, and since adasTried is already
        // true the lookup is never retried, so every later call returns MIN_VALUE.
        if (adasBsd == null || adasDev == null) return Integer.MIN_VALUE;
        try {
            Object r = adasBsd.invoke(adasDev);
            // A non-Integer result, including null, is reported as unreadable rather than cast.
            return (r instanceof Integer) ? (Integer) r : Integer.MIN_VALUE;
        } catch (Throwable t) {
            // Clearing the cached handles makes one invoke failure disable this path for the rest
            // of the process.
            adasBsd = null;
            adasDev = null;
            adasNote = "读取异常：" + t.getClass().getSimpleName();
            return Integer.MIN_VALUE;
        }
    }

    /** 是否持有 ADAS 读取权限（持权限才走直读） */
    private static boolean hasAdasPermission(Context c) {
        try {
            // Any exception from the permission check counts as not granted.
            return c.checkSelfPermission(ADAS_GET_PERM) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * 盲区判定结果 {左, 右}，读不到返回 null。通道模式为 1 时先走 ADB，否则先直读。
     */
    public static int[] blindRaw(Context c) {
        // Whichever path runs first, the other is tried only when the first returns null;
        // blindNote ends up describing the last path attempted.
        if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
            int[] r = adasBlindAdb(c);
            return r != null ? r : adasBlindDirect(c);
        } else {
            int[] r = adasBlindDirect(c);
            return r != null ? r : adasBlindAdb(c);
        }
    }

    /** 直读：持权限时批量读取 */
    private static int[] adasBlindDirect(Context c) {
        // Without the ADAS permission the direct path is skipped entirely, leaving the Shizuku
        // path in blindRaw as the only source.
        if (!hasAdasPermission(c)) {
            blindNote = "直读 无ADAS权限";
            return null;
        }
        int[] sides = directBatch(c, FIDS_SIDE);
        int[] ex = directBatch(c, FIDS_EXTRA);
        // Returns null only when both batches fail; if one succeeds, the other half stays
        // MIN_VALUE.
        if (sides == null && ex == null) { blindNote = "直读 读无返回"; return null; }
        // Slots a batch did not fill stay MIN_VALUE, which anyHit ignores as out of range; a short
        // result from either batch is copied only up to its own length.
        int[] all = new int[ADAS_FIDS.length];
        Arrays.fill(all, Integer.MIN_VALUE);
        if (sides != null) System.arraycopy(sides, 0, all, 0, Math.min(sides.length, FIDS_SIDE.length));
        if (ex != null) System.arraycopy(ex, 0, all, FIDS_SIDE.length, Math.min(ex.length, FIDS_EXTRA.length));
        return parseBlind(all, "直读");
    }

    /** 批量读 ADAS fid：优先 BYDAutoDeviceManager.getIntArray，拿不到再走 BydAutoBridge */
    private static int[] directBatch(Context c, int[] fids) {
        int[] r = null;
        try {
            Object mgr = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager")
                    .getMethod("getInstance", Context.class).invoke(null, c.getApplicationContext());
            if (mgr != null) {
                // A null manager or a non-int[] result leaves r null, so the call falls through to
                // BydAutoBridge below.
                Object v = mgr.getClass().getMethod("getIntArray", int.class, int[].class).invoke(mgr, DEV_ADAS, fids);
                if (v instanceof int[]) r = (int[]) v;
            }
        } catch (Throwable ignored) {}
        return r != null ? r : BydAutoBridge.readIntArray(c, DEV_ADAS, fids);
    }

    /** ADB 兜底：经 Shizuku 逐个读 fid。Shizuku 未就绪返回 null */
    private static int[] adasBlindAdb(Context c) {
        boolean shz;
        // An exception from the Shizuku availability checks is handled like "not ready", but with
        // a different note.
        try { shz = ShizukuAutoReader.available() && ShizukuAutoReader.granted(); }
        catch (Throwable t) { blindNote = "ADB Shizuku异常"; return null; }
        if (!shz) { blindNote = "ADB Shizuku未就绪"; return null; }
        int[] all = new int[ADAS_FIDS.length];
        for (int i = 0; i < ADAS_FIDS.length; i++) {
            // Reads each fid one at a time; a Long.MIN_VALUE result (unread) becomes
            // Integer.MIN_VALUE so parseBlind sees the same sentinel as on the direct path.
            long v = ShizukuAutoReader.readFid(DEV_ADAS, ADAS_FIDS[i], 5);
            all[i] = (v == Long.MIN_VALUE) ? Integer.MIN_VALUE : (int) v;
        }
        return parseBlind(all, "ADB");
    }

    /** 盲区值判定（与通道无关）：前 6 项为左右两侧，各取 0..9 内的最大值 */
    private static int[] parseBlind(int[] all, String note) {
        // The null and short-array case is logged and returns null without touching lastRaw, so
        // selfCheck shows the previous raw string.
        if (all == null || all.length < 6) {
            blindNote = note + " 读无返回";
            logBlind(null, note, -1, -1, false);
            return null;
        }
        int leftHit = anyHit(all, 0, 3);   // 10 / 2c / 14
        int rightHit = anyHit(all, 3, 6);  // 12 / 2e / 15
        // True only when no side slot held a value in 0..9; a side that reads 0 is valid but not a
        // hit.
        boolean allInvalid = (leftHit < 0 && rightHit < 0);
        int[] watched = observeJumps(all);
        // 原始值供自检展示
        StringBuilder rawSb = new StringBuilder("L 10:").append(val(all, 0)).append(" 2c:").append(val(all, 1))
                .append(" 14:").append(val(all, 2))
                .append(" | R 12:").append(val(all, 3)).append(" 2e:").append(val(all, 4))
                .append(" 15:").append(val(all, 5));
        if (watched.length > 0) {
            rawSb.append(" | 观察项变 ");
            for (int wi = 0; wi < watched.length; wi++) {
                if (wi > 0) rawSb.append(',');
                rawSb.append(nameOf(watched[wi])).append('=').append(all[watched[wi]]);
            }
        }
        lastRaw = rawSb.toString();
        // For example leftHit 3 and rightHit -1 gives "L3 R0 命中", and both 0 gives "L0 R0 待命".
        blindNote = note + (allInvalid ? " 全部无效"
                : " L" + Math.max(0, leftHit) + " R" + Math.max(0, rightHit)
                + (leftHit > 0 || rightHit > 0 ? " 命中" : " 待命"));
        logBlind(all, note, Math.max(0, leftHit), Math.max(0, rightHit), false);
        if (leftHit > 0 || rightHit > 0) {
            if (hitLogAllowed()) {
                Log.i("MirrorLink", "盲区命中 " + blindNote + " raw=" + lastRaw);
            }
        }
        // Status strings and logs are updated before this return, so a fully invalid read still
        // shows up in selfCheck and logcat.
        if (allInvalid) return null;
        // An invalid side (-1) is reported as 0, so callers cannot tell "nothing detected" from
        // "unreadable" on one side alone.
        int l = leftHit < 0 ? 0 : leftHit, r = rightHit < 0 ? 0 : rightHit;
        return new int[]{l, r};
    }

    /** 命中日志节流（1 秒） */
    private static boolean hitLogAllowed() {
        long now = SystemClock.elapsedRealtime();
        // Allows at most one hit log per second; lastHitLogAt starts at 0, so the first hit is
        // logged.
        if (now - lastHitLogAt < 1000L) return false;
        lastHitLogAt = now;
        return true;
    }

    /** 观察项中取值在 (0, 0xFFFF) 内的下标 */
    private static int[] observeJumps(int[] all) {
        // Each of these fids also appears in FIDS_EXTRA, so indexOf resolves it to a slot at 6 or
        // above.
        int[] candidates = {1098907670, 1160773645, 1160773648, 1160773650,
                1160773652, 1160773654, 1098907680, 1098907682, 1098907704};
        // Sized to candidates.length, so n cannot pass 9.
        int[] tmp = new int[9];
        int n = 0;
        for (int fid : candidates) {
            int idx = indexOf(fid);
            if (idx < 0 || idx >= all.length) continue;
            // Values in the open range 1..65534 count as changed; 0, negatives including
            // MIN_VALUE, and 0xFFFF and above are ignored.
            if (all[idx] > 0 && all[idx] < 0xFFFF) tmp[n++] = idx;
        }
        int[] r = new int[n];
        System.arraycopy(tmp, 0, r, 0, n);
        return r;
    }

    /** fid 在 ADAS_FIDS 中的下标，没有返回 -1 */
    private static int indexOf(int fid) {
        // Linear scan over the 24 entries; the first match wins.
        for (int i = 0; i < ADAS_FIDS.length; i++) if (ADAS_FIDS[i] == fid) return i;
        return -1;
    }

    private static String nameOf(int idx) {
        return (idx >= 0 && idx < FID_NAMES.length) ? FID_NAMES[idx] : String.valueOf(idx);
    }

    private static void logBlind(int[] all, String note, int l, int r, boolean watch) {
        long now = SystemClock.elapsedRealtime();
        // A null input always counts as a change, so read failures bypass the throttle and are
        // logged every time.
        boolean changed = (all == null || lastLogged == null || lastLogged.length != all.length);
        if (!changed && all != null && lastLogged != null) {
            for (int i = 0; i < all.length; i++) if (all[i] != lastLogged[i]) { changed = true; break; }
        }
        // Unchanged arrays are logged again only after 5 seconds; the lastLogAt != 0 check lets
        // the first call through.
        if (!changed && lastLogAt != 0 && now - lastLogAt < 5000L) return;
        // Cloned because parseBlind's caller owns the array and could change it after this call.
        if (all != null) lastLogged = all.clone();
        lastLogAt = now;
        StringBuilder sb = new StringBuilder("盲区 ").append(note);
        if (all == null) sb.append(" 读无返回");
        else {
            sb.append(" 左[10=").append(val(all, 0)).append(" 2c=").append(val(all, 1))
                    .append(" 14=").append(val(all, 2)).append("] 右[12=")
                    .append(val(all, 3)).append(" 2e=").append(val(all, 4))
                    .append(" 15=").append(val(all, 5)).append("] 观察[");
            // Slots 6 and up are the extra fids, printed with their short names from FID_NAMES.
            for (int i = 6; i < all.length; i++) {
                if (i > 6) sb.append(' ');
                sb.append(nameOf(i)).append('=').append(all[i]);
            }
            sb.append(']');
        }
        // Passing l as -1 (as in the null case) leaves out the verdict part.
        if (l >= 0) {
            sb.append(" 判定 L").append(l).append(" R").append(r);
            if (watch) sb.append("(观察项触发)");
        }
        Log.i("MirrorLink", sb.toString());
    }

    private static String val(int[] all, int idx) {
        return (idx >= 0 && idx < all.length) ? String.valueOf(all[idx]) : "-";
    }

    /** 区间内 0..9 的最大值，全无效返回 -1 */
    private static int anyHit(int[] all, int from, int to) {
        // Starts at -1 so a range with no value in 0..9 reports -1, e.g. {MIN_VALUE, 3, 12} gives
        // 3 and {MIN_VALUE, -1, 10} gives -1.
        int best = -1;
        // The i < all.length bound keeps a short array from being indexed past its end.
        for (int i = from; i < to && i < all.length; i++) {
            int v = all[i];
            if (v < 0 || v > 9) continue;
            if (v > best) best = v;
        }
        return best;
    }

    /**
     * 自检：一次读全，返回展示字串：
     * 转向灯/盲区/ADAS BSD/刹车/车速 + 原始值 + ADAS 状态说明。
     */
    public static String selfCheck(Context c) {
        int turn = turnRaw(c);
        // blindRaw runs before blindNote and lastRaw are read below, so the text shown belongs to
        // this read rather than an older one.
        int[] blind = blindRaw(c);
        int bsd = adasBsdState(c);
        int brake = brakePercent(c);
        double speed = speedKmh(c);
        StringBuilder sb = new StringBuilder();
        sb.append("转向 ").append(turn == Integer.MIN_VALUE ? "--" : String.valueOf(turn));
        sb.append(" ｜ 盲区 ").append(blind == null ? "--" : blind[0] + "/" + blind[1]);
        sb.append("（").append(blindNote).append("）");
        sb.append(" ｜ ADS ").append(bsd == Integer.MIN_VALUE ? "--" : String.valueOf(bsd));
        sb.append(" ｜ 刹车 ").append(brake).append("%");
        // Speed is rounded to whole km/h for display; only NaN is shown as "--".
        sb.append(" ｜ 车速 ").append(Double.isNaN(speed) ? "--" : String.valueOf(Math.round(speed)));
        sb.append("\n原始 ").append(lastRaw).append(" ｜ ADS ").append(adasNote);
        return sb.toString();
    }

    /** 左侧盲区是否命中，见 blindRaw */
    public static boolean blindLeft(Context c) { int[] b = blindRaw(c); return b != null && b[0] > 0; }

    /** 右侧盲区是否命中，见 blindRaw */
    public static boolean blindRight(Context c) { int[] b = blindRaw(c); return b != null && b[1] > 0; }

    /**
     * 后碰预警：反射扫描 BYDAutoFeatureIds 中 REAR 相关字段得到 fid，
     * 找不到则视为不支持，恒返回 false。取值 >0 且 <1000 视为触发。
     */
    private static volatile int rearHitFid = Integer.MIN_VALUE;
    private static volatile boolean rearHitScanned;

    public static boolean rearHit(Context c) {
        int fid = rearHitFieldId();
        // An unsupported feature always gives false without a bridge read.
        if (fid == Integer.MIN_VALUE) return false;
        int v = BydAutoBridge.readInt(c, DEV_BODY, fid);
        // Same open/active rule as doorOpen: only 1..999 counts as triggered.
        return v > 0 && v < 1000;
    }

    /** 后碰预警 fid，只扫描一次；找不到返回 Integer.MIN_VALUE */
    private static int rearHitFieldId() {
        // The result is cached even when nothing matched, so a miss is permanent for the process.
        if (rearHitScanned) return rearHitFid;
        synchronized (MirrorLinkSignals.class) {
            if (rearHitScanned) return rearHitFid;
            int fid = Integer.MIN_VALUE;
            try {
                Class<?> fc = Class.forName("android.hardware.bydauto.BYDAutoFeatureIds");
                Field[] fields = fc.getDeclaredFields();
                for (Field f : fields) {
                    // Field names are compared in upper case; a field must contain REAR and at
                    // least one of COLLISION, CRASH, REAR_END or WARN.
                    String n = f.getName().toUpperCase();
                    if (n.contains("REAR") && (n.contains("COLLISION") || n.contains("CRASH")
                            || n.contains("REAR_END") || n.contains("WARN"))) {
                        int v = f.getInt(null);
                        // Only a positive value is accepted; matching fields with 0 or negative
                        // values are skipped and the scan continues.
                        if (v > 0) { fid = v; break; }
                    }
                }
            } catch (Throwable ignored) {}
            rearHitFid = fid;
            // rearHitFid is written before the volatile flag, so a thread that sees the flag set
            // also sees the fid.
            rearHitScanned = true;
            return fid;
        }
    }

    /** 后碰预警 fid 是否已扫到 */
    public static boolean rearHitSupported() {
        // Triggers the one-time reflection scan if it has not run yet.
        return rearHitFieldId() != Integer.MIN_VALUE;
    }

    /**
     * 车速(km/h)，读取异常返回 NaN。
     */
    public static double speedKmh(Context c) {
        try {
            // Only a thrown exception maps to NaN.
            return BydAutoBridge.readDouble(c, DEV_SPEED, -1807745016);
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    public static String adasNote() { return adasNote; }
    public static String blindNote() { return blindNote; }
}
