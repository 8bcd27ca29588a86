/*
 * Turns an item descriptor (a string array) into a display string for one vehicle reading. read
 * passes the descriptor to readRaw, which picks a source by the prefix of item[2]. G: calls a
 * device getter, GA: takes one element of an int-array getter, S: takes one field of an
 * underscore-separated system property, DF: reads a double by device and FID, and F:/K: read an
 * integer FID. K: keys resolve their FID through reflected constants. The raw string then passes
 * through name-keyed range filters and, for heading items, a direction hold that keeps state
 * across calls. Every failure becomes "--".
 */
package com.raldedex.gcszs.audio;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rikka.shizuku.ShizukuSystemProperties;

/**
 * Only static members and a private constructor, so it is never instantiated and all shared state
 * lives in static fields.
 */
public class MetricReader {
    // ─── 电机转速上限（rpm），超出判为异常 ───
    public static final int MOTOR_SPEED_MAX = 30000;

    // 方向保持时长：低于 HEADING_MIN_SPEED_KMH 时，在此时长内沿用上一方向
    private static final long HEADING_HOLD_MS = 5 * 60 * 1000L;
    private static final double HEADING_MIN_SPEED_KMH = 3.6;

    // 系统属性读取缓存时长
    private static final long PROP_CACHE_MS = 300L;
    /**
     * Last valid eight-point direction and when it was computed; headingToDirHeld reads and writes
     * them across calls and threads.
     */
    private static volatile String sLastDir = null;
    private static volatile long sLastDirMs = 0L;

    // ─── 官方设备类名 ─────────────────────────────────────────────
    private static final Map<String, String> DEV_CLASSES = new HashMap<>();
    static {
        // Keys are the short device names used in item[1], in K: keys, and to build DEVICE_<key>
        // constant names in officialConst.
        DEV_CLASSES.put("STAT","android.hardware.bydauto.statistic.BYDAutoStatisticDevice");
        DEV_CLASSES.put("SPEED","android.hardware.bydauto.speed.BYDAutoSpeedDevice");
        DEV_CLASSES.put("ENGINE","android.hardware.bydauto.engine.BYDAutoEngineDevice");
        DEV_CLASSES.put("AC","android.hardware.bydauto.ac.BYDAutoAcDevice");
        DEV_CLASSES.put("PM2P5","android.hardware.bydauto.pm2p5.BYDAutoPM2p5Device");
        DEV_CLASSES.put("BODY","android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice");
        DEV_CLASSES.put("GEAR","android.hardware.bydauto.gearbox.BYDAutoGearboxDevice");
        DEV_CLASSES.put("CHG","android.hardware.bydauto.charging.BYDAutoChargingDevice");
        DEV_CLASSES.put("SENSOR","android.hardware.bydauto.sensor.BYDAutoSensorDevice");
    }

    // 通道模式 1 下经 FID 读取的信号：getter → devId:fid:offset:type。
    // type: f=float d10=整数÷10 i=整数 c=温度 d=车门(关开) g=档位 gt=变速箱类型
    private static final Map<String, String> G2F = new HashMap<>();
    static {
        // Each value splits on ':' into devId, fid, offset and type; readViaFid uses fields 0, 1
        // and 3. Door and temperature keys carry a ":n" suffix so one getter maps to several FIDs.
        G2F.put("getElecPercentageValue","1014:1246777400:7:f");    // SOC %
        G2F.put("getTotalMileageValue","1014:1246765072:5:d10");    // 总里程 km÷10
        G2F.put("getEVMileageValue","1014:1246773284:5:i");         // 纯电里程 km
        G2F.put("getElecDrivingRangeValue","1014:1246765118:5:i");  // 剩余续航 km
        G2F.put("getFuelDrivingRangeValue","1014:1246773304:5:i");  // 燃油续航 km
        G2F.put("getTotalElecConPHMValue","1014:1246761008:7:f");   // 总电耗 kWh/100km
        G2F.put("getCurrentSpeed","1013:-1807745016:7:f");           // 车速 km/h
        G2F.put("getAccelerateDeepness","1013:874512392:5:i");       // 加速踏板 %
        G2F.put("getBrakeDeepness","1013:874512400:5:i");            // 制动踏板 %
        G2F.put("getTemprature:1","1000:1031798832:5:c");           // 车内温度
        G2F.put("getTemprature:4","1000:1077936184:5:c");           // 车外温度
        G2F.put("getDoorState:1","1001:692060168:5:d");             // 左前门
        G2F.put("getDoorState:2","1001:692060170:5:d");             // 右前门
        G2F.put("getDoorState:3","1001:692060172:5:d");             // 左后门
        G2F.put("getDoorState:4","1001:692060174:5:d");             // 右后门
        G2F.put("getFuelPercentageValue","1014:1246785600:5:i");    // 燃油 %
        G2F.put("getChargingCapacity","1009:666894360:7:f");        // 充电容量
        G2F.put("getGearAuto","1011:555745336:5:g");              // 当前档位
        G2F.put("getGearboxType","1011:1087373344:5:gt");          // 变速箱类型
        G2F.put("getLastElecConPHMValue","1014:1246785586:7:f");   // 上次百公里耗电 kWh/100km
        G2F.put("getDrivingTimeValue","1014:1246789668:7:f");      // 行驶时间
    }

    private MetricReader() {}

    /**
     * item[3] is the display name. The filters run innermost first: heading, motor speed, water
     * temperature, oil, instant consumption, cabin temperature. Each returns its input unchanged
     * unless the name matches its keywords.
     */
    public static String read(Context ctx, String[] item, Map<String, Integer> cache) {
        String raw = readRaw(ctx, item, cache);
        String name = (item != null && item.length >= 4) ? item[3] : null;
        return sanitizeCabTemp(name, sanitizeInstantElec(name, sanitizeOil(name, sanitizeWaterTemp(name, sanitizeMotorSpeed(name,
                isHeadingName(name) ? headingToDirHeld(raw) : raw)))));
    }

    /** 读值；cache 为批量缓存 fidKey→rawInt，传 null 则走单读。 */
    private static String readRaw(Context ctx, String[] item, Map<String, Integer> cache) {
        // Index 5 (type) is read below, so at least six slots are required; shorter descriptors
        // yield "--" rather than an index exception.
        if (item == null || item.length < 6) return "--";
        String type = item[5];
        String s = item[2] == null ? "" : item[2];
        try {
            if (s.startsWith("G:")) return readGetter(ctx, item, type, s.substring(2));
            // Form "GA:method:index". colon <= 0 rejects an empty method name, and the length
            // check below yields "--" for an out-of-range index rather than throwing.
            if (s.startsWith("GA:")) {
                String rest = s.substring(3);
                int colon = rest.indexOf(':');
                if (colon <= 0) return "--";
                String method = rest.substring(0, colon);
                int index = Integer.parseInt(rest.substring(colon + 1));
                Object arr = officialCall(ctx, item[1], method, null);
                if (arr instanceof int[] && ((int[]) arr).length > index) return String.valueOf(((int[]) arr)[index]);
                return "--";
            }
            if (s.startsWith("S:")) return readSysProp(s.substring(2), type);
            // Form "DF:devId:fid"; a missing part or non-numeric id throws and is turned into "--"
            // by the outer catch.
            if (s.startsWith("DF:")) {
                String[] parts = s.substring(3).split(":");
                double dv = BydAutoBridge.readDouble(ctx, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                if (Double.isNaN(dv) || isSentinelDouble(dv)) return "--";
                return formatDouble(dv);
            }
            // Any spec not matched above is tried as an F: or K: key; parseFidKey returns null for
            // anything else, so the method falls through to "--".
            int[] f = parseFidKey(s);
            if (f != null) {
                String key = f[0] + ":" + f[1];
                Integer v;
                // With a batch cache the value must already be present under "devId:fid"; a miss
                // is "--" and no single read is attempted. Without a cache, one FID is read on its
                // own.
                if (cache != null) {
                    v = cache.get(key);
                } else {
                    int[] r = BydAutoBridge.batchReadInts(ctx, f[0], new int[]{f[1]});
                    v = (r != null && r.length != 0) ? Integer.valueOf(r[0]) : null;
                }
                if (v == null) return "--";
                // Slope items skip formatInt and its type handling; only the sentinel test and the
                // ±60 range apply.
                if (isSlopeName(item[3])) return isSentinel(v) ? "--" : slopePercent(v);
                return formatInt(v, type);
            }
        } catch (Throwable ignored) {}
        return "--";
    }

    /** 单位拼接：无值返回 "--"，有值且 unit 非空则拼 unit。 */
    public static String withUnit(String value, String unit) {
        // Every form of missing value, whether null, empty or "--", collapses to "--" so no unit
        // is ever attached to a placeholder.
        if (value == null || value.isEmpty() || "--".equals(value)) return "--";
        return (unit == null || unit.isEmpty()) ? value : value + unit;
    }

    // ─── 电机转速 / 温度等合理性过滤 ──────────────
    public static boolean isCabTempName(String name) { return name != null && (name.contains("车内温度") || name.contains("舱内温度")); }
    public static boolean isMotorSpeedName(String name) { return name != null && (name.contains("电机转速") || name.contains("电机速度")); }
    /**
     * Takes the absolute value, so "-1500" becomes "1500". Anything above MOTOR_SPEED_MAX in
     * magnitude becomes "--". A non-integer such as "12.5" fails to parse and is returned as
     * given.
     */
    public static String sanitizeMotorSpeed(String name, String v) {
        if (!isMotorSpeedName(name)) return v;
        if (v == null || v.isEmpty() || "--".equals(v)) return v;
        try {
            int n = Integer.parseInt(v.trim());
            if (Math.abs(n) > MOTOR_SPEED_MAX) return "--";
            return String.valueOf(Math.abs(n));  // 取绝对值
        } catch (Throwable t) { return v; }
    }

    /**
     * Keeps readings from -40 to 50 inclusive, so "51" becomes "--". Unparseable text passes
     * through unchanged.
     */
    public static String sanitizeCabTemp(String name, String v) {
        if (v == null || v.isEmpty() || "--".equals(v)) return v;
        if (!isCabTempName(name)) return v;
        try {
            double n = Double.parseDouble(v.trim());
            if (n > 50.0 || n < -40.0) return "--";
        } catch (Throwable ignored) {}
        return v;
    }

    public static boolean isWaterTempName(String name) { return name != null && (name.contains("水温") || name.contains("冷却液温度")); }
    /**
     * Both bounds are exclusive: "0" and "130" are dropped, "129.9" is kept.
     */
    public static String sanitizeWaterTemp(String name, String v) {
        if (v == null || v.isEmpty() || "--".equals(v)) return v;
        if (!isWaterTempName(name)) return v;
        try {
            double n = Double.parseDouble(v.trim());
            if (n <= 0.0 || n >= 130.0) return "--";
        } catch (Throwable ignored) {}
        return v;
    }

    public static boolean isOilName(String name) { return name != null && name.contains("油量"); }
    /**
     * Only values of 200 or more are rejected; negatives pass.
     */
    public static String sanitizeOil(String name, String v) {
        if (v == null || v.isEmpty() || "--".equals(v)) return v;
        if (!isOilName(name)) return v;
        try {
            double n = Double.parseDouble(v.trim());
            if (n >= 200.0) return "--";
        } catch (Throwable ignored) {}
        return v;
    }

    /**
     * Drops only a value equal to -1, within 0.0001, so "-1.0" becomes "--" while "-0.5" is kept.
     */
    public static String sanitizeInstantElec(String name, String v) {
        if (v == null || v.isEmpty() || "--".equals(v)) return v;
        if (name == null || !name.contains("瞬时电耗")) return v;
        try {
            double n = Double.parseDouble(v.trim());
            if (Math.abs(n + 1.0) < 0.0001) return "--";
        } catch (Throwable ignored) {}
        return v;
    }

    /** 解析 fidKey，支持 "F:devId:fid"（官方 FID）与 "K:设备英文名:常量名"（官方常量）。 */
    public static int[] parseFidKey(String key) {
        // "F:1014:42" gives {1014, 42}. Extra parts after the fid are ignored, and non-numeric
        // parts throw and yield null.
        if (key == null) return null;
        try {
            if (key.startsWith("F:")) {
                String[] p = key.substring(2).split(":");
                if (p.length < 2) return null;
                return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
            }
            if (key.startsWith("K:")) {
                String rest = key.substring(2);
                int idx = rest.indexOf(':');
                if (idx <= 0) return null;
                String dev = rest.substring(0, idx);
                String member = rest.substring(idx + 1);
                // The device id comes from a constant named DEVICE_ plus the device key, and the
                // fid from the member name, both by reflection. Both must be positive for a
                // result.
                int devId = officialConst(dev, "DEVICE_" + dev);
                int fid = officialConst(dev, member);
                if (devId > 0 && fid > 0) return new int[]{devId, fid};
                // SENSOR_AUTO_SLOPE 取不到常量时回退固定 FID
                if ("SENSOR".equals(dev) && "SENSOR_AUTO_SLOPE".equals(member)) {
                    return new int[]{1043, 573571116};
                }
                return null;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 反射取设备常量值，结果按 dev#member 缓存。 */
    private static final Map<String, Integer> CONST_CACHE = new HashMap<>();
    /**
     * synchronized guards CONST_CACHE, a plain HashMap. Only positive values are cached, so a
     * constant that cannot be found is looked up again by reflection on every call.
     */
    private static synchronized int officialConst(String dev, String member) {
        String key = dev + "#" + member;
        Integer c = CONST_CACHE.get(key);
        if (c != null) return c;
        int val = -1;
        String cls = DEV_CLASSES.get(dev);
        if (cls != null) {
            try { Field f = Class.forName(cls).getField(member); val = f.getInt(null); } catch (Throwable ignored) {}
            // When the device class lacks a DEVICE_ constant, the device manager class is tried
            // for the same name.
            if (val <= 0 && member.startsWith("DEVICE_")) {
                try { Field f = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager").getField(member); val = f.getInt(null); } catch (Throwable ignored) {}
            }
        }
        if (val > 0) CONST_CACHE.put(key, val);
        return val;
    }

    // ─── 车轴坡度 ──────────────────────────────────────────────
    public static boolean isSlopeName(String name) { return name != null && name.contains("坡度"); }
    /** 坡度在 ±60 内直接用，否则 -- */
    public static String slopePercent(int v) {
        // The bounds are inclusive, so 60 and -60 are shown and 61 is "--"; the integer is printed
        // as is, with no scaling.
        if (v > SLOPE_MAX || v < SLOPE_MIN) return "--";
        return String.valueOf(v);
    }
    public static final int SLOPE_MIN = -60;   // 坡度下限
    public static final int SLOPE_MAX = 60;    // 坡度上限

    /** 单位：坡度为 "%"，方向无单位，其余取 item[4] */
    public static String unitOf(String[] item) {
        // Slope is checked before heading, so a name matching both gets "%". Missing or null
        // item[4] yields an empty unit.
        if (item == null) return "";
        if (item.length > 3 && isSlopeName(item[3])) return "%";
        if (item.length > 3 && isHeadingName(item[3])) return "";
        return item.length > 4 ? (item[4] == null ? "" : item[4]) : "";
    }

    // ─── 方向（指南针）──────────────────────────────────────────────
    public static boolean isHeadingName(String name) {
        return name != null && (name.contains("车头方向") || name.contains("车头朝向") || name.contains("朝向") || name.contains("航向") || name.contains("方位角"));
    }
    private static final String[] DIR8 = new String[]{"北","东北","东","东南","南","西南","西","西北"};
    public static String headingToDir(String v) {
        if (v == null) return "--";
        v = v.trim();
        if (v.isEmpty()) return "--";
        double deg = parseDoubleOrNaN(v);
        if (Double.isNaN(deg) || deg < 0 || deg >= 360) return "--";
        // Adding 22.5 centres each 45-degree sector on its direction. 350 gives floor(372.5/45)=8,
        // then %8=0, the first entry. 100 gives floor(122.5/45)=2, the third entry.
        int idx = (int) Math.floor((deg + 22.5) / 45.0) % 8;
        if (idx < 0) idx = 0;
        return DIR8[idx];
    }

    /** 低速且上一方向仍在 HEADING_HOLD_MS 内时沿用上一方向；新值无效时同样回退上一方向 */
    public static String headingToDirHeld(String v) {
        // At low speed a direction stored within HEADING_HOLD_MS wins even over a valid new
        // reading. Otherwise a valid reading replaces it and restarts the timer, and an invalid
        // one falls back to it while it is still held.
        long now = System.currentTimeMillis();
        boolean low = isSlowForHeading();
        boolean held = sLastDir != null && (now - sLastDirMs) < HEADING_HOLD_MS;
        if (low && held) return sLastDir;
        String d = headingToDir(v);
        if ("--".equals(d)) return held ? sLastDir : "--";
        sLastDir = d;
        sLastDirMs = now;
        return d;
    }

    /** 车速低于 HEADING_MIN_SPEED_KMH 或无有效 GPS 车速时视为低速 */
    private static boolean isSlowForHeading() {
        // The -1 limit keeps trailing empty fields, so field positions stay stable. Fewer than
        // eight fields, or a non-numeric field 6, counts as slow, which favours keeping the held
        // direction.
        String v = getProp("persist.sys.gpsinfo");
        if (v == null) return true;
        String[] p = v.trim().split("_", -1);
        if (p.length < 8) return true;
        double rs = parseDoubleOrNaN(p[6]);   // GPS 车速 km/h
        if (Double.isNaN(rs)) return true;
        return rs < HEADING_MIN_SPEED_KMH;
    }

    /** 读 "属性名:下标" 形式的系统属性，按 _ 分隔取对应字段 */
    private static String readSysProp(String spec, String fmt) {
        if (spec == null) return "--";
        // lastIndexOf splits at the final colon, so "persist.sys.gpsinfo:6" gives key
        // "persist.sys.gpsinfo" and index 6. A property with fewer than nine underscore fields is
        // rejected whatever the index.
        int colon = spec.lastIndexOf(':');
        if (colon <= 0) return "--";
        String key = spec.substring(0, colon).trim();
        int index;
        try { index = Integer.parseInt(spec.substring(colon + 1).trim()); }
        catch (Throwable t) { return "--"; }
        String val = getProp(key);
        if (val == null) return "--";
        val = val.trim();
        if (val.isEmpty()) return "--";
        String[] parts = val.split("_", -1);
        if (parts.length < 9) return "--";
        if (index < 0 || index >= parts.length) return "--";
        double dv = parseDoubleOrNaN(parts[index]);
        if (Double.isNaN(dv)) return "--";
        // 纬度(0)/经度(1)：按半球标志取负值
        if ("persist.sys.gpsinfo".equals(key)) {
            // Hemisphere flags live in fields 2 and 3: a 2 in field 2 makes the latitude negative
            // and a 1 in field 3 makes the longitude negative. Both coordinates then get three
            // decimals, ignoring fmt.
            if (index == 0 && intOf(parts[2], -1) == 2) dv = -Math.abs(dv);
            if (index == 1 && intOf(parts[3], -1) == 1) dv = -Math.abs(dv);
            if (index == 0 || index == 1) return formatDecimals(dv, 3);   // 经纬度 3 位小数
        }
        // Other fields use the decimals from fmt; with no usable "dN" format, one decimal is
        // shown.
        return formatDecimals(dv, decimalsOf(fmt, 1));
    }

    /** 读系统属性；同一 key 在 PROP_CACHE_MS 内复用缓存值。 */
    private static String sPropKey = null, sPropVal = null;
    /**
     * Single-entry cache: only the most recent key is kept, so alternating between two keys
     * rereads each time. A failed lookup stores and returns "".
     */
    private static long sPropMs = 0;
    private static String getProp(String key) {
        if (key == null) return "";
        long now = System.currentTimeMillis();
        if (key.equals(sPropKey) && sPropVal != null && (now - sPropMs) < PROP_CACHE_MS) return sPropVal;
        String v = "";
        try {
            // Reached by reflection on android.os.SystemProperties with "" as the default, so an
            // absent property comes back as "".
            Object o = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class).invoke(null, key, "");
            if (o != null) v = o.toString();
        } catch (Throwable ignored) {}
        sPropKey = key; sPropVal = v; sPropMs = now;
        return v;
    }

    private static double parseDoubleOrNaN(String s) {
        // Null input throws inside the try and also yields NaN.
        try { return Double.parseDouble(s.trim()); } catch (Throwable ignored) { return Double.NaN; }
    }
    private static int intOf(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable ignored) { return def; }
    }

    /** fmt 形如 "d0".."d8" 取小数位数，非 d 型返回默认 */
    private static int decimalsOf(String fmt, int def) {
        if (fmt == null) return def;
        String f = fmt.trim();
        // "d2" gives 2 and "D0" gives 0. "d9", "dx" or a bare "d" fall back to def, as does any
        // other leading letter.
        if (f.length() >= 2 && (f.charAt(0) == 'd' || f.charAt(0) == 'D')) {
            try { int n = Integer.parseInt(f.substring(1)); return (n >= 0 && n <= 8) ? n : def; }
            catch (Throwable t) { return def; }
        }
        return def;
    }

    /** 指定小数位，四舍五入 */
    private static String formatDecimals(double v, int decimals) {
        if (Double.isNaN(v)) return "--";
        // Locale.US keeps '.' as the decimal separator whatever the device locale; %.3f rounds
        // half up in the digits shown.
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    // ─── 官方 SDK getter 读取 ─────────────────────────
    private static String readGetter(Context ctx, String[] item, String type, String getter) {
        // The four doors are read separately and joined with commas, for example "关,开,关,关". In the
        // Shizuku channel each door uses the G2F entry with its ":n" suffix; otherwise the getter
        // is called with the door number.
        if ("door".equals(type)) {
            // 对 1~4 号车门逐个读取，显示 关/开
            String method = getter.split(":")[0];
            StringBuilder sb = new StringBuilder();
            for (int door = 1; door <= 4; door++) {
                String dv;
                if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
                    dv = readViaFid(ctx, G2F.get(method + ":" + door));
                } else {
                    Object o = officialCall(ctx, item[1], method, door);
                    if (o instanceof Integer) {
                        int iv = (Integer) o;
                        dv = (iv == 0) ? "关" : (iv == 1) ? "开" : String.valueOf(iv);
                    } else dv = "--";
                }
                if (sb.length() > 0) sb.append(",");
                sb.append(dv);
            }
            return sb.toString();
        }
        // In the Shizuku channel the value comes from the G2F table rather than from a getter. The
        // VIN is the one exception and comes from a system property read through Shizuku.
        if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
            // VIN：读 persist.sys.cloud.last_vin
            if ("getAutoVIN".equals(getter)) {
                try {
                    String v = ShizukuSystemProperties.get("persist.sys.cloud.last_vin");
                    if (v != null && !v.trim().isEmpty()) return v.trim();
                } catch (Throwable ignored) {}
                return "--";
            }
            return readViaFid(ctx, G2F.get(getter));
        }
        // Outside the Shizuku channel, "getTemprature:4" is split into a call of getTemprature
        // with int argument 4; without a colon the no-argument overload is used.
        int ci = getter.indexOf(':');
        Object o = ci > 0
                ? officialCall(ctx, item[1], getter.substring(0, ci), Integer.parseInt(getter.substring(ci + 1)))
                : officialCall(ctx, item[1], getter, null);
        return formatRaw(o, type);
    }

    /** 按 G2F 描述 devId:fid:offset:type 读取，并按 type 格式化 */
    private static String readViaFid(Context ctx, String spec) {
        // A getter with no G2F entry gives "--". Type "f" reads a double; every other type reads
        // one integer through a single-FID batch read.
        if (spec == null) return "--";
        try {
            String[] p = spec.split(":");
            int devId = Integer.parseInt(p[0]), fid = Integer.parseInt(p[1]);
            String t = p[3];
            if ("f".equals(t)) {
                double d = BydAutoBridge.readDouble(ctx, devId, fid);
                if (Double.isNaN(d) || isSentinelDouble(d)) return "--";
                return formatDouble(d);
            }
            int[] r = BydAutoBridge.batchReadInts(ctx, devId, new int[]{fid});
            if (r == null || r.length == 0) return "--";
            int v = r[0];
            if (isSentinel(v)) return "--";
            // "d10" divides by ten, so 123456 becomes "12345.6". "c" is printed as is, with no
            // offset.
            if ("d10".equals(t)) return formatDouble(v / 10.0);
            if ("c".equals(t)) return String.valueOf(v);
            if ("d".equals(t)) return (v == 0) ? "关" : (v == 1) ? "开" : String.valueOf(v);
            if ("g".equals(t)) return gearModeText(v);
            if ("gt".equals(t)) return gearTypeText(v);
            return String.valueOf(v);
        } catch (Throwable t) { return "--"; }
    }

    // ─── 官方 SDK 反射工具 ──────────────────────────────────────────

    private static Object officialCall(Context ctx, String devKey, String methodName, Integer arg) {
        // The device key is mapped to a class and getInstance is called with the application
        // context. A null instance, an unknown key or a missing method all give null, which
        // callers turn into "--".
        try {
            String cls = DEV_CLASSES.get(devKey);
            Class<?> c = Class.forName(cls);
            Object dev = c.getMethod("getInstance", Context.class).invoke(null, ctx.getApplicationContext());
            if (dev == null) return null;
            Method m = (arg == null) ? c.getMethod(methodName) : c.getMethod(methodName, int.class);
            return (arg == null) ? m.invoke(dev) : m.invoke(dev, arg);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String formatInt(int v, String type) {
        // batttype is handled before the sentinel check, so any value other than 1, sentinels
        // included, shows as the unknown text.
        if ("batttype".equals(type)) return v==1 ? "磷酸铁锂电池" : "未知";
        if (isSentinel(v)) return "--";
        if ("gear".equals(type)) return gearModeText(v);
        // -40 型：原值减 40
        if ("-40".equals(type)) v = v - 40;
        if ("onoff".equals(type)) return (v == 0) ? "关闭" : (v == 1) ? "开启" : String.valueOf(v);
        if ("lock".equals(type)) return (v == 1) ? "解锁" : (v == 2) ? "锁定" : String.valueOf(v);   // 1=解锁 2=锁定
        if ("cycle".equals(type)) return (v == 0) ? "外循环" : (v == 1) ? "内循环" : String.valueOf(v);
        if ("belt".equals(type)) return (v == 0) ? "未使用" : (v == 1) ? "已使用" : String.valueOf(v);
        // div10 型：除以 10
        if ("div10".equals(type)) return formatDouble(v / 10.0);
        // 8191 为占位值，显示 --
        if ("sent8191".equals(type)) return (v == 8191) ? "--" : String.valueOf(v);
        // 胎压：越界时先取低字节，再取高字节
        if ("tyre".equals(type)) {
            // Out-of-range tyre values try the low byte, then the high byte, within 1..0x0FFE.
            // 0x2300 has low byte 0, so the high byte 0x23 gives "35". When neither byte qualifies
            // the result is "--".
            if (v < 0 || v > 0x0FFE) {
                int lo = v & 0xFF, hi = (v >> 8) & 0xFF;
                v = (lo >= 1 && lo <= 0x0FFE) ? lo : (hi >= 1 && hi <= 0x0FFE) ? hi : -1;
            }
            return (v < 0) ? "--" : String.valueOf(v);
        }
        // 转向灯：1=关 2=左转 4=右转 6=双闪
        if ("turn".equals(type)) return turnText(v);
        return String.valueOf(v);
    }

    private static String formatRaw(Object o, String type) {
        // Strings pass through unfiltered, and integers go through the sentinel check before any
        // type mapping.
        if (o == null) return "--";
        if (o instanceof String) return (String) o;
        if (o instanceof Integer) {
            int v = (Integer) o;
            if (isSentinel(v)) return "--";
            if ("model".equals(type)) {
                try { return modelToName(Class.forName(DEV_CLASSES.get("BODY")), v); } catch (Throwable ignored) { return String.valueOf(v); }
            }
            if ("geartype".equals(type)) return gearTypeText(v);
            if ("keybatt".equals(type)) return keyBattText(v);
            if ("chgstate".equals(type)) return chargingConstText("CHARGING_CHARGER_STATE_", v);
            if ("chggun".equals(type)) return chargingConstText("CHARGING_GUN_STATE_", v);
            if ("chgfault".equals(type)) return chargingConstText("CHARGING_FAULT_STATE_", v);
            return String.valueOf(v);
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // A float or double equal to Integer.MAX_VALUE is treated as no data, as is NaN.
            if (Double.isNaN(d) || d == Integer.MAX_VALUE) return "--";
            return formatDouble(d);
        }
        // For an int array only the first element is shown; an empty array gives "--", and any
        // other type uses toString.
        return (o instanceof int[]) ? (((int[]) o).length > 0 ? String.valueOf(((int[]) o)[0]) : "--") : String.valueOf(o);
    }

    // 充电常量名 → 中文
    private static final Map<String, String> CHG_CONST_MAP = new HashMap<>();
    static {
        CHG_CONST_MAP.put("CONNECTED", "充电桩已连接");
        CHG_CONST_MAP.put("NOT_CONNECTED", "充电桩未连接");
        CHG_CONST_MAP.put("CONNECTED_NONE", "未插枪");
        CHG_CONST_MAP.put("CONNECTED_AC", "交流枪已插");
        CHG_CONST_MAP.put("CONNECTED_DC", "直流枪已插");
        CHG_CONST_MAP.put("CONNECTED_AC_DC", "交直流枪已插");
        CHG_CONST_MAP.put("CONNECTED_VTOL", "对外放电中");
        CHG_CONST_MAP.put("OFF", "关闭");
        CHG_CONST_MAP.put("ON", "开启");
        CHG_CONST_MAP.put("NORMAL", "正常");
        CHG_CONST_MAP.put("MINOR", "轻微故障");
        CHG_CONST_MAP.put("MAJOR", "严重故障");
    }

    /** 从 BYDAutoChargingDevice 反射常量名映射成中文 */
    private static String chargingConstText(String prefix, int value) {
        // Scans the charging class for a field whose name starts with prefix and whose value
        // equals value, then maps the rest of the name. A suffix CONNECTED_AC becomes its mapped
        // text; an unmapped suffix is returned as is, and no match returns the number.
        try {
            Class<?> cls = Class.forName(DEV_CLASSES.get("CHG"));
            for (Field f : cls.getDeclaredFields()) {
                if (f.getName().startsWith(prefix)) {
                    try {
                        if (f.getInt(null) == value) {
                            String key = f.getName().substring(prefix.length());
                            return CHG_CONST_MAP.getOrDefault(key, key);
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return String.valueOf(value);
    }

    private static String turnText(int v) {
        switch (v) {
            case 1: return "关";
            case 2: return "左转";
            case 4: return "右转";
            case 6: return "双闪";
            default: return String.valueOf(v);
        }
    }

    private static String formatDouble(double v) {
        // Values within 0.005 of a whole number print without decimals, so 12.003 gives "12" and
        // 12.34 gives "12.3". Unlike formatDecimals, this uses the default locale.
        if (Math.abs(v - Math.round(v)) < 0.005) return String.valueOf(Math.round(v));
        return String.format("%.1f", v);
    }

    // ─── 车型反射解析 ───────────────────────────────────────────────

    private static String modelToName(Class<?> cls, int modelCode) {
        try {
            // Returns the first AUTO_MODEL_ or AUTO_TYPE_ field whose value matches; with no match
            // the code is appended to a fallback label.
            for (Field f : cls.getDeclaredFields()) {
                if (f.getName().startsWith("AUTO_MODEL_") || f.getName().startsWith("AUTO_TYPE_")) {
                    try {
                        if (f.getInt(null) == modelCode) return beautifyModelName(f.getName());
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return "未知车辆-" + modelCode;
    }

    private static String beautifyModelName(String raw) {
        // Prefixes are removed and underscores become spaces before the name tokens are replaced,
        // so AUTO_MODEL_HAN_EV becomes "HAN EV" and then "汉 EV".
        String n = raw.replace("AUTO_MODEL_", "").replace("AUTO_TYPE_", "").replace("_", " ");
        if (n.contains("QIN"))    n = n.replace("QIN", "秦");
        if (n.contains("TANG"))   n = n.replace("TANG", "唐");
        if (n.contains("SONG"))   n = n.replace("SONG", "宋");
        if (n.contains("YUAN"))   n = n.replace("YUAN", "元");
        if (n.contains("HAN"))    n = n.replace("HAN", "汉");
        if (n.contains("SEAL"))   n = n.replace("SEAL", "海豹");
        if (n.contains("DOLPHIN"))n = n.replace("DOLPHIN", "海豚");
        return n.trim();
    }

    /**
     * Only codes 1 to 6 have letters; any other code is "--".
     */
    private static String gearModeText(int m) {
        switch (m) {
            case 1: return "P";
            case 2: return "R";
            case 3: return "N";
            case 4: return "D";
            case 5: return "S";
            case 6: return "M";
            default: return "--";
        }
    }

    private static String gearTypeText(int t) {
        switch (t) {
            case 0: return "无";
            case 1: return "AT";
            case 2: return "MT";
            case 3: return "DCT";
            case 4: return "CVT";
            case 5: return "AMT";
            default: return "--";
        }
    }

    // 整数哨兵值：视为无效
    private static boolean isSentinel(int v) {
        // A fixed list of integer values that readers treat as no data; a match makes the caller
        // show "--".
        return v == Integer.MIN_VALUE || v == -2147482645
                || v == -10013 || v == -999999999 || v == 0xFFFF
                || v == -10011 || v == -10031 || v == -30000
                || v == 1048575 || v == 1048576 || v == 16777215 || v == 16777216;
    }

    // float 哨兵：-1 / 65535 / 1048575 视为无效
    private static boolean isSentinelDouble(double v) {
        // Exact comparisons only, so 65534.9 is treated as a real value.
        return v == -1.0 || v == 65535.0 || v == 1048575.0;
    }

    /**
     * Only 1 and 2 have text; every other value is "--".
     */
    private static String keyBattText(int v) {
        switch (v) {
            case 1: return "电量低";
            case 2: return "正常";
            default: return "--";
        }
    }
}
