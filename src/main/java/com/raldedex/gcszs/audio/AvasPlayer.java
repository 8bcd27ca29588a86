/*
 * Plays short tone patterns on a sound device and toggles an engine-sound switch by writing
 * (device, field id, value) integers. Writes go through ShizukuAutoReader, or through a system
 * service named "auto" that is reached by reflection. The constructor looks up that service and
 * its setInt method once, and isAvailable requires both before play or stop will drive the device.
 * play starts a PatternRunner thread; it enables the device, sets AVAH, steps FID_AVAS_TEST_MUTE
 * between pitch values with sleeps, and always finishes with fullStop in its finally block. The
 * raw* methods pass numbers or calls straight to the service and turn every outcome into a string
 * instead of throwing. The engine-voice pulse holds a static lock while it reads a state and, when
 * that state is 1, writes 0 and then 1 a second later.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;

import com.raldedex.gcszs.util.DebugEvents;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * AvasPlayer — BYD VAS 调试音（人工提示音）播放器
 *
 * 技术架构：
 *   - 通过系统服务 "auto" 的 setInt 反射，或 ShizukuAutoReader（Shizuku / 直连）写入
 *   - DEV_VAS = 1002 (VAS 控制设备)
 *   - FID_AVAS_TEST_MUTE = -1442840316 (测试位：写 0/1/2 控制音高)
 *   - AVAH = 1855389712 (播放位)
 *
 * 失败降级：
 *   - setInt 调用异常 → 跳过，不崩
 *   - 无 setInt 方法 → 跳过
 *
 * 音效模式：
 *   0=叮咚 1=咚叮 2=三连叫 3=快速急促 4=长鸣 5=商店叮 6=警报 7=号角
 */
public class AvasPlayer {

    // ===== VAS 设备控制常量 =====
    static final int DEV_VAS                = 1002;
    /**
     * During patterns this field selects the pitch: 0 silences, 1 and 2 pick the two tones. enable
     * also sets it to 1 and fullStop clears it.
     */
    public static final int FID_AVAS_TEST_MUTE = -1442840316;
    /**
     * Each pattern writes AVAH to 1 after enable, and fullStop clears it last. enable never
     * touches it, so no pattern sounds until that explicit write.
     */
    static final int AVAH                   = 1855389712;
    static final int TEST_AVAS = FID_AVAS_TEST_MUTE;

    // ===== 引擎音 FID =====
    public static final int DEV_ENGINE                  = 1012;
    public static final int FID_ENGINE_SIMULATOR_SOURCE = 1223688208;
    // 引擎音状态：读回 1 表示引擎音开启。
    public static final int FID_ENGINE_VOICE_STATE      = 1223688202;
    // 引擎音开关：写 0 关、写 1 开。
    public static final int FID_ENGINE_VOICE_SET        = 1043333152;

    /**
     * note and the pattern methods write these values into FID_AVAS_TEST_MUTE. rest writes SILENCE
     * between notes while AVAH stays at 1.
     */
    static final int PITCH_A = 1;   // FID_AVAS_TEST_MUTE 写 1
    static final int PITCH_B = 2;   // FID_AVAS_TEST_MUTE 写 2
    static final int SILENCE = 0;

    // ===== 出声路线 =====
    //   0 AUTO：Shizuku 可用则走 Shizuku，否则签名直连
    //   1 ROUTE_S（Shizuku）
    //   2 ROUTE_D（签名直连）
    private static final int ROUTE_AUTO = 0;
    /**
     * readEngineVoiceState and writeEngineVoice compare against these codes. Any value other than
     * ROUTE_S or ROUTE_D takes the automatic branch.
     */
    private static final int ROUTE_S = 1;
    private static final int ROUTE_D = 2;

    // ===== 音效模式 =====
    public static final int PATTERN_DING_DONG       = 0;
    /**
     * Pattern ids are the case labels in PatternRunner.run. An id of 8 or more matches no case, so
     * that thread only runs its finally block.
     */
    public static final int PATTERN_DONG_DING       = 1;
    public static final int PATTERN_TRIPLE_BEEP     = 2;
    public static final int PATTERN_RAPID_ALT       = 3;
    public static final int PATTERN_LONG_CHIME      = 4;
    public static final int PATTERN_SHOP_CHIME      = 5;
    public static final int PATTERN_ALARM           = 6;
    public static final int PATTERN_FANFARE         = 7;

    /**
     * play returns at once for any negative id such as PATTERN_NONE, and nothing starts.
     * PATTERN_COUNT is one past the highest id, 7.
     */
    public static final int PATTERN_NONE = -1;
    public static final int PATTERN_COUNT = 8;

    // ===== 状态 =====
    private final Context ctx;
    /**
     * Only the constructor assigns this field. It stays null when the service is missing or its
     * lookup throws.
     */
    private Object mgr;
    private Method setIntMethod;
    /**
     * These fields are volatile because play and stop run on the caller's thread, while
     * PatternRunner reads playing and clears both fields from its own thread.
     */
    private volatile Thread playThread;
    private volatile boolean playing;

    /**
     * Lookup failures are swallowed and leave mgr or setIntMethod null. availabilityInfo and
     * isAvailable report that state later.
     */
    public AvasPlayer(Context ctx) {
        this.ctx = ctx;
        try {
            mgr = ctx.getSystemService("auto");
            if (mgr != null) {
                setIntMethod = mgr.getClass().getMethod("setInt", int.class, int.class, int.class);
            }
        } catch (Exception e) { /* 反射失败静默 */ }
    }

    /**
     * 枚举系统服务 "auto" 的全部方法签名（getDeclaredMethods，含非 public / 参数类型）。
     * 返回多行字符串：每行 "methodName[paramType1, paramType2, ...]"。
     */
    public String enumServiceMethods() {
        if (mgr == null) return "系统服务 auto 不存在";
        StringBuilder sb = new StringBuilder();
        try {
            // getDeclaredMethods lists only the runtime class's own methods, not inherited ones.
            Method[] ms = mgr.getClass().getDeclaredMethods();
            for (Method m : ms) {
                // Arrays.toString of the parameter classes yields lines such as "setInt[int, int,
                // int]".
                sb.append(m.getName()).append(Arrays.toString(m.getParameterTypes())).append("\n");
            }
        } catch (Throwable t) {
            sb.append("枚举异常: ").append(t);
        }
        return sb.toString();
    }

    /**
     * 纯数字透传 setInt(int device, int fid, int val)。
     *   Shizuku 渠道走 Shizuku；否则先直连 autoservice，失败再回退 auto.setInt 反射。
     *   异常返回 "异常: ..."。
     */
    public String rawSetInt(int oid, int fid, int num) {
        // Order of attempts: the Shizuku channel returns its result as is. Otherwise a direct
        // write result of Long.MIN_VALUE counts as failure, and the reflective setInt runs
        // instead.
        try {
            // 渠道 Shizuku
            if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
                return "Shizuku返回=" + ShizukuAutoReader.writeFid(oid, fid, num);
            }
            // 优先直连 autoservice
            long direct = ShizukuAutoReader.writeFidDirect(oid, fid, num);
            if (direct != Long.MIN_VALUE) return "直连autoservice返回=" + direct;
            if (setIntMethod == null) return "无setInt方法且autoservice直连失败";
            // invoke boxes the three ints. rr is whatever setInt returns, or null if setInt is
            // void.
            Object rr = setIntMethod.invoke(mgr, oid, fid, num);
            return "auto.setInt回退=" + rr;
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /**
     * 纯数字透传 getInt(int device, int fid)，走系统服务 getInt 反射。
     *   异常返回 "异常: ..."（含 getCause 链）。
     */
    public String rawGetInt(int oid, int fid) {
        try {
            if (mgr == null) return "无auto服务";
            // The method is looked up on every call and only public methods are found, so a
            // non-public getInt yields "无getInt方法".
            Method gm = mgr.getClass().getMethod("getInt", int.class, int.class);
            Object rr = gm.invoke(mgr, oid, fid);
            return "返回=" + rr;
        } catch (java.lang.NoSuchMethodException nsme) {
            return "无getInt方法";
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /**
     * 同 rawGetInt，但找不到 public 方法时改用 getDeclaredMethod + setAccessible(true)。
     */
    public String rawGetIntDeclared(int oid, int fid) {
        try {
            if (mgr == null) return "无auto服务";
            Method gm;
            try {
                gm = mgr.getClass().getMethod("getInt", int.class, int.class);
            } catch (java.lang.NoSuchMethodException nme) {
                // getDeclaredMethod searches only the runtime class, and setAccessible lets invoke
                // reach a non-public method. If both lookups fail, the outer catch formats the
                // NoSuchMethodException through fullCause.
                gm = mgr.getClass().getDeclaredMethod("getInt", int.class, int.class);
                gm.setAccessible(true);
            }
            Object rr = gm.invoke(mgr, oid, fid);
            return "返回=" + rr;
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /** 追根因：链上最多 5 层 cause 的类名+消息。 */
    private static String fullCause(Throwable t) {
        // Example: an InvocationTargetException wrapping IllegalStateException("x") gives
        // "InvocationTargetException: null → IllegalStateException: x". The depth cap of 5 bounds
        // the string on long chains.
        StringBuilder sb = new StringBuilder();
        java.lang.Throwable cur = t;
        int depth = 0;
        while (cur != null && depth < 5) {
            if (sb.length() > 0) sb.append(" → ");
            sb.append(cur.getClass().getSimpleName()).append(": ").append(cur.getMessage());
            cur = cur.getCause();
            depth++;
        }
        return sb.toString();
    }

    /**
     * 纯透传：对系统服务 "auto" 任意方法按参数的运行时类型查找（public → declared）并 invoke。
     */
    public String rawCall(String method, Object... params) {
        try {
            if (mgr == null) return "系统服务 auto 不存在";
            Class<?>[] pt = new Class<?>[params.length];
            // Parameter types are taken from the runtime classes, so an Integer argument searches
            // for a method taking Integer, not int. Primitive signatures need rawCallNativeInt.
            for (int i = 0; i < params.length; i++) pt[i] = params[i].getClass();
            Method m = findMethod(method, pt);
            Object r = m.invoke(mgr, params);
            return "返回=" + r;
        } catch (java.lang.NoSuchMethodException nsme) {
            return "无此方法: " + method;
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /**
     * 方法名 + N 个 int：查找 methodName(int×N) 并传入 int 值。
     */
    public String rawCallNativeInt(String method, int... intParams) {
        try {
            if (mgr == null) return "系统服务 auto 不存在";
            Class<?>[] pt = new Class<?>[intParams.length];
            // Each slot is int.class, so the lookup matches only methods declared with primitive
            // int parameters.
            for (int i = 0; i < intParams.length; i++) pt[i] = int.class;
            Method m = findMethod(method, pt);
            // int[] 转 Object[]，反射 invoke 会自动 unbox
            Object r = m.invoke(mgr, toObj(intParams));
            return "返回=" + r;
        } catch (java.lang.NoSuchMethodException nsme) {
            return "无此方法: " + method;
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /**
     * 查找 methodName(int, int[], int[]) 并调用。
     */
    public String rawCallIntArray(String method, int first, int[] arr1, int[] arr2) {
        try {
            if (mgr == null) return "系统服务 auto 不存在";
            // The array arguments are passed by reference to the invoked method.
            Method m = findMethod(method, new Class<?>[]{int.class, int[].class, int[].class});
            Object r = m.invoke(mgr, first, arr1, arr2);
            return "返回=" + r;
        } catch (java.lang.NoSuchMethodException nsme) {
            return "无此方法: " + method;
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /** 查找 methodName(int, int[]) 并调用 */
    public String rawCallIntArray(String method, int first, int[] arr) {
        try {
            if (mgr == null) return "系统服务 auto 不存在";
            Method m = findMethod(method, new Class<?>[]{int.class, int[].class});
            Object r = m.invoke(mgr, first, arr);
            return "返回=" + r;
        } catch (java.lang.NoSuchMethodException nsme) {
            return "无此方法: " + method;
        } catch (Throwable t) {
            return "异常: " + fullCause(t);
        }
    }

    /**
     * getMethod also finds inherited public methods. The fallback searches only the runtime
     * class's declared methods and makes the match accessible. If both fail, NoSuchMethodException
     * reaches the caller, which reports "无此方法".
     */
    private Method findMethod(String name, Class<?>[] paramTypes) throws NoSuchMethodException {
        try {
            return mgr.getClass().getMethod(name, paramTypes);
        } catch (java.lang.NoSuchMethodException ignored) {
            Method m = mgr.getClass().getDeclaredMethod(name, paramTypes);
            m.setAccessible(true);
            return m;
        }
    }

    /**
     * Example: {3, 7} becomes Object[]{Integer 3, Integer 7}.
     */
    private static Object[] toObj(int[] a) {
        Object[] o = new Object[a.length];
        for (int i = 0; i < a.length; i++) o[i] = a[i];
        return o;
    }

    // =============================================
    // 主控

    public void play(int pattern) {
        // stop runs first, so any earlier runner is interrupted and the device bits are cleared
        // before a new thread starts.
        stop();
        if (pattern < 0 || !isAvailable()) return;
        // playing is set before start, so the loop checks in a pattern see true from the first
        // iteration.
        playing = true;
        playThread = new Thread(new PatternRunner(pattern));
        playThread.start();
    }

    public void stop() {
        // This is captured before playing is cleared, so fullStop is sent only if something was
        // playing or a thread was registered. Calling stop when idle writes nothing.
        boolean started = playing || playThread != null;
        playing = false;
        // One local copy: the runner's setPlayingDone nulls playThread while this waits.
        Thread t = playThread;
        if (t != null) {
            t.interrupt();
            // The wait is at most 500 ms. If the runner is still busy afterwards, playThread is
            // cleared anyway, and that runner's setPlayingDone then leaves the fields alone.
            try { t.join(500); } catch (InterruptedException ignored) {}
            playThread = null;
        }
        // This repeats the runner's own final fullStop, so the bits are cleared even when the join
        // timed out.
        if (started && isAvailable()) fullStop();
    }

    // =============================================
    // 内部：启用 / 停止

    /**
     * DEV_VAS 设备启用链：6 个 setInt 固定值。
     *   -1442840248 = 1
     *   -1442840254 = 1
     *   -1442840294 = 1
     *   -1442840316 = 1
     *   -1442840207 = 1
     *   -1442840290 = 0
     */
    void enable() {
        // Five fields are set to 1 and one to 0, in this order, all on DEV_VAS through si. AVAH is
        // not among them.
        si(-1442840248, 1);
        si(-1442840254, 1);
        si(-1442840294, 1);
        si(FID_AVAS_TEST_MUTE, 1);
        si(-1442840207, 1);
        si(-1442840290, 0);
    }

    /**
     * 全关：各启用位写 0，最后关 AVAH（播放位）。
     */
    void fullStop() {
        // Clears the five fields that enable sets to 1, then AVAH. The field enable writes 0 is
        // left as it is. Each write swallows its own failure, so the remaining writes still run.
        si(-1442840248, 0);
        si(-1442840254, 0);
        si(-1442840294, 0);
        si(FID_AVAS_TEST_MUTE, 0);
        si(-1442840207, 0);
        si(AVAH, 0);
    }

    /**
     * 全关，吞掉所有异常。
     */
    public void stopAll() {
        // Neither playing nor playThread changes here, so a running pattern goes on with its next
        // steps.
        try {
            fullStop();
        } catch (Throwable ignored) {}
    }

    /**
     * stopEngineSounds：对引擎音做一次关→开脉冲（自动路线），并记录调试事件。
     */
    public void stopEngineSounds() {
        // A result of exactly "skip(dedupe)" suppresses the debug event. Every other result is
        // logged, including the other skip strings.
        String s = pulseEngineVoice(true, ROUTE_AUTO);
        if ("skip(dedupe)".equals(s)) return;
        try { DebugEvents.emit(ctx, "关闭引擎音", "引擎音脉冲 " + s); } catch (Throwable ignored) {}
    }

    /**
     * stopEngineSoundsForce：补发一次引擎音脉冲（自动路线），并记录调试事件。
     */
    public void stopEngineSoundsForce() {
        // This variant logs whatever string the pulse returns.
        String s = pulseEngineVoice(false, ROUTE_AUTO);
        try { DebugEvents.emit(ctx, "关闭引擎音", "引擎音脉冲(补发) " + s); } catch (Throwable ignored) {}
    }

    /**
     * pulseEngineVoice：先读引擎音状态，仅当状态为 1 时写 0 → 等 1s → 写 1，并写时间戳。
     *   读状态失败或状态不为 1 时返回 skip。PULSE_LOCK 保证同一时刻只有一次脉冲。
     */
    private static final Object PULSE_LOCK = new Object();
    /**
     * The lock is held across the one-second sleep, so a concurrent caller waits that long plus
     * the I/O. Example: state 1 writes 0, sleeps, writes 1 and returns "pulse(S=... -> S=...)".
     * State 0 returns "skip(state=0)".
     */
    public  String pulseEngineVoice(boolean dedupeWindow, int route) {
        synchronized (PULSE_LOCK) {
            int st = readEngineVoiceState(route);
            if (st == Integer.MIN_VALUE) return "skip(读状态失败)";
            if (st != 1) return "skip(state=" + st + ")";
            String closeR = writeEngineVoice(0, route);
            // An interrupt cuts the sleep short but restores the interrupt flag and still writes
            // 1, so the switch is not left at 0.
            try { Thread.sleep(1000L); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            String openR  = writeEngineVoice(1, route);
            // The stamp is written only after a pulse that was actually sent.
            try { writeMuteStamp(System.currentTimeMillis()); } catch (Throwable ignored) {}
            return "pulse(" + closeR + " -> " + openR + ")";
        }
    }

    /** 按路线读引擎音状态；自动路线先试 Shizuku，失败再直连。失败返回 Integer.MIN_VALUE。 */
    private int readEngineVoiceState(int route) {
        try {
            long v;
            if (route == ROUTE_S) {
                v = ShizukuAutoReader.readFid(DEV_ENGINE, FID_ENGINE_VOICE_STATE, 5);
            } else if (route == ROUTE_D) {
                v = ShizukuAutoReader.readFidDirect(DEV_ENGINE, FID_ENGINE_VOICE_STATE, 5);
            } else {
                // In the automatic route, Shizuku is tried only when it is both available and
                // granted. Otherwise v starts at the failure marker and falls through to the
                // direct read.
                if (ShizukuAutoReader.available() && ShizukuAutoReader.granted()) {
                    v = ShizukuAutoReader.readFid(DEV_ENGINE, FID_ENGINE_VOICE_STATE, 5);
                } else {
                    v = Long.MIN_VALUE;
                }
                // Shizuku 不可用或读失败 -> 兜底直连读。
                if (v == Long.MIN_VALUE) v = ShizukuAutoReader.readFidDirect(DEV_ENGINE, FID_ENGINE_VOICE_STATE, 5);
            }
            // Long.MIN_VALUE is the failure marker from ShizukuAutoReader and maps to
            // Integer.MIN_VALUE. Any other value is narrowed with an int cast.
            return v == Long.MIN_VALUE ? Integer.MIN_VALUE : (int) v;
        } catch (Throwable ignored) { return Integer.MIN_VALUE; }
    }

    /** 按路线写引擎音开关，返回 S=/D=/A= 标记的结果；Shizuku / 直连异常时回退 auto.setInt。 */
    private String writeEngineVoice(int val, int route) {
        try {
            // ROUTE_S returns the Shizuku result without checking it. ROUTE_D returns "D-FAIL" on
            // a failed direct write without trying setInt. Only exceptions, or a failed direct
            // write in the automatic route, reach the setInt block below.
            if (route == ROUTE_S) return "S=" + ShizukuAutoReader.writeFid(DEV_ENGINE, FID_ENGINE_VOICE_SET, val);
            if (route == ROUTE_D) {
                long rd = ShizukuAutoReader.writeFidDirect(DEV_ENGINE, FID_ENGINE_VOICE_SET, val);
                return rd != Long.MIN_VALUE ? "D=" + rd : "D-FAIL(直连不可用)";
            }
            if (ShizukuAutoReader.available() && ShizukuAutoReader.granted()) {
                return "S=" + ShizukuAutoReader.writeFid(DEV_ENGINE, FID_ENGINE_VOICE_SET, val);
            }
            // Shizuku 不可用 -> 兜底直连写。
            long rd = ShizukuAutoReader.writeFidDirect(DEV_ENGINE, FID_ENGINE_VOICE_SET, val);
            if (rd != Long.MIN_VALUE) return "D=" + rd;
        } catch (Throwable ignored) {
            // 落到下方 auto.setInt 回退
        }
        // This is the last resort: reflective setInt when the service was found. A failure here is
        // reported by exception class name.
        try {
            if (mgr != null && setIntMethod != null) {
                Object r = setIntMethod.invoke(mgr, DEV_ENGINE, FID_ENGINE_VOICE_SET, val);
                return "A=" + r;
            }
            return "FAIL(无可用写入通道)";
        } catch (Throwable t) { return "A-FAIL=" + t.getClass().getSimpleName(); }
    }

    // 静音写入去重窗口：内存时间戳与磁盘时间戳取较大者，15s 内不重复写。
    private static final long AVAS_MUTE_DEDUPE_MS = 15_000L;
    /**
     * This value is static, so all instances share it. The file copy carries the stamp across
     * process restarts.
     */
    private static volatile long lastAvasMuteMs = 0L;
    private static final Object MUTE_STAMP_LOCK = new Object();
    private static final String MUTE_STAMP_FILE = "avas_test_mute_stamp.txt";

    /** 在去重窗口内返回 false；否则更新时间戳并返回 true。 */
    private boolean shouldWriteMute() {
        // Example: last=100000 and now=110000 gives a gap of 10000 < 15000, so false. now=116000
        // returns true and stores 116000.
        long now = System.currentTimeMillis();
        synchronized (MUTE_STAMP_LOCK) {
            long disk = readMuteStamp();
            // 同步 disk（app 重启后 lastAvasMuteMs 归零）。
            long last = Math.max(lastAvasMuteMs, disk);
            // The now >= last check means a stored stamp later than the current clock does not
            // block the write.
            if (now >= last && now - last < AVAS_MUTE_DEDUPE_MS) return false;
            lastAvasMuteMs = now;
            writeMuteStamp(now);
            return true;
        }
    }

    /**
     * If getFilesDir fails this returns null, and both the reader and the writer then treat the
     * stamp as absent.
     */
    private File muteStampFile() {
        try { return new File(ctx.getFilesDir(), MUTE_STAMP_FILE); }
        catch (Throwable t) { return null; }
    }
    private long readMuteStamp() {
        File f = muteStampFile();
        // A missing file, an empty file or unparsable content all read as 0, which never falls
        // inside the window.
        if (f == null || !f.exists()) return 0L;
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
            String line = br.readLine();
            return line == null ? 0L : Long.parseLong(line.trim());
        } catch (Throwable t) { return 0L; }
    }
    private void writeMuteStamp(long v) {
        File f = muteStampFile();
        if (f == null) return;
        // The file is overwritten (append false) with the decimal millis and no newline.
        // readMuteStamp parses the first line.
        try (java.io.FileWriter w = new java.io.FileWriter(f, false)) {
            w.write(Long.toString(v));
        } catch (Throwable ignored) {}
    }

    /**
     * stopEngineSoundsRouteS（路线S=Shizuku）：引擎音脉冲 + 记录含路线信息的事件。
     */
    public void stopEngineSoundsRouteS() {
        // The route is fixed to Shizuku, so a failed read returns a skip without falling back to
        // the direct route.
        String s = pulseEngineVoice(false, ROUTE_S);
        try { DebugEvents.emit(ctx, "停止引擎音-路线S", "Shizuku 引擎音脉冲 " + s); } catch (Throwable ignored) {}
    }

    /**
     * stopEngineSoundsRouteD（路线D=签名直连）：引擎音脉冲 + 记录含路线信息的事件。
     */
    public void stopEngineSoundsRouteD() {
        // The route is fixed to direct, so Shizuku is never tried here.
        String s = pulseEngineVoice(false, ROUTE_D);
        try { DebugEvents.emit(ctx, "停止引擎音-路线D", "签名直连 引擎音脉冲 " + s); } catch (Throwable ignored) {}
    }

    /** 向 DEV_VAS 设备写单个 fid。 */
    void si(int fid, int val) {
        // Every pattern write goes through here, always to DEV_VAS.
        setValue(DEV_VAS, fid, val);
    }

    /** Shizuku 渠道走 Shizuku；否则先直连 autoservice，失败回退 setInt 反射。 */
    void setValue(int dev, int fid, int val) {
        try {
            // 渠道 Shizuku（返回值不消费）。
            if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
                ShizukuAutoReader.writeFid(dev, fid, val);
                return;
            }
            // Outside the Shizuku channel, any direct result other than Long.MIN_VALUE counts as
            // success, and setInt is skipped.
            if (ShizukuAutoReader.writeFidDirect(dev, fid, val) != Long.MIN_VALUE) return;
            // 直连失败回退到 setIntMethod 反射。
            if (setIntMethod != null) setIntMethod.invoke(mgr, dev, fid, val);
        } catch (Exception ignored) {}
    }

    @Deprecated
    private String writeAvasTestMute(boolean mute) {
        return "deprecated(已停用：测试位会引发个别固件持续啸叫)";
    }

    // =============================================
    // 诊断

    public String availabilityInfo() {
        // Checks the same two fields as isAvailable, in the same order, and names the first one
        // missing.
        if (mgr == null) return "系统服务 auto 不存在";
        if (setIntMethod == null) return "auto 服务无 setInt 方法";
        return "auto 服务可用";
    }

    /**
     * setIntMethod is required even though writes may go through Shizuku or the direct route. play
     * and stop's fullStop both depend on this check.
     */
    public boolean isAvailable() {
        return mgr != null && setIntMethod != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    // =============================================
    // 内部：放音线程

    void setPlayingDone() {
        // A runner that stop() gave up waiting for leaves a newer pattern's state alone.
        if (playThread != Thread.currentThread()) return;
        // Reached from the runner's finally after fullStop, so playing turns false only once the
        // device bits are already cleared.
        playing = false;
        playThread = null;
    }

    /**
     * Each pattern method calls enable, waits briefly, then sets AVAH=1 and the pitch. stop's
     * interrupt makes a sleep throw InterruptedException, which leads to finally. The looping
     * patterns also check isPlaying, so clearing playing stops them at the next iteration.
     */
    private class PatternRunner implements Runnable {
        private final int pattern;

        PatternRunner(int pattern) {
            this.pattern = pattern;
        }

        @Override
        public void run() {
            try {
                switch (pattern) {
                    case PATTERN_DING_DONG:   playDingDong(); break;
                    case PATTERN_DONG_DING:   playDongDing(); break;
                    case PATTERN_TRIPLE_BEEP: playTripleBeep(); break;
                    case PATTERN_RAPID_ALT:   playRapidAlt(); break;
                    case PATTERN_LONG_CHIME:  playLongChime(); break;
                    case PATTERN_SHOP_CHIME:  playShopChime(); break;
                    case PATTERN_ALARM:       playAlarm(); break;
                    case PATTERN_FANFARE:     playFanfare(); break;
                }
            } catch (InterruptedException e) {
                // 中断
            } finally {
                // fullStop runs before setPlayingDone, so isPlaying stays true until the bits are
                // cleared. This holds for normal ends, interrupts and unknown ids alike.
                fullStop();
                setPlayingDone();
            }
        }

        /** 叮咚：A 400ms → B 600ms，结束 */
        private void playDingDong() throws InterruptedException {
            // Total time before fullStop is about 100 + 400 + 600 = 1100 ms.
            enable();
            Thread.sleep(100);
            si(FID_AVAS_TEST_MUTE, PITCH_A);
            si(AVAH, 1);
            Thread.sleep(400);
            si(FID_AVAS_TEST_MUTE, PITCH_B);
            Thread.sleep(600);
        }

        /** 咚叮：B 600ms → A 400ms，结束 */
        private void playDongDing() throws InterruptedException {
            enable();
            Thread.sleep(100);
            si(FID_AVAS_TEST_MUTE, PITCH_B);
            si(AVAH, 1);
            Thread.sleep(600);
            si(FID_AVAS_TEST_MUTE, PITCH_A);
            Thread.sleep(400);
        }

        /** 三连叫：A 各 200ms，间隔 200ms，重复 3 次 */
        private void playTripleBeep() throws InterruptedException {
            // fullStop clears the enable bits, so each round enables again. One round takes about
            // 50 + 200 + 200 = 450 ms, and three rounds about 1350 ms.
            for (int i = 0; i < 3 && isPlaying(); i++) {
                enable();
                Thread.sleep(50);
                si(FID_AVAS_TEST_MUTE, PITCH_A);
                si(AVAH, 1);
                Thread.sleep(200);
                fullStop();
                Thread.sleep(200);
            }
        }

        /** 快速急促：A-B-A-B-A-B，各 200ms */
        private void playRapidAlt() throws InterruptedException {
            enable();
            Thread.sleep(100);
            si(AVAH, 1);
            // An even i picks PITCH_A, so the order is A, B, A, B, A, B: six 200 ms steps, about
            // 1200 ms.
            for (int i = 0; i < 6 && isPlaying(); i++) {
                si(FID_AVAS_TEST_MUTE, i % 2 == 0 ? PITCH_A : PITCH_B);
                Thread.sleep(200);
            }
        }

        /** 长鸣：B 持续 500ms，A 持续 800ms，结束 */
        private void playLongChime() throws InterruptedException {
            enable();
            Thread.sleep(100);
            si(FID_AVAS_TEST_MUTE, PITCH_B);
            si(AVAH, 1);
            Thread.sleep(500);
            si(FID_AVAS_TEST_MUTE, PITCH_A);
            Thread.sleep(800);
        }

        /** 商店叮：A 200ms、A 200ms、B 300ms、B 400ms，间隔 120ms，结束 */
        private void playShopChime() throws InterruptedException {
            enable();
            Thread.sleep(100);
            si(AVAH, 1);
            // AVAH stays at 1 throughout, and the gaps come from rest writing SILENCE into the
            // pitch field.
            note(PITCH_A, 200); rest(120);
            note(PITCH_A, 200); rest(120);
            note(PITCH_B, 300); rest(120);
            note(PITCH_B, 400);
        }

        /** 警报：A-B 交替，各 300ms，重复 4 次 */
        private void playAlarm() throws InterruptedException {
            enable();
            Thread.sleep(100);
            si(AVAH, 1);
            // Four rounds of A then B at 300 ms each come to about 2400 ms after the initial 100
            // ms.
            for (int i = 0; i < 4 && isPlaying(); i++) {
                note(PITCH_A, 300);
                note(PITCH_B, 300);
            }
        }

        /** 号角：A-A-A(短) B(长) B(极长)，结束 */
        private void playFanfare() throws InterruptedException {
            enable();
            Thread.sleep(100);
            si(AVAH, 1);
            // Total: 100 + 3 × (150 + 80) + 300 + 100 + 600 = 1790 ms.
            note(PITCH_A, 150); rest(80);
            note(PITCH_A, 150); rest(80);
            note(PITCH_A, 150); rest(80);
            note(PITCH_B, 300); rest(100);
            note(PITCH_B, 600);
        }

        /**
         * note does not check isPlaying itself. An interrupt from stop ends it through the sleep.
         */
        private void note(int pitch, int durationMs) throws InterruptedException {
            si(FID_AVAS_TEST_MUTE, pitch);
            Thread.sleep(durationMs);
        }

        private void rest(int durationMs) throws InterruptedException {
            // SILENCE is 0, which mutes the tone without clearing AVAH, so the next note needs no
            // new enable.
            si(FID_AVAS_TEST_MUTE, SILENCE);
            Thread.sleep(durationMs);
        }
    }
}
