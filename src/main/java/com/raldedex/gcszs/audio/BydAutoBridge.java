/*
 * Reads vehicle signals, each addressed by a device type and a field id, either through reflected
 * hidden platform managers or through ShizukuAutoReader. resolveChannel picks the route by trying
 * the mode remembered in a small text file (written by setChannelMode) and then live probes. The
 * static channelMode field is read by batchReadInts, readDouble and readInt on every call. The
 * luggage door, charging gun and seat belt readers sit on batchReadInts and take the first
 * candidate field whose value is in range. Failures surface as Integer.MIN_VALUE, null, NaN or
 * false.
 */
package com.raldedex.gcszs.audio;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 反射桥：调用 android.hardware.bydauto.BYDAutoDeviceManager / android.hardware.BYDAutoManager 等私有 API。
 *
 * <p>通道决策：按"上次路由 → 直读 → Shizuku → -1"顺序探测，结果缓存到 {@link #channelMode}；
 * readXxx 系列方法按当前 channelMode 路由。
 *
 *   0 = 直读 (反射 BYDAutoDeviceManager / BYDAutoManager)
 *   1 = Shizuku（走 {@link ShizukuAutoReader}）
 *  -1 = 无通道
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class BydAutoBridge {

    // Holder of static helpers only; never instantiated.
    private BydAutoBridge() {}

    // ========== Context 快照（用于持久化路由文件） ==========
    private static volatile android.content.Context APP_CTX;

    // Without a context captured earlier by resolveChannel or the two-argument overload,
    // saveRouteFile returns at once and only the in-memory mode changes.
    public static void setChannelMode(int mode) {
        channelMode = mode;
        saveRouteFile();
    }
    public static void setChannelMode(android.content.Context ctx, int mode) {
        // 先同步 APP_CTX，saveRouteFile 才能写入文件
        if (ctx != null) {
            APP_CTX = ctx.getApplicationContext();
        }
        channelMode = mode;
        saveRouteFile();
    }

    /**
     * 从文件重新读取通道模式（不做 Shizuku/直读探测）。
     * 用于外部写文件后同步内存缓存。
     */
    public static void syncRouteFromFile(android.content.Context ctx) {
        try {
            int stored = readRouteFile(ctx);
            // Integer.MIN_VALUE is readRouteFile's marker for a missing, empty, unparsable or
            // out-of-range file, so bad content leaves the cached mode as it was.
            if (stored == Integer.MIN_VALUE) return;
            channelMode = stored;
        } catch (Throwable ignored) {}
    }

    /**
     * 持久化当前通道（单机本地），resolveChannel 会优先尝试文件里记录的通道。
     */
    private static void saveRouteFile() {
        android.content.Context ctx = APP_CTX;
        if (ctx == null) return;
        try {
            // Overwrites the whole file with the mode's decimal text, such as -1, 0 or 1, which
            // readRouteFile parses back.
            java.io.File f = new java.io.File(ctx.getFilesDir(), ROUTE_FILE);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
            fos.write(String.valueOf(channelMode).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            fos.close();
        } catch (Throwable ignored) {}
    }

    /** 当前通道。外部读请先 {@link #resolveChannel}。 */
    private static volatile int channelMode;

    // The only values readRouteFile accepts; anything outside -1..1 in the file is treated as
    // absent.
    public static final int CHANNEL_NONE = -1;
    public static final int CHANNEL_DIRECT = 0;
    public static final int CHANNEL_SHIZUKU = 1;

    // Fed by the proxy built in registerGlobalListener: missing or non-Integer type and id
    // arguments arrive as 0, and a null error message arrives as an empty string.
    public interface EventCallback {
        void onChanged(int deviceType, int fid, Object value);
        void onError(int errorCode, String msg);
    }

    /** 设备类型常量 */
    public static final int BODYWORK_DEVICE_TYPE = 1001;
    public static final int INSTRUMENT_DEVICE_TYPE = 1007;
    private static final int LUGGAGE_DOOR_FID_NORMAL = 315621388;
    private static final int LUGGAGE_DOOR_FID_CANFD = 692060186;
    // The CAN FD id comes first, so when both ids give a usable value the CAN FD reading wins in
    // the in-order scan.
    private static final int[] LUGGAGE_DOOR_FIDS = new int[]{
            LUGGAGE_DOOR_FID_CANFD, LUGGAGE_DOOR_FID_NORMAL};
    /** 安全带设备 1042；下面是仪表 1007 主/副驾安全带 FID（CAN 普通 / CAN FD 两套） */
    public static final int SAFETY_BELT_DEVICE_TYPE = 1042;
    private static final int BELT_FID_INSTR_MAIN_NORMAL = 315621390;
    private static final int BELT_FID_INSTR_MAIN_CANFD = 692060184;
    private static final int BELT_FID_INSTR_DEPUTY_NORMAL = 859035;
    private static final int BELT_FID_INSTR_DEPUTY_CANFD = 638582811;
    /** safetybelt 1042 副驾 FID */
    private static final int BELT_FID_DEPUTY = 315621439;
    /** safetybelt 1042 主驾候选 FID（CAN FD），缓存未命中时与普通 FID 一起探测 */
    private static final int BELT_FID_MAIN_CANFD = -1455423464;
    /** safetybelt 1042 主驾候选 FID（CAN 普通） */
    private static final int BELT_FID_MAIN_NORMAL = 89129025;
    /** 探测命中的主驾 FID，之后的读取直接用它（无需再批量） */
    private static volatile Integer beltMainFid = null;

    /**
     * 副驾安全带读数短时间内多次翻转 → 视为不可靠。
     *
     * <p>副驾调用方用 {@link #readSafetyBeltStatus(android.content.Context, int)} (area=2) 入口，
     * 维护 5s 滑窗历史，样本数 ≥ 3 且 ≥ 2 次 0/1 翻转 → 返回 -1。
     */
    private static final long BELT_SHAKE_WINDOW_MS = 5000L;
    // A deputy history needs at least three samples in the window and two value changes among them
    // to be reported unstable; for example 1, 0, 1 within five seconds gives two flips.
    private static final int BELT_SHAKE_MIN_SAMPLES = 3;
    private static final int BELT_SHAKE_MIN_FLIPS = 2;
    public static final int BELT_UNSTABLE = -1;
    /** [timestampMs, value] 队列，仅 area=2 使用 */
    private static final java.util.ArrayDeque<long[]> beltDeputySamples = new java.util.ArrayDeque<>();
    // Guards beltDeputySamples, because ArrayDeque is not thread-safe and belt reads may run on
    // several threads.
    private static final Object beltDeputyLock = new Object();

    /**
     * 充电设备 1009 充电枪状态 FID：CAN 普通 / CAN FD 两套。
     */
    public static final int CHARGING_DEVICE_TYPE = 1009;
    private static final int CHARGING_GUN_FID_NORMAL = 876611634;
    private static final int CHARGING_GUN_FID_CANFD = 876609586;
    // Same ordering rule as the luggage door ids: CAN FD is scanned before the normal id.
    private static final int[] CHARGING_GUN_FIDS = new int[]{
            CHARGING_GUN_FID_CANFD, CHARGING_GUN_FID_NORMAL};

    // Stays null until a construction succeeds, so getManager keeps retrying after failures.
    private static final AtomicReference<Object> MANAGER = new AtomicReference<>(null);
    /** 已经 enableDevice 过的 deviceType，避免每次读都重复 enable。 */
    private static final Set<Integer> ENABLED_DOMAINS = ConcurrentHashMap.newKeySet();

    /** 缓存的 enableDevice 方法引用（仅初始化一次）。 */
    private static volatile Method m_enableDevice;

    /**
     * 对指定 deviceType 调用 enableDevice(deviceType)。
     * 调用成功后记录下来，之后不再重复 enable；失败则下次再试。
     */
    private static void tryEnable(Object mgr, int deviceType) {
        // Types already enabled skip reflection entirely. A type is recorded only after invoke
        // returns, so one whose enable throws is attempted again on the next read.
        if (mgr == null) return;
        if (ENABLED_DOMAINS.contains(deviceType)) return;
        try {
            // The Method is looked up once on the manager's class and reused; every caller passes
            // the single instance cached by getManager.
            Method m = m_enableDevice;
            if (m == null) {
                m = mgr.getClass().getMethod("enableDevice", int.class);
                m_enableDevice = m;
            }
            m.invoke(mgr, deviceType);
            ENABLED_DOMAINS.add(deviceType);
        } catch (Throwable ignored) { /* enableDevice 是私有/可缺失，沉默 */ }
    }

    /** Manager 单例（CAS 发布）。 */
    public static Object getManager(android.content.Context ctx) {
        Object existing = MANAGER.get();
        if (existing != null) return existing;
        try {
            Class<?> managerCls = Class.forName("android.hardware.BYDAutoManager");
            Constructor<?> ctor = managerCls.getConstructor(android.content.Context.class);
            Object fresh = ctor.newInstance(ctx.getApplicationContext());
            // 失败返回 null，不缓存，等下次再试。
            if (MANAGER.compareAndSet(null, fresh)) {
                return fresh;
            }
            return MANAGER.get();
        } catch (Throwable t) {
            return null;
        }
    }

    // ============== 通道决策：direct / Shizuku / none ==============

    private static final String ROUTE_FILE = "byd_route_mode.cfg";

    /**
     * 解析并缓存通道。
     * <ul>
     *   <li>① 路由文件记录的通道仍可读 → 沿用</li>
     *   <li>② native 直读探测 ok → DIRECT</li>
     *   <li>③ Shizuku 已 granted 且可读 → SHIZUKU</li>
     *   <li>④ NONE</li>
     * </ul>
     */
    public static int resolveChannel(android.content.Context ctx) {
        // Captures the application context so later setChannelMode(int) calls can persist the
        // route.
        if (ctx != null) APP_CTX = ctx.getApplicationContext();
        // 优先走之前记录的通道
        int prev = readRouteFile(ctx);
        // A remembered mode is reused only after a live probe of the same bodywork field succeeds;
        // a remembered NONE or an invalid file goes straight to full probing.
        if (prev == CHANNEL_DIRECT) {
            // The probe checks only that some value came back, not what it is; Integer.MIN_VALUE
            // is directReadInt's failure marker.
            if (directReadInt(ctx, BODYWORK_DEVICE_TYPE, 692060168) != Integer.MIN_VALUE) {
                return channelMode = CHANNEL_DIRECT;
            }
        } else if (prev == CHANNEL_SHIZUKU) {
            if (ShizukuAutoReader.available() && ShizukuAutoReader.granted()
                    && ShizukuAutoReader.readFid(BODYWORK_DEVICE_TYPE, 692060168, 5) != Long.MIN_VALUE) {
                return channelMode = CHANNEL_SHIZUKU;
            }
        }
        // ① native 直读
        if (directReadInt(ctx, BODYWORK_DEVICE_TYPE, 692060168) != Integer.MIN_VALUE) {
            // Each success assigns channelMode inside the return, so the cache always equals the
            // result; this method never writes the route file itself.
            return channelMode = CHANNEL_DIRECT;
        }
        // ② Shizuku 已 granted
        if (ShizukuAutoReader.available() && ShizukuAutoReader.granted()) {
            if (ShizukuAutoReader.readFid(BODYWORK_DEVICE_TYPE, 692060168, 5) != Long.MIN_VALUE) {
                return channelMode = CHANNEL_SHIZUKU;
            }
        }
        // Readers treat NONE like DIRECT, since only CHANNEL_SHIZUKU is special-cased in
        // batchReadInts, readDouble and readInt.
        return channelMode = CHANNEL_NONE;
    }

    // Returns Integer.MIN_VALUE for a null context, a missing or empty file, non-integer text or a
    // value outside -1..1; otherwise returns the stored mode.
    private static int readRouteFile(android.content.Context ctx) {
        if (ctx == null) return Integer.MIN_VALUE;
        try {
            android.content.Context app = ctx.getApplicationContext();
            java.io.File f = new java.io.File(app.getFilesDir(), ROUTE_FILE);
            if (!f.exists()) return Integer.MIN_VALUE;
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            // A single read of up to 16 bytes covers the short decimal text saveRouteFile writes.
            byte[] b = new byte[16];
            int len = in.read(b);
            in.close();
            if (len <= 0) return Integer.MIN_VALUE;
            // trim lets content written by another tool, with surrounding spaces or a trailing
            // newline, still parse.
            String s = new String(b, 0, len, java.nio.charset.StandardCharsets.UTF_8).trim();
            int v = Integer.parseInt(s);
            if (v < CHANNEL_NONE || v > CHANNEL_SHIZUKU) return Integer.MIN_VALUE;
            return v;
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /** 只测 native 直读是否通。 */
    private static int directReadInt(android.content.Context ctx, int devType, int fid) {
        try {
            // 先走 BYDAutoDeviceManager.getInstance(ctx).getInt，失败再走 BYDAutoManager
            try {
                // The device-manager singleton is tried first; a null instance, a non-Integer
                // result or any exception falls through to the constructed manager.
                Class<?> devMgrCls = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager");
                Method getInstance = devMgrCls.getMethod("getInstance", android.content.Context.class);
                Object mgr = getInstance.invoke(null, ctx.getApplicationContext());
                if (mgr != null) {
                    Method getInt = mgr.getClass().getMethod("getInt", int.class, int.class);
                    Object result = getInt.invoke(mgr, devType, fid);
                    if (result instanceof Integer) {
                        return (Integer) result;
                    }
                }
            } catch (Throwable ignored) {}
            // Only this fallback path enables the device type before reading.
            Object mgr = getManager(ctx);
            if (mgr == null) return Integer.MIN_VALUE;
            tryEnable(mgr, devType);
            Method m = mgr.getClass().getMethod("getInt", int.class, int.class);
            Object r = m.invoke(mgr, devType, fid);
            // Null and non-Integer results become Integer.MIN_VALUE, so a genuine reading of that
            // exact value cannot be told apart from failure.
            return r instanceof Integer ? ((Integer) r).intValue() : Integer.MIN_VALUE;
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }

    // Enables the type, then reads all ids in one call on the constructed manager; returns null
    // for a missing manager, a non-int[] result or any exception.
    public static int[] readIntArray(android.content.Context ctx, int deviceType, int[] fids) {
        Object mgr = getManager(ctx);
        if (mgr == null) return null;
        tryEnable(mgr, deviceType);
        try {
            Method m = mgr.getClass().getMethod("getIntArray", int.class, int[].class);
            Object result = m.invoke(mgr, deviceType, fids);
            return result instanceof int[] ? (int[]) result : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 批量读 int 数组。根据 channelMode 直接走路由通道。
     * Shizuku 路径返回的 long 强转为 int，读失败的项为 Integer.MIN_VALUE。
     * DIRECT 走 BYDAutoDeviceManager.getIntArray，失败再退 BYDAutoManager.getIntArray。
     */
    public static int[] batchReadInts(android.content.Context ctx, int devType, int[] fids) {
        // The mode is read once, so a concurrent setChannelMode cannot switch routes partway
        // through the loop.
        final int mode = channelMode;
        if (mode == CHANNEL_SHIZUKU) {
            // The Shizuku path reads each id separately and returns an array as long as fids; for
            // example ids {a, b} with b failing give {value of a, Integer.MIN_VALUE}.
            int[] out = new int[fids.length];
            for (int i = 0; i < fids.length; i++) {
                long v = ShizukuAutoReader.readFid(devType, fids[i], 5);
                out[i] = v == Long.MIN_VALUE ? Integer.MIN_VALUE : (int) v;
            }
            return out;
        }
        // DIRECT：走 BYDAutoDeviceManager.getIntArray
        try {
            Class<?> deviceManagerCls = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager");
            Method getInstance = deviceManagerCls.getMethod("getInstance", android.content.Context.class);
            Object mgr = getInstance.invoke(null, ctx.getApplicationContext());
            if (mgr != null) {
                Method getIntArray = mgr.getClass().getMethod("getIntArray", int.class, int[].class);
                Object arr = getIntArray.invoke(mgr, devType, fids);
                if (arr instanceof int[]) {
                    return (int[]) arr;
                }
            }
        } catch (Throwable ignored) { /* 继续走旧路径 */ }
        // The fallback may itself return null, which every caller checks.
        return readIntArray(ctx, devType, fids);
    }

    // Returns NaN on failure. The Shizuku reply's low 32 bits are decoded as float bits, so
    // 0x3F800000 becomes 1.0, then widened to double.
    public static double readDouble(android.content.Context ctx, int devType, int fid) {
        final int mode = channelMode;
        if (mode == CHANNEL_SHIZUKU) {
            long v = ShizukuAutoReader.readFid(devType, fid, 7);
            return v == Long.MIN_VALUE ? Double.NaN : Float.intBitsToFloat((int) v);
        }
        // DIRECT：直接反射 BYDAutoDeviceManager.getDouble()
        try {
            Class<?> deviceManagerCls = Class.forName("android.hardware.bydauto.BYDAutoDeviceManager");
            Method getInstance = deviceManagerCls.getMethod("getInstance", android.content.Context.class);
            Object mgr = getInstance.invoke(null, ctx.getApplicationContext());
            if (mgr != null) {
                Method getDouble = mgr.getClass().getMethod("getDouble", int.class, int.class);
                Object val = getDouble.invoke(mgr, devType, fid);
                if (val instanceof Number) {
                    double dv = ((Number) val).doubleValue();
                    // A NaN from the device manager is rejected here and, like an exception or a
                    // non-Number, falls through to readFidDirect.
                    if (!Double.isNaN(dv)) return dv;
                }
            }
        } catch (Throwable ignored) { /* 继续走兜底 */ }
        // ShizukuAutoReader.readFidDirect 兜底
        long fallback = ShizukuAutoReader.readFidDirect(devType, fid, 7);
        return fallback == Long.MIN_VALUE ? Double.NaN : Float.intBitsToFloat((int) fallback);
    }

    // Unlike batchReadInts, the DIRECT path here uses only the constructed manager and enables the
    // type first.
    public static int readInt(android.content.Context ctx, int devType, int fid) {
        final int mode = channelMode;
        if (mode == CHANNEL_SHIZUKU) {
            long v = ShizukuAutoReader.readFid(devType, fid, 5);
            // The cast keeps only the low 32 bits of the long reply.
            return v == Long.MIN_VALUE ? Integer.MIN_VALUE : (int) v;
        }
        Object mgr = getManager(ctx);
        if (mgr == null) return Integer.MIN_VALUE;
        tryEnable(mgr, devType);
        try {
            Method m = mgr.getClass().getMethod("getInt", int.class, int.class);
            Object r = m.invoke(mgr, devType, fid);
            return r instanceof Integer ? ((Integer) r).intValue() : Integer.MIN_VALUE;
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }

    /** FID 命中时返回 0/1，没命中/读失败返回 Integer.MIN_VALUE。 */
    public static int readLuggageDoorState(android.content.Context ctx) {
        try {
            int[] values = batchReadInts(ctx, BODYWORK_DEVICE_TYPE, LUGGAGE_DOOR_FIDS);
            if (values == null) return Integer.MIN_VALUE;
            // Returns the first 0 or 1 in candidate order and skips failure markers. Checking both
            // lengths guards against the manager returning an array of a different length than
            // requested.
            for (int i = 0; i < values.length && i < LUGGAGE_DOOR_FIDS.length; i++) {
                if (values[i] == 0 || values[i] == 1) return values[i];
            }
            return Integer.MIN_VALUE;
        } catch (Throwable t) {
            android.util.Log.w("BydAutoBridge", "读后备箱状态失败", t);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 充电设备：读充电枪状态。返回值 1-4 或 Integer.MIN_VALUE（没命中 / 读失败）。
     */
    public static int readChargingGunState(android.content.Context ctx) {
        try {
            int[] values = batchReadInts(ctx, CHARGING_DEVICE_TYPE, CHARGING_GUN_FIDS);
            if (values == null) return Integer.MIN_VALUE;
            for (int i = 0; i < values.length && i < CHARGING_GUN_FIDS.length; i++) {
                // Only 1..4 counts as a hit, so a 0 or a failure marker from the CAN FD id lets
                // the normal id decide; for example {0, 3} returns 3.
                if (values[i] >= 1 && values[i] <= 4) return values[i];
            }
            return Integer.MIN_VALUE;
        } catch (Throwable t) {
            android.util.Log.w("BydAutoBridge", "读充电枪状态失败", t);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 安全带入口：area 2=副驾，其它按主驾读。返回 0-3 或 Integer.MIN_VALUE。
     *
     * <p>副驾额外过滤读数抖动（见 {@link #BELT_SHAKE_WINDOW_MS} 注释），
     * 5s 内 ≥ 2 次翻转 → 返回 -1。
     */
    public static int readSafetyBeltStatus(android.content.Context ctx, int area) {
        // Any area other than 2, including unknown numbers, gets the unfiltered main-driver
        // reading.
        int raw = readSafetyBeltStatusRaw(ctx, area);
        return area == 2 ? filterDeputyBeltShake(raw) : raw;
    }

    // Values other than 0 and 1 are never added to the history, so they neither extend nor reset
    // the window.
    private static int filterDeputyBeltShake(int raw) {
        // 只对 0/1 过滤，其它值原样返回
        if (raw < 0 || raw > 1) return raw;
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shrink the window.
        long now = android.os.SystemClock.elapsedRealtime();
        synchronized (beltDeputyLock) {
            beltDeputySamples.addLast(new long[]{now, raw});
            // Samples more than five seconds older than this call are dropped; the new sample is
            // always kept because its age is zero.
            while (!beltDeputySamples.isEmpty()
                    && now - beltDeputySamples.peekFirst()[0] > BELT_SHAKE_WINDOW_MS) {
                beltDeputySamples.removeFirst();
            }
            if (beltDeputySamples.size() < BELT_SHAKE_MIN_SAMPLES) return raw;
            // Flips count adjacent samples with differing values in arrival order. prev starts at
            // -1, so the first sample is never counted; for example 0, 1, 1, 0 gives two flips and
            // returns -1 although the newest reading is 0.
            int flips = 0;
            long prev = -1;
            for (long[] s : beltDeputySamples) {
                if (prev >= 0 && s[1] != prev) flips++;
                prev = s[1];
            }
            // The result stays unstable until enough flipping samples age out that fewer than two
            // flips remain in the window.
            if (flips >= BELT_SHAKE_MIN_FLIPS) return BELT_UNSTABLE;
            return raw;
        }
    }

    private static int readSafetyBeltStatusRaw(android.content.Context ctx, int area) {
        // 先走仪表 1007，只接受 0-3 合法值
        try {
            // 仪表 1007 主/副驾 FID：CAN 普通/CAN FD 两套，批量读后过滤合法值
            int[] beltFidsInstr = (area == 2)
                    ? new int[] { BELT_FID_INSTR_DEPUTY_CANFD, BELT_FID_INSTR_DEPUTY_NORMAL }
                    : new int[] { BELT_FID_INSTR_MAIN_CANFD, BELT_FID_INSTR_MAIN_NORMAL };
            // A null array or any value outside 0..3, including failure markers, moves on to the
            // seat-belt device type.
            int[] rInstr = batchReadInts(ctx, INSTRUMENT_DEVICE_TYPE, beltFidsInstr);
            if (rInstr != null) {
                for (int i = 0; i < rInstr.length && i < beltFidsInstr.length; i++) {
                    if (rInstr[i] >= 0 && rInstr[i] <= 3) return rInstr[i];
                }
            }
        } catch (Throwable t) { android.util.Log.w("BydAutoBridge", "读仪表安全带失败 area=" + area, t); }
        // safetybelt 1042 兜底
        try {
            // The deputy fallback reads a single id and caches nothing.
            if (area == 2) {
                int[] r = batchReadInts(ctx, SAFETY_BELT_DEVICE_TYPE,
                        new int[] { BELT_FID_DEPUTY });
                if (r != null && r.length > 0 && r[0] >= 0 && r[0] <= 3) return r[0];
                return Integer.MIN_VALUE;
            }
            Integer cached = beltMainFid;
            // Until a hit is cached, both main-driver candidates are read together, normal id
            // first, unlike the other pairs in this class.
            int[] fids = (cached != null)
                    ? new int[] { cached }
                    : new int[] { BELT_FID_MAIN_NORMAL, BELT_FID_MAIN_CANFD };
            int[] r = batchReadInts(ctx, SAFETY_BELT_DEVICE_TYPE, fids);
            if (r == null) return Integer.MIN_VALUE;
            for (int i = 0; i < r.length && i < fids.length; i++) {
                if (r[i] >= 0 && r[i] <= 3) {
                    // The first id to give 0..3 is stored and used alone afterwards. Once it is
                    // cached, a failing read returns Integer.MIN_VALUE without probing the other
                    // candidate.
                    if (cached == null) beltMainFid = fids[i];
                    return r[i];
                }
            }
        } catch (Throwable t) { android.util.Log.w("BydAutoBridge", "读安全带失败 area=" + area, t); }
        return Integer.MIN_VALUE;
    }

    // Registers a dynamic proxy implementing the listener interface. listenerProxy is stored only
    // after registerListener succeeds, and any failure returns false.
    public static boolean registerGlobalListener(android.content.Context ctx, EventCallback callback) {
        try {
            // Unregistering first keeps at most one proxy registered through this class.
            unregisterGlobalListener(ctx);
            Object mgr = getManager(ctx);
            if (mgr == null) return false;

            Class<?> listenerCls = Class.forName("android.hardware.BYDAutoManager$OnBYDAutoListener");
            Object proxy = java.lang.reflect.Proxy.newProxyInstance(
                BydAutoBridge.class.getClassLoader(),
                new Class<?>[] { listenerCls },
                (p, method, args) -> {
                    // Arguments are unpacked defensively, with non-Integer ids becoming 0. equals
                    // and hashCode use identity so the manager can match the same proxy on
                    // unregister, and every other method, including toString, returns null.
                    String name = method.getName();
                    if ("onChanged".equals(name) && args != null && args.length >= 3) {
                        int dt = args[0] instanceof Integer ? (Integer) args[0] : 0;
                        int fid = args[1] instanceof Integer ? (Integer) args[1] : 0;
                        Object val = args[2];
                        callback.onChanged(dt, fid, val);
                    } else if ("onError".equals(name) && args != null && args.length >= 2) {
                        int code = args[0] instanceof Integer ? (Integer) args[0] : 0;
                        String msg = args[1] == null ? "" : String.valueOf(args[1]);
                        callback.onError(code, msg);
                    } else if ("equals".equals(name) && args != null && args.length == 1) {
                        return p == args[0];
                    } else if ("hashCode".equals(name)) {
                        return System.identityHashCode(p);
                    }
                    return null;
                });

            Method regListener = mgr.getClass().getMethod("registerListener", listenerCls);
            regListener.invoke(mgr, proxy);
            listenerProxy = proxy;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Does nothing when no proxy is stored or no manager is available. listenerProxy is cleared
    // only after the unregister call succeeds, so a failed attempt can be retried later.
    public static void unregisterGlobalListener(android.content.Context ctx) {
        try {
            Object mgr = getManager(ctx);
            if (mgr == null || listenerProxy == null) return;
            Class<?> listenerCls = Class.forName("android.hardware.BYDAutoManager$OnBYDAutoListener");
            Method unreg = mgr.getClass().getMethod("unregisterListener", listenerCls);
            unreg.invoke(mgr, listenerProxy);
            listenerProxy = null;
        } catch (Throwable ignored) { /* 沉默 */ }
    }

    // The proxy currently registered with the manager, or null; shared by the register and
    // unregister methods.
    private static volatile Object listenerProxy;

    /** getChannelMode 公开访问当前决策，诊断用。 */
    public static int getChannelMode() { return channelMode; }
}
