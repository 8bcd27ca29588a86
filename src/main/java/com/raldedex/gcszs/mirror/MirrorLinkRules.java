/*
 * Keeps every mirror-link setting in one private preferences file: a source-by-mirror boolean
 * grid, a master switch, per-mirror switches, per-mirror brake thresholds, one shared retract
 * delay, and per-mirror speed limits. Each getter reads straight from preferences and clamps or
 * validates the stored value. Each setter clamps before a synchronous commit. Per-mirror keys end
 * with the tag from tagOf, so any index other than 1, 2 or 3 reads and writes the left mirror's
 * keys.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 镜片联动规则矩阵：源状态（车辆信号）× 镜（前后左右）→ 是否把该镜拉起。
 * 每镜独立记忆、持久化在 SharedPreferences。纯数据层。
 */
public final class MirrorLinkRules {

    private static final String PREFS_NAME = "electronic_mirror";
    private static final String K_ENABLED = "mirror_link_enabled";
    private static final String K_SIDE_ENABLED = "mirror_link_enabled_";
    private static final String K_BRAKE_PCT = "mirror_link_brake_pct_";

    /** 镜（列）：键名 tag 前/后/左/右，显示名 前/后/左/右。 */
    public static final int[] SIDES = {2, 3, 0, 1};
    /**
     * Ordered to match SIDES: tagOf(2)=front, tagOf(3)=rear, tagOf(0)=left and tagOf(1)=right;
     * SIDE_NAMES follows the same order.
     */
    public static final String[] SIDE_TAGS = {"front", "rear", "left", "right"};
    public static final String[] SIDE_NAMES = {"前", "后", "左", "右"};

    /** 源（行）：显示名 × 持久化 id。id 即键名片段。 */
    public static final String[] SRC_NAMES = {
            "左转向灯", "右转向灯", "双闪", "盲区·左", "盲区·右", "左门打开", "右门打开", "刹车"
    };
    /**
     * Parallel to SRC_NAMES by index; each id is the middle part of a grid key.
     */
    public static final String[] SRC_IDS = {
            "turn_left", "turn_right", "hazard", "blind_left", "blind_right",
            "door_left", "door_right", "brake"
    };
    /**
     * Index of "brake" in SRC_IDS and SRC_NAMES; it must change if those arrays are reordered.
     */
    public static final int BRAKE_IDX = 7;

    private MirrorLinkRules() {}

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String sourceId, int side) {
        // For example, source "brake" and mirror 1 give "mirror_link_brake_right".
        return "mirror_link_" + sourceId + "_" + tagOf(side);
    }

    /** 该源是否联动该镜（默认全关）。 */
    public static boolean isOn(Context context, String sourceId, int side) {
        return sp(context).getBoolean(key(sourceId, side), false);
    }

    /** 联动总开关，默认开。 */
    public static boolean masterEnabled(Context context) {
        // Defaults to true when absent, so links work until explicitly turned off; the per-mirror
        // switches below behave the same way.
        return sp(context).getBoolean(K_ENABLED, true);
    }

    public static void setMasterEnabled(Context context, boolean on) {
        sp(context).edit().putBoolean(K_ENABLED, on).commit();
    }

    /** 按镜联动开关，默认开。 */
    public static boolean sideEnabled(Context context, int side) {
        return sp(context).getBoolean(K_SIDE_ENABLED + tagOf(side), true);
    }

    public static void setSideEnabled(Context context, int side, boolean on) {
        sp(context).edit().putBoolean(K_SIDE_ENABLED + tagOf(side), on).commit();
    }

    public static void setOn(Context context, String sourceId, int side, boolean on) {
        sp(context).edit().putBoolean(key(sourceId, side), on).commit();
    }

    /** 该镜已勾选的联动源个数。 */
    public static int countForSide(Context context, int side) {
        int count = 0;
        // Counts across all eight sources, so the result is 0–8.
        for (String id : SRC_IDS) if (isOn(context, id, side)) ++count;
        return count;
    }

    /** 刹车阈值百分比，0–100，默认 10。 */
    public static int brakePct(Context context, int side) {
        // The stored value is clamped again on read, so out-of-range data still yields 0–100.
        return Math.max(0, Math.min(100, sp(context).getInt(K_BRAKE_PCT + tagOf(side), 10)));
    }

    public static void setBrakePct(Context context, int side, int pct) {
        sp(context).edit().putInt(K_BRAKE_PCT + tagOf(side), Math.max(0, Math.min(100, pct))).commit();
    }

    /** 已勾选源的汇总，如「双闪 · 左门打开 · 刹车≥10%」；全空返回「未联动」。 */
    public static String summary(Context context, int side) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SRC_IDS.length; i++) {
            if (!isOn(context, SRC_IDS[i], side)) continue;
            if (sb.length() > 0) sb.append(" · ");
            if ("brake".equals(SRC_IDS[i])) {
                // Brake is shown with this mirror's threshold instead of its display name, e.g.
                // 刹车≥10%.
                sb.append("刹车≥").append(brakePct(context, side)).append('%');
            } else {
                sb.append(SRC_NAMES[i]);
            }
        }
        return sb.length() == 0 ? "未联动" : sb.toString();
    }

    /** 是否有任一镜任一源勾选。 */
    public static boolean anyConfigured(Context context) {
        // Checks up to 8×4=32 keys and returns at the first one that is set.
        for (String id : SRC_IDS) for (int side : SIDES) if (isOn(context, id, side)) return true;
        return false;
    }

    /** 清空全部联动勾选（其余设置保留）。 */
    public static void clearAll(Context context) {
        SharedPreferences.Editor e = sp(context).edit();
        // Writes false rather than removing keys, all in one commit; the master, per-mirror,
        // brake, hold and speed settings are untouched.
        for (String id : SRC_IDS) for (int side : SIDES) e.putBoolean(key(id, side), false);
        e.commit();
    }

    /** 镜联动收回等待时长（秒），0–30，默认 3。 */
    private static final String K_HOLD_SEC = "mirror_link_hold_sec";

    public static int holdSec(Context context) {
        return Math.max(0, Math.min(30, sp(context).getInt(K_HOLD_SEC, 3)));
    }

    public static void setHoldSec(Context context, int seconds) {
        sp(context).edit().putInt(K_HOLD_SEC, Math.max(0, Math.min(30, seconds))).commit();
    }

    /** 收回等待毫秒。 */
    public static long holdMs(Context context) {
        // Uses long multiplication; for example, the default 3 s gives 3000 ms.
        return holdSec(context) * 1000L;
    }

    // ===== 车速条件：不限/≥X/≤X =====
    // 每镜独立：0/1/2 = 不限/≥X/≤X；缺省取全局值。
    private static final String K_SPEED_MODE = "mirror_link_speed_mode";
    private static final String K_SPEED_KMH = "mirror_link_speed_kmh";
    private static final String K_SPEED_MODE_SIDE = "mirror_link_speed_mode_";
    private static final String K_SPEED_KMH_SIDE = "mirror_link_speed_kmh_";
    // 连续速度带：min<=0 无下限 / max<=0 无上限；缺省时 ≥X 映射 min=X、≤X 映射 max=X。
    private static final String K_SPEED_MIN_SIDE = "mirror_link_speed_min_";
    private static final String K_SPEED_MAX_SIDE = "mirror_link_speed_max_";

    public static int speedMode(Context context) {
        int m = sp(context).getInt(K_SPEED_MODE, 0);
        // A stored mode outside 0–2 reads as 0, meaning unlimited.
        return m < 0 || m > 2 ? 0 : m;
    }

    public static void setSpeedMode(Context context, int mode) {
        sp(context).edit().putInt(K_SPEED_MODE, Math.max(0, Math.min(2, mode))).commit();
    }

    public static int speedKmh(Context context) {
        return Math.max(0, Math.min(150, sp(context).getInt(K_SPEED_KMH, 30)));
    }

    public static void setSpeedKmh(Context context, int kmh) {
        sp(context).edit().putInt(K_SPEED_KMH, Math.max(0, Math.min(150, kmh))).commit();
    }

    public static int speedMode(Context context, int side) {
        SharedPreferences p = sp(context);
        String k = K_SPEED_MODE_SIDE + tagOf(side);
        // Without a per-mirror key the global mode is used, so changing the global value affects
        // every mirror that never had its own mode set.
        int m = p.contains(k) ? p.getInt(k, 0) : speedMode(context);
        return m < 0 || m > 2 ? 0 : m;
    }

    public static void setSpeedMode(Context context, int side, int mode) {
        sp(context).edit().putInt(K_SPEED_MODE_SIDE + tagOf(side), Math.max(0, Math.min(2, mode))).commit();
    }

    public static int speedKmh(Context context, int side) {
        SharedPreferences p = sp(context);
        String k = K_SPEED_KMH_SIDE + tagOf(side);
        // Defaults to 30 and is clamped to 0–150, with the same per-mirror-then-global fallback.
        return Math.max(0, Math.min(150, p.contains(k) ? p.getInt(k, 30) : speedKmh(context)));
    }

    public static void setSpeedKmh(Context context, int side, int kmh) {
        sp(context).edit().putInt(K_SPEED_KMH_SIDE + tagOf(side), Math.max(0, Math.min(150, kmh))).commit();
    }

    /** 连续速度带下限（km/h）；0=无下限。缺省按旧模式派生：≥X 模式取 X，其余 0。 */
    public static int speedMinKmh(Context context, int side) {
        SharedPreferences p = sp(context);
        String k = K_SPEED_MIN_SIDE + tagOf(side);
        if (p.contains(k)) return Math.max(0, Math.min(150, p.getInt(k, 0)));
        // Without an explicit minimum the value is derived from the mode: mode 1 with 40 km/h
        // gives min 40, while speedMaxKmh gives 0, making it a lower bound only.
        return speedMode(context, side) == 1 ? speedKmh(context, side) : 0;
    }

    public static void setSpeedMinKmh(Context context, int side, int kmh) {
        sp(context).edit().putInt(K_SPEED_MIN_SIDE + tagOf(side), Math.max(0, Math.min(150, kmh))).commit();
    }

    /** 连续速度带上限（km/h）；0=无上限。缺省按旧模式派生：≤X 模式取 X，其余 0。 */
    public static int speedMaxKmh(Context context, int side) {
        SharedPreferences p = sp(context);
        String k = K_SPEED_MAX_SIDE + tagOf(side);
        if (p.contains(k)) return Math.max(0, Math.min(150, p.getInt(k, 0)));
        // The counterpart of the minimum case: only mode 2 derives a maximum.
        return speedMode(context, side) == 2 ? speedKmh(context, side) : 0;
    }

    public static void setSpeedMaxKmh(Context context, int side, int kmh) {
        sp(context).edit().putInt(K_SPEED_MAX_SIDE + tagOf(side), Math.max(0, Math.min(150, kmh))).commit();
    }

    /** 当前车速（km/h）是否落在该镜的连续带内：min/max 均<=0 恒真；速度为 NaN 时有界带为假。 */
    public static boolean speedInRange(Context context, int side, double kmh) {
        int min = speedMinKmh(context, side);
        int max = speedMaxKmh(context, side);
        // When both bounds are 0 there is no speed condition, so even NaN passes.
        if (min <= 0 && max <= 0) return true;
        // Any bounded band rejects NaN explicitly. Example: with min 30 and max 60, 65 km/h fails
        // at the upper check and 25 km/h fails at the lower one.
        if (Double.isNaN(kmh)) return false;
        if (min > 0 && kmh < min) return false;
        return max <= 0 || kmh <= max;
    }

    /** 该镜车速带的摘要，如「车速在 30–60 km/h 之间才触发联动」。 */
    public static String speedSummary(Context context, int side) {
        int min = speedMinKmh(context, side);
        int max = speedMaxKmh(context, side);
        // The branches follow speedInRange's bound meanings, so the text matches what is enforced.
        if (min <= 0 && max <= 0) return "车速不限，任意车速都会触发联动";
        if (max <= 0) return "车速 ≥ " + min + " km/h 才触发联动";
        if (min <= 0) return "车速 ≤ " + max + " km/h 才触发联动";
        return "车速在 " + min + "–" + max + " km/h 之间才触发联动";
    }

    /** 镜序号 → 键名 tag：1 右、2 前、3 后，其余左。 */
    public static String tagOf(int idx) {
        // MirrorKeepOn uses this too, so both classes share the same per-mirror key suffixes.
        switch (idx) {
            case 1: return "right";
            case 2: return "front";
            case 3: return "rear";
            default: return "left";
        }
    }
}
