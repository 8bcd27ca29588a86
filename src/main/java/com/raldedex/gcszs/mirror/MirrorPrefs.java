/*
 * Stores and reads the electronic mirror settings in one SharedPreferences file and builds the 3D
 * rotation matrix for a mirror view. Each instance is bound to one side through the left flag,
 * which k() and setFlips use to build side keys. Front and rear mirrors use fixed
 * "electronic_mirror_front_"/"electronic_mirror_rear_" keys, and global settings use fixed names.
 * Load methods fill a mutable Cfg from stored values or defaults. Pose and window geometry are
 * saved by separate methods, so a caller that changes both must call both. One-time migrations are
 * guarded by marker keys, which dumpAll and restoreAll leave out through LOCAL_ONLY_KEYS;
 * matchPreset and rotation() turn a Cfg's tile and angles into a preset index or a transform.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** 电子后视镜参数存取（3D 视角模型：偏航 / 俯仰 / 翻滚，镜面左右、上下各自翻转）。 */
final class MirrorPrefs {

    /** 相机分组索引。0 左 / 1 右 / 2 前 / 3 后。 */
    static final int GROUP_LEFT = 0, GROUP_RIGHT = 1, GROUP_FRONT = 2, GROUP_REAR = 3;
    /** 出厂俯仰默认值（等效旧「高度 52」）。 */
    static final float DEFAULT_PITCH = 41f;
    /** 前/后镜窗口宽高比（侧镜固定 1.55）。 */
    static final float WIDE_ASPECT = 7f / 3f;
    /** 旧宽高比 1.55 换到 WIDE_ASPECT 时窗口尺寸的放大倍率。 */
    static final float WIDE_W_FACTOR = 1.5053763f;
    /** 镜头 tile 索引。 */
    static final int TILE_REAR = 0, TILE_RIGHT = 2, TILE_FRONT = 3, TILE_LEFT = 1;
    /**
     * Indexed by tile number, so TILE_NAMES[TILE_RIGHT] (2) is the right label and
     * TILE_NAMES[TILE_REAR] (0) the rear one; this order must stay in step with the TILE_* values.
     */
    static final String[] TILE_NAMES = { "后", "左", "右", "前" };
    /** tile 的槽位顺序。 */
    static final int TILE_ORDER[] = { TILE_REAR, TILE_LEFT, TILE_RIGHT, TILE_FRONT };
    /**
     * Yaw steps of 25° are more than twice the 6° window of matchPreset, so at most one preset in a
     * list can match.
     */
    static final Preset PRESETS_LEFT[] = { new Preset("左后", TILE_LEFT, -25f), new Preset("左正", TILE_LEFT, 0f), new Preset("左前", TILE_LEFT, 25f) };
    static final Preset PRESETS_RIGHT[] = { new Preset("右后", TILE_RIGHT, -25f), new Preset("右正", TILE_RIGHT, 0f), new Preset("右前", TILE_RIGHT, 25f) };
    static final Preset PRESETS_FRONT[] = { new Preset("前视", TILE_FRONT, 0f) };      // tile=3，仅正前
    /**
     * The rear list uses the same -25/0/+25 yaw steps as the side lists, so the one-match property
     * of matchPreset holds here too.
     */
    static final Preset PRESETS_REAR[] = { new Preset("后左", TILE_REAR, -25f), new Preset("正后", TILE_REAR, 0f), new Preset("后右", TILE_REAR, 25f) };

    /**
     * Global, side, front and rear keys all live in this single file, so a left and a right
     * instance read and write the same store.
     */
    private static final String FILE = "electronic_mirror";
    private final SharedPreferences sp;
    /**
     * Selects the key prefix in k() and setFlips; the cluster methods take their own left
     * parameter, which shadows this field.
     */
    final boolean left;

    MirrorPrefs(Context c, boolean left) {
        sp = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.left = left;
        // Only this constructor removes the legacy AVM key, so every instance built from a Context
        // checks for it once.
        dropLegacyBaseline();    // 清旧 AVM 基准键
    }

    /** 从已有 SharedPreferences 构造（不清旧基准键）。 */
    MirrorPrefs(SharedPreferences sp, boolean left) {
        this.sp = sp;
        this.left = left;
    }

    /**
     * For a left instance, k("tile") gives "electronic_mirror_left_tile"; this matches
     * prefixFor(0), so resetGeometry and dumpAll cover the same keys.
     */
    private String k(String key) { return "electronic_mirror_" + (left ? "left_" : "right_") + key; }

    // ---- 仪表镜 ----
    /** 仪表镜模式 0~2，越界按 0。 */
    int clusterMode() {
        int m = sp.getInt("electronic_mirror_cluster_mode", 0);
        // Stored values outside 0..2 read back as 0 as well, so callers only ever see 0, 1 or 2.
        return m >= 0 && m <= 2 ? m : 0;
    }
    /**
     * Normalises the same way as the getter; apply() writes to disk asynchronously.
     */
    void setClusterMode(int m) { sp.edit().putInt("electronic_mirror_cluster_mode", m < 0 || m > 2 ? 0 : m).apply(); }
    /**
     * Returns -1 when no display id has been stored.
     */
    int clusterDisplayId() { return sp.getInt("electronic_mirror_cluster_display_id", -1); }
    void setClusterDisplayId(int id) { sp.edit().putInt("electronic_mirror_cluster_display_id", id).apply(); }

    /** 仪表镜尺寸（10~60），无分侧值时回退到旧全局宽度键（默认 40）。 */
    int clusterSizePct(boolean left) {
        // Reads the per-side key first; if it is absent, the legacy global width key is clamped
        // and used as the default, and then the result is clamped again. With no keys at all the
        // result is 40, and a legacy value of 80 gives 60.
        return clampClusterSize(sp.getInt(clusterSizeKey(left),
            clampClusterSize(sp.getInt("electronic_mirror_cluster_width_pct", 40))));
    }
    void setClusterSizePct(boolean left, int v) { sp.edit().putInt(clusterSizeKey(left), clampClusterSize(v)).apply(); }

    private static int clampClusterSize(int v) { return Math.max(10, Math.min(60, v)); }

    /** 仪表镜水平位置（-20~120），默认按尺寸左右对称摆放。 */
    int clusterXPct(boolean left) {
        // The default position depends on the current size: with size 40, (100 - 20) / 3 = 26.67
        // rounds to 27, so the left default is 27 and the right default is 73.
        int offset = Math.round((100f - clusterSizePct(left) / 2f) / 3f);
        int def = !left ? 100 - offset : offset;
        // A stored value replaces the computed default and is then clamped to -20..120.
        return Math.max(-20, Math.min(120, sp.getInt(clusterXKey(left), def)));
    }
    void setClusterXPct(boolean left, int v) { sp.edit().putInt(clusterXKey(left), Math.max(-20, Math.min(120, v))).apply(); }

    /** 仪表镜垂直位置（0~70），无分侧值时回退到旧全局键（默认 16）。 */
    int clusterYPct(boolean left) {
        // Uses the same fallback chain as clusterSizePct: the per-side key, then the legacy global
        // y key (default 16), clamped before and after.
        return Math.max(0, Math.min(70, sp.getInt(clusterYKey(left),
            Math.max(0, Math.min(70, sp.getInt("electronic_mirror_cluster_y_pct", 16))))));
    }
    void setClusterYPct(boolean left, int v) { sp.edit().putInt(clusterYKey(left), Math.max(0, Math.min(70, v))).apply(); }

    void resetClusterGeometry() {
        // Only the per-side keys are removed, so the legacy global width and y keys stay, and the
        // getters fall back to them after a reset; commit() writes synchronously.
        sp.edit()
            .remove("electronic_mirror_cluster_left_width_pct")
            .remove("electronic_mirror_cluster_right_width_pct")
            .remove("electronic_mirror_cluster_left_x_pct")
            .remove("electronic_mirror_cluster_right_x_pct")
            .remove("electronic_mirror_cluster_left_y_pct")
            .remove("electronic_mirror_cluster_right_y_pct")
            .commit();
    }

    // ---- 总开关 / 联动（全局） ----
    /** 电子后视镜总开关（页面开关写的 vehicle_hailer_prefs/mirror_page_on）。默认关，同页面。 */
    static boolean enabled(Context c) { return c.getApplicationContext().getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE).getBoolean("mirror_page_on", false); }
    /** 是否启用侧镜。默认开。 */
    boolean enableSide() { return sp.getBoolean("electronic_mirror_enable_side", true); }
    /** 是否启用后镜。默认关。 */
    boolean enableRear() { return sp.getBoolean("electronic_mirror_enable_rear", false); }
    /** 后镜是否与刹车联动。默认关。 */
    boolean rearBrakeLinked() { return sp.getBoolean("electronic_mirror_rear_brake_linked", false); }
    /** 刹车联动阈值，范围 5~100，默认 35。 */
    int rearBrakeThreshold() { return Math.max(5, Math.min(100, sp.getInt("electronic_mirror_rear_brake_threshold", 35))); }
    /** 是否启用前镜。默认关。 */
    boolean enableFront() { return sp.getBoolean("electronic_mirror_enable_front", false); }
    /** 是否常显该侧镜。默认关。 */
    boolean alwaysShow(boolean left) { return sp.getBoolean("electronic_mirror_always_" + (left ? "left" : "right"), false); }

    void setAlwaysShow(boolean left, boolean on) {
        // commit() persists at once, so migrateLegacyAlwaysShow can rely on both sides being
        // written before it changes the legacy key.
        sp.edit().putBoolean("electronic_mirror_always_" + (left ? "left" : "right"), on).commit();
    }

    /** 兼容迁移：旧单键 always_show 为 true 时左右两侧都设为常显，并清掉旧键。 */
    void migrateLegacyAlwaysShow() {
        // Does nothing when the legacy key is absent or false.
        if (sp.getBoolean("electronic_mirror_always_show", false)) {
            setAlwaysShow(true, true);
            setAlwaysShow(false, true);
            // The legacy key is set to false rather than removed, which is enough to make the
            // check above skip on later calls.
            sp.edit().putBoolean("electronic_mirror_always_show", false).commit();
        }
    }

    /** 一次性迁移：已存的前/后镜窗口尺寸按 WIDE_W_FACTOR 放大（夹到 10~60）。 */
    void migrateWideAspect() {
        // The marker makes this run once; WIDE_W_FACTOR equals WIDE_ASPECT / 1.55 (2.333 / 1.55 ≈
        // 1.505).
        if (sp.getBoolean("electronic_mirror_wide_migrated_v1", false)) return;
        SharedPreferences.Editor e = sp.edit();
        // Only sizes that were actually stored are scaled, because unset keys already get the
        // wide-layout defaults in loadFront/loadRear. For example, a stored 30 becomes
        // round(45.16) = 45.
        if (sp.contains("electronic_mirror_front_size_pct")) {
            e.putInt("electronic_mirror_front_size_pct",
                Math.min(60, Math.max(10, Math.round(sp.getInt("electronic_mirror_front_size_pct", 30) * WIDE_W_FACTOR))));
        }
        // A stored 39 becomes round(58.71) = 59, and anything above about 39.9 hits the 60 cap.
        if (sp.contains("electronic_mirror_rear_size_pct")) {
            e.putInt("electronic_mirror_rear_size_pct",
                Math.min(60, Math.max(10, Math.round(sp.getInt("electronic_mirror_rear_size_pct", 39) * WIDE_W_FACTOR))));
        }
        // The scaled sizes and the marker go out in one commit, so a crash cannot leave the sizes
        // scaled without the marker and let them be scaled twice.
        e.putBoolean("electronic_mirror_wide_migrated_v1", true).commit();
    }

    /** 一次性迁移：把左右侧镜、前镜、后镜的上下翻转复位为关。 */
    void migrateVerticalFlipDefault() {
        // Both side keys and the front and rear keys are checked, since the marker is shared by
        // both sides, and only those currently true are rewritten. The marker is committed even
        // when none were.
        if (sp.getBoolean("electronic_mirror_vflip_user_v3", false)) return;
        SharedPreferences.Editor e = sp.edit();
        String[] keys = { "electronic_mirror_left_vertical_flip", "electronic_mirror_right_vertical_flip",
            "electronic_mirror_front_vertical_flip", "electronic_mirror_rear_vertical_flip" };
        for (String key : keys) {
            if (sp.getBoolean(key, false)) e.putBoolean(key, false);
        }
        e.putBoolean("electronic_mirror_vflip_user_v3", true).commit();
    }

    /** 是否允许拖动窗口。默认开。 */
    boolean dragEnabled() { return sp.getBoolean("electronic_mirror_drag_enabled", true); }
    /** 关闭延时（毫秒），默认 3000。 */
    int closeDelayMs() { return sp.getInt("electronic_mirror_close_delay_ms", 3000); }

    /** 出厂视图开关。默认关。 */
    boolean factoryView() { return sp.getBoolean("electronic_mirror_factory_view", false); }
    /** 是否全屏显示。默认关。 */
    boolean fullscreen() { return sp.getBoolean("electronic_mirror_fullscreen", false); }
    /** 上次激活的相机 0~3。 */
    int activeCam() { return Math.max(0, Math.min(3, sp.getInt("electronic_mirror_active_cam", 0))); }
    /**
     * The value is stored as given; activeCam clamps it to 0..3 only when it is read back.
     */
    void setActiveCam(int c) { sp.edit().putInt("electronic_mirror_active_cam", c).commit(); }

    /** 方向灯联动总开关。默认开。 */
    boolean turnSignalLinked() { return sp.getBoolean("electronic_mirror_turn_signal_linked", true); }
    /** 双闪时是否抑制联动。默认开。 */
    boolean hazardSuppressed() { return sp.getBoolean("electronic_mirror_hazard_suppressed", true); }
    /** 方向灯联动车速阈值 km/h，默认 0。 */
    int turnSignalMinSpeedKmh() { return sp.getInt("electronic_mirror_turn_signal_min_speed_kmh", 0); }
    /** 方向灯联动车速条件，默认 0。 */
    int turnSignalSpeedCondition() { return sp.getInt("electronic_mirror_turn_signal_speed_condition", 0); }

    /** 该侧镜是否参与联动。默认开。 */
    boolean sideLinked(boolean left) { return sp.getBoolean("electronic_mirror_" + (left ? "left" : "right") + "_linked", true); }
    void setSideLinked(boolean left, boolean on) {
        // commit() writes synchronously, like most setters here; the cluster setters and
        // save/saveWindow use apply() instead.
        sp.edit().putBoolean("electronic_mirror_" + (left ? "left" : "right") + "_linked", on).commit();
    }
    /** 盲区预警联动。默认开。 */
    boolean blindSpotLinked() { return sp.getBoolean("electronic_mirror_blind_spot_linked", true); }
    /** 开门联动。默认关。 */
    boolean doorOpenLinked() { return sp.getBoolean("electronic_mirror_door_open_linked", false); }
    /** 后方碰撞预警联动。默认关。 */
    boolean rearCollisionLinked() { return sp.getBoolean("electronic_mirror_rear_collision", false); }
    /** 预警时仅闪烁提示。默认关。 */
    boolean rearCollisionFlashOnly() { return sp.getBoolean("electronic_mirror_warning_flash_only", false); }
    /** 预警闪烁样式，默认 0。 */
    int warningFlashStyle() { return sp.getInt("electronic_mirror_warning_flash_style", 0); }

    /**
     * This key is also in LOCAL_ONLY_KEYS, so it is never exported or restored even if it
     * survives.
     */
    private static final String K_AVM_BASELINE = "electronic_mirror_avm_baseline";

    /** 清掉旧版 AVM 基准键（若存在）。 */
    void dropLegacyBaseline() {
        // The contains check avoids an empty commit on every construction when the key is already
        // gone.
        if (sp.contains(K_AVM_BASELINE)) {
            sp.edit().remove(K_AVM_BASELINE).commit();
        }
    }

    /** 同步落盘，返回 commit 结果。 */
    boolean flush() { return sp.edit().commit(); }

    /**
     * These raw setters take full key names with no k() prefix and commit each write separately.
     */
    void putBoolean(String key, boolean v) { sp.edit().putBoolean(key, v).commit(); }
    void putInt(String key, int v) { sp.edit().putInt(key, v).commit(); }
    void putFloat(String key, float v) { sp.edit().putFloat(key, v).commit(); }
    /** 读原始键值。*/
    boolean getBool(String key, boolean def) { return sp.getBoolean(key, def); }
    /**
     * These raw readers return the stored value unclamped; the type of the default must match the
     * stored type.
     */
    int getInt(String key, int def) { return sp.getInt(key, def); }
    float getFloat(String key, float def) { return sp.getFloat(key, def); }

    /** 画质百分比（20~100，默认 100）。 */
    int qualityPct() { return Math.max(20, Math.min(100, sp.getInt("electronic_mirror_quality_pct", 100))); }
    /**
     * Clamps to 20..100 like the getter, so a stored value is always in range unless it was
     * written through putInt or restoreAll.
     */
    void setQualityPct(int v) { sp.edit().putInt("electronic_mirror_quality_pct", Math.max(20, Math.min(100, v))).commit(); }

    /** 浮窗尺寸/位置百分比（默认 33/16/24）。*/
    int floatSizePct() { return Math.max(15, Math.min(60, sp.getInt("electronic_mirror_float_size_pct", 33))); }
    /**
     * The float size range is 15..60, which differs from the 20..100 range of the quality and
     * cluster-mirror sizes.
     */
    void setFloatSizePct(int v) { sp.edit().putInt("electronic_mirror_float_size_pct", Math.max(15, Math.min(60, v))).commit(); }
    int floatXPct() { return Math.max(0, Math.min(100, sp.getInt("electronic_mirror_float_x_pct", 16))); }
    void setFloatXPct(int v) { sp.edit().putInt("electronic_mirror_float_x_pct", Math.max(0, Math.min(100, v))).commit(); }
    int floatYPct() { return Math.max(0, Math.min(100, sp.getInt("electronic_mirror_float_y_pct", 24))); }
    void setFloatYPct(int v) { sp.edit().putInt("electronic_mirror_float_y_pct", Math.max(0, Math.min(100, v))).commit(); }

    /** 仪表镜视图尺寸/位置百分比（默认 60/50/50）。 */
    int clusterMirrorSizePct() { return Math.max(20, Math.min(100, sp.getInt("cluster_mirror_size_pct", 60))); }
    /**
     * The cluster_mirror_* keys do not start with "electronic_mirror_", so dumpAll skips them and
     * restoreAll neither clears nor writes them.
     */
    void setClusterMirrorSizePct(int v) { sp.edit().putInt("cluster_mirror_size_pct", Math.max(20, Math.min(100, v))).commit(); }
    int clusterMirrorXPct() { return Math.max(0, Math.min(100, sp.getInt("cluster_mirror_x_pct", 50))); }
    void setClusterMirrorXPct(int v) { sp.edit().putInt("cluster_mirror_x_pct", Math.max(0, Math.min(100, v))).commit(); }
    int clusterMirrorYPct() { return Math.max(0, Math.min(100, sp.getInt("cluster_mirror_y_pct", 50))); }
    void setClusterMirrorYPct(int v) { sp.edit().putInt("cluster_mirror_y_pct", Math.max(0, Math.min(100, v))).commit(); }

    // 按相机（side：GROUP_*）的画质 / 浮窗 / 仪表镜位置存取。
    // 无独立值 → 回退到旧全局键。
    int qualityPctFor(int side) { return Math.max(20, Math.min(100, sp.getInt("electronic_mirror_quality_pct_" + sideTag(side), sp.getInt("electronic_mirror_quality_pct", 100)))); }
    void setQualityPctFor(int side, int v) { sp.edit().putInt("electronic_mirror_quality_pct_" + sideTag(side), Math.max(20, Math.min(100, v))).commit(); }
    /**
     * Each *For getter tries the per-group key (for example
     * "electronic_mirror_float_size_pct_right"), then the shared global key, and clamps only after
     * the fallback. With neither key present it returns 33.
     */
    int floatSizePctFor(int side) { return Math.max(15, Math.min(60, sp.getInt("electronic_mirror_float_size_pct_" + sideTag(side), sp.getInt("electronic_mirror_float_size_pct", 33)))); }
    void setFloatSizePctFor(int side, int v) { sp.edit().putInt("electronic_mirror_float_size_pct_" + sideTag(side), Math.max(15, Math.min(60, v))).commit(); }
    int floatXPctFor(int side) { return Math.max(0, Math.min(100, sp.getInt("electronic_mirror_float_x_pct_" + sideTag(side), sp.getInt("electronic_mirror_float_x_pct", 16)))); }
    void setFloatXPctFor(int side, int v) { sp.edit().putInt("electronic_mirror_float_x_pct_" + sideTag(side), Math.max(0, Math.min(100, v))).commit(); }
    int floatYPctFor(int side) { return Math.max(0, Math.min(100, sp.getInt("electronic_mirror_float_y_pct_" + sideTag(side), sp.getInt("electronic_mirror_float_y_pct", 24)))); }
    void setFloatYPctFor(int side, int v) { sp.edit().putInt("electronic_mirror_float_y_pct_" + sideTag(side), Math.max(0, Math.min(100, v))).commit(); }
    /**
     * The per-group cluster-mirror keys also lack the "electronic_mirror_" prefix and are left out
     * of export and restore.
     */
    int clusterMirrorSizePctFor(int side) { return Math.max(20, Math.min(100, sp.getInt("cluster_mirror_size_pct_" + sideTag(side), sp.getInt("cluster_mirror_size_pct", 60)))); }
    void setClusterMirrorSizePctFor(int side, int v) { sp.edit().putInt("cluster_mirror_size_pct_" + sideTag(side), Math.max(20, Math.min(100, v))).commit(); }
    int clusterMirrorXPctFor(int side) { return Math.max(0, Math.min(100, sp.getInt("cluster_mirror_x_pct_" + sideTag(side), sp.getInt("cluster_mirror_x_pct", 50)))); }
    void setClusterMirrorXPctFor(int side, int v) { sp.edit().putInt("cluster_mirror_x_pct_" + sideTag(side), Math.max(0, Math.min(100, v))).commit(); }
    int clusterMirrorYPctFor(int side) { return Math.max(0, Math.min(100, sp.getInt("cluster_mirror_y_pct_" + sideTag(side), sp.getInt("cluster_mirror_y_pct", 50)))); }
    void setClusterMirrorYPctFor(int side, int v) { sp.edit().putInt("cluster_mirror_y_pct_" + sideTag(side), Math.max(0, Math.min(100, v))).commit(); }

    /** 每镜几何键后缀（resetGeometry 只删这些）。 */
    private static final Set<String> GEOMETRY_SUFFIXES = new HashSet<>(Arrays.asList(
        "tile", "horizontal", "pitch", "elevation", "content_rotation", "rotation",
        "view_scale", "lens_scale", "fov_left", "fov_right", "flip", "vertical_flip",
        "size_pct", "width_pct", "x_pct", "y_pct", "visible", "height",
        "crop_x", "crop_y", "crop_scale"));

    /** GROUP_* → 键组（0 左 / 1 右 / 2 前 / 3 后），其它值归左。*/
    static int keyGroup(int side) {
        // Any value other than FRONT, REAR or RIGHT falls to group 0, so an out-of-range side such
        // as 7 is treated as left.
        return side == GROUP_FRONT ? 2 : side == GROUP_REAR ? 3 : side == GROUP_RIGHT ? 1 : 0;
    }

    /**
     * For groups 0 and 1 these prefixes are identical to the ones k() builds, so resetGeometry
     * reaches the keys that load() and save() use.
     */
    private static String prefixFor(int keyGroup) {
        return keyGroup == 1 ? "electronic_mirror_right_"
            : keyGroup == 2 ? "electronic_mirror_front_"
            : keyGroup == 3 ? "electronic_mirror_rear_"
            : "electronic_mirror_left_";
    }

    /** 重置某镜的几何相关键。返回删除键数。 */
    int resetGeometry(int side) {
        // For example, GROUP_FRONT gives "electronic_mirror_front_", and any unknown side resets
        // the left mirror.
        String prefix = prefixFor(keyGroup(side));
        SharedPreferences.Editor e = sp.edit();
        int n = 0;
        // A key is removed only when the text after the prefix is exactly one of the suffixes.
        // "electronic_mirror_front_size_pct" goes, while "electronic_mirror_left_linked" stays
        // because "linked" is not listed; global keys such as crop_enabled are untouched.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(prefix) && GEOMETRY_SUFFIXES.contains(key.substring(prefix.length()))) {
                e.remove(key);
                n++;
            }
        }
        // The commit runs even when nothing matched, in which case 0 is returned.
        e.commit();
        return n;
    }

    /** 不导出、不恢复的本机键：迁移标记与旧 AVM 基准键。 */
    private static final Set<String> LOCAL_ONLY_KEYS = new HashSet<>(Arrays.asList(
        "electronic_mirror_wide_migrated_v1", "electronic_mirror_vflip_default_v2",
        "electronic_mirror_vflip_user_v3", "electronic_mirror_hflip_default_v3",
        K_AVM_BASELINE));

    /** 导出所有电子后视镜键值（编码带类型前缀："b:true"/"i:42"/"f:7.0"/"l:5"/"s:text"）。*/
    java.util.Map<String, String> dumpAll() {
        flush();    // 先同步落盘，保证导出的是最新值
        // A LinkedHashMap keeps the order in which getAll() yielded the entries.
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            String key = e.getKey();
            // Only mirror keys are exported; migration markers and the legacy baseline stay local,
            // so an import cannot re-run or skip migrations on another device.
            if (!key.startsWith("electronic_mirror_") || LOCAL_ONLY_KEYS.contains(key)) continue;
            // A value of a type encode does not handle, such as a string set, yields null and is
            // dropped from the export.
            String enc = encode(e.getValue());
            if (enc != null) m.put(key, enc);
        }
        return m;
    }

    /** 从导出包恢复：先清本机电子后视镜键再按类型写入。
     *  未列出键 = 默认。返回写入个数。*/
    int restoreAll(java.util.Map<String, ?> m) {
        // The removals and the writes below are queued on one editor and committed once, so
        // in-memory readers never see the cleared state on its own.
        SharedPreferences.Editor e = sp.edit();
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith("electronic_mirror_") && !LOCAL_ONLY_KEYS.contains(key)) e.remove(key);
        }
        int n = 0;
        // An entry that fails to decode is not counted and its key stays removed, so it reads back
        // as its default.
        for (java.util.Map.Entry<String, ?> en : m.entrySet()) {
            String key = en.getKey();
            // The same filter as dumpAll, so an imported map cannot overwrite the markers or reach
            // keys outside the mirror namespace.
            if (!key.startsWith("electronic_mirror_") || LOCAL_ONLY_KEYS.contains(key)) continue;
            if (putDecoded(e, key, en.getValue())) n++;
        }
        e.commit();
        // n counts successful writes only; removals are not included.
        return n;
    }

    /**
     * The tag letter is followed by Java's own toString, for example Integer 42 → "i:42" and Float
     * 7f → "f:7.0".
     */
    private static String encode(Object v) {
        if (v instanceof Boolean) return "b:" + v;
        if (v instanceof Integer) return "i:" + v;
        if (v instanceof Float) return "f:" + v;
        if (v instanceof Long) return "l:" + v;
        // Strings may themselves contain ':'; putDecoded only strips the first two characters, so
        // "s:a:b" decodes back to "a:b".
        if (v instanceof String) return "s:" + v;
        return null;
    }

    private static boolean putDecoded(SharedPreferences.Editor e, String key, Object v) {
        if (v instanceof String) {
            String s = (String) v;
            // Requires a tag character and a colon, so "i:42" gives tag 'i' and body "42", while
            // "42" or "i" is rejected.
            if (s.length() < 2 || s.charAt(1) != ':') return false;
            String body = s.substring(2);
            try {
                switch (s.charAt(0)) {
                    // Any body other than exactly "true" stores false, so "b:TRUE" becomes false.
                    case 'b': e.putBoolean(key, "true".equals(body)); return true;
                    case 'f': e.putFloat(key, Float.parseFloat(body)); return true;
                    case 'i': e.putInt(key, Integer.parseInt(body)); return true;
                    case 'l': e.putLong(key, Long.parseLong(body)); return true;
                    case 's': e.putString(key, body); return true;
                }
            } catch (NumberFormatException ex) { /* 残缺值跳过该键 */ }
            return false;
        }
        // A non-String number is written as a float whatever its boxed type, for example Integer
        // 42 → 42.0f.
        if (v instanceof Number) {   // 兜底：裸数字按 float 写入
            e.putFloat(key, ((Number) v).floatValue());
            return true;
        }
        // A boxed Boolean is stored as is; any other type, including null, is rejected.
        if (v instanceof Boolean) { e.putBoolean(key, (Boolean) v); return true; }
        return false;
    }

    /** tile 在 TILE_ORDER 中的位置，找不到返回 1。*/
    static int tileSlot(int tile) {
        // With TILE_ORDER {0,1,2,3}, each tile's slot equals its own number, for example
        // TILE_FRONT (3) → slot 3.
        for (int i = 0; i < TILE_ORDER.length; i++) if (TILE_ORDER[i] == tile) return i;
        // An unknown tile maps to slot 1, the same slot as TILE_LEFT.
        return 1;
    }

    /** 窗口宽高比：侧镜固定 1.55；前/后镜按 widthPct / sizePct 缩放 WIDE_ASPECT。 */
    static float aspectForCfg(int group, Cfg c) {
        // Side groups, and any group value other than FRONT or REAR, always get 1.55 whatever the
        // Cfg holds.
        if (group != GROUP_FRONT && group != GROUP_REAR) return 1.55f;
        // For example, widthPct 45 and sizePct 30 give 45 × 2.333 / 30 = 3.5. Equal width and
        // size, a null Cfg or a non-positive value give plain WIDE_ASPECT, which also keeps the
        // division away from zero.
        return c != null && c.sizePct > 0 && c.widthPct > 0 ? c.widthPct * WIDE_ASPECT / c.sizePct : WIDE_ASPECT;
    }

    /** 镜面总变换 = Rx(−tilt)·Ry(yaw)·Rx(tilt−pitch−elev)·Rz(roll)，转置后返回。*/
    static float[] rotation(float pitchDeg, float yawDeg, float elevationDeg, float rollDeg, float tileTiltDeg) {
        // With yaw 0, Ry is the identity and the two tilt terms cancel, leaving
        // transpose(Rx(-(pitch+elev))·Rz(roll)); tileTiltDeg changes the result only when yaw is
        // non-zero.
        float[] untilt = rotationX(-tileTiltDeg);
        float[] pose = mul(rotationY(yawDeg),
            mul(rotationX(tileTiltDeg - pitchDeg - elevationDeg), rotationZ(rollDeg)));
        // The transpose of this orthonormal product is its inverse.
        return transpose(mul(untilt, pose));
    }

    private static float[] rotationX(float deg) {
        double r = Math.toRadians(deg);
        // Angles are in degrees; each matrix is 9 floats in row-major order, the layout mul and
        // transpose expect.
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        // rotationY and rotationZ place their sine terms in the same row-major pattern, so all
        // three rotate in the same handedness.
        return new float[] { 1, 0, 0, 0, cs, sn, 0, -sn, cs };
    }

    private static float[] rotationY(float deg) {
        double r = Math.toRadians(deg);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        return new float[] { cs, 0, -sn, 0, 1, 0, sn, 0, cs };
    }

    private static float[] rotationZ(float deg) {
        double r = Math.toRadians(deg);
        float cs = (float) Math.cos(r), sn = (float) Math.sin(r);
        return new float[] { cs, sn, 0, -sn, cs, 0, 0, 0, 1 };
    }

    private static float[] transpose(float[] m) {
        // Swaps rows and columns of the 3×3 row-major matrix; for a rotation this gives its
        // inverse.
        return new float[] { m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8] };
    }

    private static float[] mul(float[] a, float[] b) {
        float[] m = new float[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Element (i,j) is row i of a dotted with column j of b; the order of the
                // arguments matters, since mul(a,b) generally differs from mul(b,a).
                m[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return m;
    }

    /** cfg 是否贴近预设。返回匹配的预设索引，无则 -1 */
    static int matchPreset(Preset[] presets, Cfg c) {
        // A null Cfg never matches.
        if (c == null) return -1;
        for (int i = 0; i < presets.length; i++) {
            // Needs the same tile and a yaw difference under 6°: yaw 21 matches the +25 preset
            // (difference 4), yaw 19 does not (difference 6 is not < 6). The first match is
            // returned.
            if (presets[i].tile == c.tileIndex && Math.abs(presets[i].yawDeg - c.yawDeg) < 6f) return i;
        }
        return -1;
    }

    static final class Preset {
        final String name; final int tile; final float yawDeg;
        /**
         * Preset fields are final, so the shared PRESETS_* arrays hold values that cannot change.
         */
        Preset(String name, int tile, float yawDeg) { this.name = name; this.tile = tile; this.yawDeg = yawDeg; }
    }

    /**
     * Mutable holder filled by load/loadFront/loadRear. The save methods each write only part of
     * it: pose fields, window fields or flips.
     */
    static final class Cfg {
        int tileIndex;       // 0 后 / 1 左 / 2 右 / 3 前
        float yawDeg;        // 偏航：绕 Y 轴
        float pitchDeg;      // 俯仰：绕 X 轴
        float elevationDeg;  // 附加俯仰，与 pitch 叠加
        float rollDeg;       // 翻滚：绕 Z 轴，仅内容旋转
        float viewScale;     // 视界缩放
        float lensScale;     // 镜头焦距缩放
        float leftFovDeg;    // 左侧水平 FOV，侧镜默认 50
        float rightFovDeg;   // 右侧水平 FOV，侧镜默认 28
        boolean flip;        // 水平镜像，侧镜默认 true
        boolean verticalFlip; // 上下翻转，默认 false
        boolean cropEnabled; // 是否启用裁剪（全局键）
        float cropX;         // 裁剪水平偏移
        float cropY;         // 裁剪垂直偏移
        float cropScale;     // 裁剪比例，默认 100
        int sizePct;         // 窗口尺寸（%）
        int widthPct;        // 窗口宽度（%），与 sizePct 之比决定前/后镜宽高比（见 aspectForCfg）
        int xPct;            // 窗口水平位置（%）
        int yPct;            // 窗口垂直位置（%）
        boolean enabled;

        /**
         * Copies every field by hand, so a field added to Cfg must also be added here or copies
         * will silently reset it.
         */
        Cfg copy() {
            Cfg x = new Cfg();
            x.tileIndex = tileIndex; x.yawDeg = yawDeg; x.pitchDeg = pitchDeg;
            x.elevationDeg = elevationDeg; x.rollDeg = rollDeg;
            x.viewScale = viewScale; x.lensScale = lensScale;
            x.leftFovDeg = leftFovDeg; x.rightFovDeg = rightFovDeg;
            x.flip = flip; x.verticalFlip = verticalFlip;
            x.cropEnabled = cropEnabled; x.cropX = cropX; x.cropY = cropY; x.cropScale = cropScale;
            x.sizePct = sizePct; x.widthPct = widthPct; x.xPct = xPct; x.yPct = yPct;
            x.enabled = enabled;
            return x;
        }

        /** tan(FOV)，FOV 限制在 10°~80°。*/
    float leftFovTan() { return (float) Math.tan(Math.toRadians(clamp(leftFovDeg, 10f, 80f))); }
    /**
     * The FOV is clamped before the tangent, so 45° gives 1.0, 5° is raised to 10° (≈0.176), and
     * 90° is lowered to 80°, which keeps tan finite.
     */
    float rightFovTan() { return (float) Math.tan(Math.toRadians(clamp(rightFovDeg, 10f, 80f))); }

        /** 当前镜面总变换（前镜基准倾角 30°，其它 40°）。*/
        float[] rotationMatrix() {
            // The front tile uses a 30° base tilt and every other tile 40°; as rotation() shows,
            // this matters only when yaw is non-zero.
            return rotation(pitchDeg, yawDeg, elevationDeg, rollDeg,
                tileIndex == TILE_FRONT ? 30f : 40f);
        }
    }

    /** 出厂俯仰：前镜 26°，其它 DEFAULT_PITCH。*/
    static float defaultPitchFor(int tile) {
        // 26° matches the default pitch loadFront uses, so applying a front preset or tile
        // restores the same pitch as a fresh load.
        return tile == TILE_FRONT ? 26f : DEFAULT_PITCH;
    }

    /** 按分组取预设。*/
    static Preset[] presetsFor(int group) {
        // Any group other than FRONT, REAR or RIGHT gets the left presets.
        if (group == GROUP_FRONT) return PRESETS_FRONT;
        if (group == GROUP_REAR) return PRESETS_REAR;
        if (group == GROUP_RIGHT) return PRESETS_RIGHT;
        return PRESETS_LEFT;
    }

    /** 按 tile 号取预设。*/
    static Preset[] presetsForTile(int tileIndex) {
        // TILE_LEFT and any unknown tile number both fall through to the left presets.
        if (tileIndex == TILE_REAR) return PRESETS_REAR;
        if (tileIndex == TILE_RIGHT) return PRESETS_RIGHT;
        if (tileIndex == TILE_FRONT) return PRESETS_FRONT;
        return PRESETS_LEFT;
    }

    public static float clamp(float v, float lo, float hi) {
        // NaN is returned unchanged because both comparisons are false.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    static int validTile(int v, int def) {
        // Accepts 0..3 (TILE_REAR to TILE_FRONT); any other value, for example 5, returns def.
        return v >= TILE_REAR && v <= TILE_FRONT ? v : def;
    }

    // ---- front 镜独立存储 ----
    Cfg loadFront() {
        Cfg c = new Cfg();
        // A corrupt stored tile falls back to TILE_FRONT.
        c.tileIndex = validTile(sp.getInt("electronic_mirror_front_tile", TILE_FRONT), TILE_FRONT);
        c.yawDeg = sp.getFloat("electronic_mirror_front_horizontal", 0f);
        c.pitchDeg = sp.getFloat("electronic_mirror_front_pitch", 26f);
        c.elevationDeg = sp.getFloat("electronic_mirror_front_elevation", 0f);
        c.rollDeg = sp.getFloat("electronic_mirror_front_rotation", 0f);
        c.viewScale = sp.getFloat("electronic_mirror_front_view_scale", 1f);
        c.lensScale = sp.getFloat("electronic_mirror_front_lens_scale", 1f);
        // The FOVs and crop settings are fixed for the front mirror and are not read from storage.
        c.leftFovDeg = 45f;
        c.rightFovDeg = 45f;
        c.flip = sp.getBoolean("electronic_mirror_front_flip", false);
        c.verticalFlip = sp.getBoolean("electronic_mirror_front_vertical_flip", false);
        c.cropEnabled = false;
        c.cropScale = 100f;
        c.sizePct = sp.getInt("electronic_mirror_front_size_pct", 30);
        // When no width is stored it equals sizePct, so aspectForCfg yields plain WIDE_ASPECT.
        c.widthPct = sp.getInt("electronic_mirror_front_width_pct", c.sizePct);
        c.xPct = sp.getInt("electronic_mirror_front_x_pct", 50);
        c.yPct = sp.getInt("electronic_mirror_front_y_pct", 76);
        c.enabled = sp.getBoolean("electronic_mirror_front_visible", true);
        return c;
    }

    /**
     * Writes pose and tile only; window fields need saveFrontWindow and flips need setFrontFlips.
     */
    void saveFront(Cfg c) {
        sp.edit()
            .putFloat("electronic_mirror_front_horizontal", c.yawDeg)
            .putFloat("electronic_mirror_front_pitch", c.pitchDeg)
            .putFloat("electronic_mirror_front_elevation", c.elevationDeg)
            .putFloat("electronic_mirror_front_rotation", c.rollDeg)
            .putFloat("electronic_mirror_front_view_scale", c.viewScale)
            .putFloat("electronic_mirror_front_lens_scale", c.lensScale)
            .putInt("electronic_mirror_front_tile", validTile(c.tileIndex, TILE_FRONT))
            .commit();
    }

    /**
     * A non-positive widthPct is replaced by sizePct so the stored aspect never divides by zero in
     * aspectForCfg.
     */
    void saveFrontWindow(Cfg c) {
        sp.edit()
            .putInt("electronic_mirror_front_size_pct", c.sizePct)
            .putInt("electronic_mirror_front_width_pct", c.widthPct > 0 ? c.widthPct : c.sizePct)
            .putInt("electronic_mirror_front_x_pct", c.xPct)
            .putInt("electronic_mirror_front_y_pct", c.yPct)
            .putBoolean("electronic_mirror_front_visible", c.enabled)
            .commit();
    }

    void setFrontVisibleKey(boolean v) {
        sp.edit().putBoolean("electronic_mirror_front_visible", v).commit();
    }

    // ---- rear 镜独立存储 ----
    Cfg loadRear() {
        // The rear mirror defaults differ from the front: pitch DEFAULT_PITCH, horizontal flip on,
        // size 39 and y 28.
        Cfg c = new Cfg();
        c.tileIndex = validTile(sp.getInt("electronic_mirror_rear_tile", TILE_REAR), TILE_REAR);
        c.yawDeg = sp.getFloat("electronic_mirror_rear_horizontal", 0f);
        c.pitchDeg = sp.getFloat("electronic_mirror_rear_pitch", DEFAULT_PITCH);
        c.elevationDeg = sp.getFloat("electronic_mirror_rear_elevation", 0f);
        c.rollDeg = sp.getFloat("electronic_mirror_rear_rotation", 0f);
        c.viewScale = sp.getFloat("electronic_mirror_rear_view_scale", 1f);
        c.lensScale = sp.getFloat("electronic_mirror_rear_lens_scale", 1f);
        c.leftFovDeg = 50f;
        c.rightFovDeg = 50f;
        c.flip = sp.getBoolean("electronic_mirror_rear_flip", true);
        c.verticalFlip = sp.getBoolean("electronic_mirror_rear_vertical_flip", false);
        c.cropEnabled = false;
        c.cropScale = 100f;
        c.sizePct = sp.getInt("electronic_mirror_rear_size_pct", 39);
        c.widthPct = sp.getInt("electronic_mirror_rear_width_pct", c.sizePct);
        c.xPct = sp.getInt("electronic_mirror_rear_x_pct", 50);
        c.yPct = sp.getInt("electronic_mirror_rear_y_pct", 28);
        c.enabled = sp.getBoolean("electronic_mirror_rear_visible", true);
        return c;
    }

    /**
     * Like saveFront, this writes pose and tile only, with the tile validated against TILE_REAR.
     */
    void saveRear(Cfg c) {
        sp.edit()
            .putFloat("electronic_mirror_rear_horizontal", c.yawDeg)
            .putFloat("electronic_mirror_rear_pitch", c.pitchDeg)
            .putFloat("electronic_mirror_rear_elevation", c.elevationDeg)
            .putFloat("electronic_mirror_rear_rotation", c.rollDeg)
            .putFloat("electronic_mirror_rear_view_scale", c.viewScale)
            .putFloat("electronic_mirror_rear_lens_scale", c.lensScale)
            .putInt("electronic_mirror_rear_tile", validTile(c.tileIndex, TILE_REAR))
            .commit();
    }

    /**
     * Same width fallback as saveFrontWindow.
     */
    void saveRearWindow(Cfg c) {
        sp.edit()
            .putInt("electronic_mirror_rear_size_pct", c.sizePct)
            .putInt("electronic_mirror_rear_width_pct", c.widthPct > 0 ? c.widthPct : c.sizePct)
            .putInt("electronic_mirror_rear_x_pct", c.xPct)
            .putInt("electronic_mirror_rear_y_pct", c.yPct)
            .putBoolean("electronic_mirror_rear_visible", c.enabled)
            .commit();
    }

    void setRearVisibleKey(boolean v) {
        sp.edit().putBoolean("electronic_mirror_rear_visible", v).commit();
    }

    /**
     * These keys equal k("flip") and k("vertical_flip"), so load() reads back what is written
     * here.
     */
    void setFlips(boolean flip, boolean verticalFlip) {
        sp.edit()
            .putBoolean("electronic_mirror_" + (left ? "left_" : "right_") + "flip", flip)
            .putBoolean("electronic_mirror_" + (left ? "left_" : "right_") + "vertical_flip", verticalFlip)
            .commit();
    }
    /**
     * Only missing keys are written, so values the user already stored are kept; when both exist
     * the commit is empty.
     */
    void initFlipsIfMissing(boolean flip, boolean verticalFlip) {
        SharedPreferences.Editor e = sp.edit();
        if (!sp.contains("electronic_mirror_" + (left ? "left_" : "right_") + "flip")) e.putBoolean("electronic_mirror_" + (left ? "left_" : "right_") + "flip", flip);
        if (!sp.contains("electronic_mirror_" + (left ? "left_" : "right_") + "vertical_flip")) e.putBoolean("electronic_mirror_" + (left ? "left_" : "right_") + "vertical_flip", verticalFlip);
        e.commit();
    }
    /** 一次性迁移：左右侧镜与后镜水平镜像设为开、前镜设为关（以 hflip_default_v3 标记只做一次）。*/
    static void migrateHorizontalFlipDefaults(MirrorPrefs l, MirrorPrefs r) {
        // All writes go to l's file. r only supplies its own side's key name through k(). This
        // overwrites any stored horizontal flips once, and the marker then stops any further run.
        if (l == null || r == null) return;
        SharedPreferences sp = l.sp;
        if (sp.getBoolean("electronic_mirror_hflip_default_v3", false)) return;
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(l.k("flip"), true);
        e.putBoolean(r.k("flip"), true);
        e.putBoolean("electronic_mirror_rear_flip", true);
        e.putBoolean("electronic_mirror_front_flip", false);
        e.putBoolean("electronic_mirror_hflip_default_v3", true);
        e.commit();
    }
    /**
     * Same rule as initFlipsIfMissing, for the fixed front keys.
     */
    void initFrontFlipsIfMissing(boolean flip, boolean verticalFlip) {
        SharedPreferences.Editor e = sp.edit();
        if (!sp.contains("electronic_mirror_front_flip")) e.putBoolean("electronic_mirror_front_flip", flip);
        if (!sp.contains("electronic_mirror_front_vertical_flip")) e.putBoolean("electronic_mirror_front_vertical_flip", verticalFlip);
        e.commit();
    }
    /**
     * Same rule again, for the fixed rear keys.
     */
    void initRearFlipsIfMissing(boolean flip, boolean verticalFlip) {
        SharedPreferences.Editor e = sp.edit();
        if (!sp.contains("electronic_mirror_rear_flip")) e.putBoolean("electronic_mirror_rear_flip", flip);
        if (!sp.contains("electronic_mirror_rear_vertical_flip")) e.putBoolean("electronic_mirror_rear_vertical_flip", verticalFlip);
        e.commit();
    }
    void setFrontFlips(boolean flip, boolean verticalFlip) {
        sp.edit()
            .putBoolean("electronic_mirror_front_flip", flip)
            .putBoolean("electronic_mirror_front_vertical_flip", verticalFlip)
            .commit();
    }
    void setRearFlips(boolean flip, boolean verticalFlip) {
        sp.edit()
            .putBoolean("electronic_mirror_rear_flip", flip)
            .putBoolean("electronic_mirror_rear_vertical_flip", verticalFlip)
            .commit();
    }

    /** 读本侧镜配置。*/
    Cfg load() {
        Cfg c = new Cfg();
    // The stored tile is used without validTile; the default is this side's own tile.
    c.tileIndex = sp.getInt(k("tile"), left ? TILE_LEFT : TILE_RIGHT);
    // Yaw is clamped to ±80 only on read; save() stores whatever is in the Cfg.
    c.yawDeg = clamp(sp.getFloat(k("horizontal"), 0f), -80f, 80f);
    // When no pitch key exists, the value is converted from the legacy height key.
    c.pitchDeg = sp.getFloat(k("pitch"), legacyPitch());
    c.elevationDeg = sp.getFloat(k("elevation"), 0f);
    c.rollDeg = sp.getFloat(k("content_rotation"), 0f);
    c.viewScale = sp.getFloat(k("view_scale"), 1f);
    c.lensScale = sp.getFloat(k("lens_scale"), 1f);
    c.leftFovDeg = sp.getFloat(k("fov_left"), 50f);
    c.rightFovDeg = sp.getFloat(k("fov_right"), 28f);
    c.flip = sp.getBoolean(k("flip"), true);
    c.verticalFlip = sp.getBoolean(k("vertical_flip"), false);
    // Crop enable is one global key shared by both sides, and save() writes it, so saving either
    // side sets it for both.
    c.cropEnabled = sp.getBoolean("electronic_mirror_crop_enabled", false);
    c.cropX = sp.getFloat(k("crop_x"), 0f);
    c.cropY = sp.getFloat(k("crop_y"), 0f);
    c.cropScale = sp.getFloat(k("crop_scale"), 100f);
    c.sizePct = sp.getInt(k("size_pct"), 26);
    // Side mirrors store no width; aspectForCfg ignores it for side groups anyway.
    c.widthPct = c.sizePct;
    c.xPct = sp.getInt(k("x_pct"), left ? 15 : 85);
    c.yPct = sp.getInt(k("y_pct"), 58);
    c.enabled = sp.getBoolean(k("visible"), true);
        return c;
    }

    /** 旧 height 值换算为 pitch：height 52 → DEFAULT_PITCH，夹到 0~75。 */
    private float legacyPitch() {
        // Each unit of height below 52 adds one degree: height 40 → 12 + 41 = 53, height 52 → 41,
        // and height 0 → 93, clamped to 75.
        return clamp((52f - sp.getFloat(k("height"), 52f)) * 1.0f + DEFAULT_PITCH, 0f, 75f);
    }

    /**
     * apply() is asynchronous. Flips and window fields are not written here; they go through
     * setFlips and saveWindow.
     */
    void save(Cfg c) {
        sp.edit()
            .putInt(k("tile"), c.tileIndex)
            .putFloat(k("horizontal"), c.yawDeg)
            .putFloat(k("pitch"), c.pitchDeg)
            .putFloat(k("elevation"), c.elevationDeg)
            .putFloat(k("view_scale"), c.viewScale)
            .putFloat(k("lens_scale"), c.lensScale)
            .putFloat(k("fov_left"), c.leftFovDeg)
            .putFloat(k("fov_right"), c.rightFovDeg)
            .putFloat(k("content_rotation"), c.rollDeg)
            .putBoolean("electronic_mirror_crop_enabled", c.cropEnabled)
            .putFloat(k("crop_x"), c.cropX)
            .putFloat(k("crop_y"), c.cropY)
            .putFloat(k("crop_scale"), c.cropScale)
            .apply();
    }

    /**
     * Writes window geometry and visibility only, asynchronously like save().
     */
    void saveWindow(Cfg c) {
        sp.edit()
            .putInt(k("size_pct"), c.sizePct)
            .putInt(k("x_pct"), c.xPct)
            .putInt(k("y_pct"), c.yPct)
            .putBoolean(k("visible"), c.enabled)
            .apply();
    }

    void setVisibleKey(boolean v) { sp.edit().putBoolean(k("visible"), v).commit(); }

    /** 应用预设到内存 c（不写 SP）：改 tile+yaw，其它姿态参数回出厂。*/
    void applyPresetInMemory(Cfg c, Preset preset) {
        // A thin instance wrapper around the static applyPresetTo.
        applyPresetTo(c, preset);
    }

    /** 不依赖 SP 的预设应用。*/
    static void applyPresetTo(Cfg c, Preset preset) {
        // Only tile, yaw and the pose angles and scales are reset; FOV, flips, crop and window
        // fields stay as they were.
        c.tileIndex = preset.tile;
        c.yawDeg = preset.yawDeg;
        c.pitchDeg = defaultPitchFor(preset.tile);
        c.elevationDeg = 0f;
        c.rollDeg = 0f;
        c.viewScale = 1f;
        c.lensScale = 1f;
    }

    /**
     * save() does not write flips, so a preset never changes the stored mirroring.
     */
    void applyPreset(Cfg c, Preset preset) {
        applyPresetInMemory(c, preset);
        save(c);
    }

    void applyTileInMemory(Cfg c, int tile) {
        applyTileTo(c, tile);
    }

    /**
     * Unlike applyPresetTo, this leaves roll and both scales unchanged and resets only tile, yaw,
     * pitch and elevation.
     */
    static void applyTileTo(Cfg c, int tile) {
        c.tileIndex = tile;
        c.yawDeg = 0f;
        c.pitchDeg = defaultPitchFor(tile);
        c.elevationDeg = 0f;
    }

    void applyTile(Cfg c, int tile) {
        // Choosing the current tile again changes nothing and writes nothing.
        if (c.tileIndex == tile) return;
        applyTileInMemory(c, tile);
        save(c);
    }

    private static String clusterSizeKey(boolean left) {
        return left ? "electronic_mirror_cluster_left_width_pct" : "electronic_mirror_cluster_right_width_pct";
    }

    private static String clusterXKey(boolean left) {
        return left ? "electronic_mirror_cluster_left_x_pct" : "electronic_mirror_cluster_right_x_pct";
    }

    private static String clusterYKey(boolean left) {
        return left ? "electronic_mirror_cluster_left_y_pct" : "electronic_mirror_cluster_right_y_pct";
    }

    /**
     * Uses the same fallback as keyGroup: anything other than FRONT, REAR or RIGHT becomes "left".
     */
    private static String sideTag(int group) {
        return group == GROUP_FRONT ? "front" : group == GROUP_REAR ? "rear" : group == GROUP_RIGHT ? "right" : "left";
    }
}
