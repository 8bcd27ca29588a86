/*
 * Drives surround-view cameras entirely through reflection, resolving AVMCamera and BmmCameraInfo
 * and falling back to adding bmmcamera.jar to this class's loader, with failures recorded in a
 * shared lastError instead of thrown. Callers map a name to a numeric id, open it for an integer
 * session handle, attach a texture or surface, call start, and later call stop and close. Sessions
 * live in a static map keyed by handle, and several may hold the same AVMCamera object, so stop
 * and close count users before touching it. Frame and event callbacks are dynamic proxies that fan
 * each call out to every session sharing that object.
 */
package com.raldedex.gcszs.mirror;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EM 环视直驱桥：全反射调用车机私有类 android.hardware.AVMCamera 与
 * android.hardware.BmmCameraInfo，找不到时把 bmmcamera.jar 加入本 app 的 ClassLoader 再试。
 *
 * 不碰任何直接类型引用，AVMCamera 缺失时各方法只返回失败值，不会让宿主崩。
 */
public final class EmAvmBridge {
    private EmAvmBridge() {}
    /**
     * All state below is static, so every caller of this singleton shares the same sessions,
     * cached classes and lastError.
     */
    public static final EmAvmBridge INSTANCE = new EmAvmBridge();

    private static final String TAG = "EmAvm";
    private static final String CLASS_AVM = "android.hardware.AVMCamera";
    private static final String CLASS_BMM = "android.hardware.BmmCameraInfo";
    /**
     * Read only when the classes are not already loadable; see ensureJar.
     */
    private static final String JAR_PATH = "/system/framework/bmmcamera.jar";

    /** 可选的 class_name 列表。 */
    private static final String[] NAMES = {
            "rear", "front", "left", "right", "pano_h", "pano_l", "apa", "byd_apa", "dms"
    };

    /** 一路生命周期。AVMCamera 实例 + 各类注册的业务回调句柄。 */
    static final class Session {
        /**
         * Several sessions may hold the same instance; stop, close and both proxies compare it by
         * identity.
         */
        final Object avm;
        final int camera;     // 打开它的数字摄像头 id
        Object previewCb;     // IPreviewCallback 代理
        Object eventCb;       // IEventCallback 代理
        /**
         * The proxies read these on each callback, so swapping a listener takes effect on the next
         * call without registering again.
         */
        FrameListener frameListener;
        EventListener eventListener;
        Surface surface;      // 强引用：防 GC
        SurfaceTexture texture;
        /**
         * Volatile because the proxy writes them from whatever thread the camera calls back on,
         * while the getters may read them from another thread.
         */
        volatile byte[] frame;
        volatile int w, h, format;
        volatile long ts;
        Session(Object avm, int camera) { this.avm = avm; this.camera = camera; }
    }

    /**
     * A concurrent map is needed because callbacks iterate it while open and close add and remove
     * entries.
     */
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Handles start at 1 and only grow, so a closed handle is never reissued and lookups with it
     * return null.
     */
    private static final AtomicInteger NEXT_SESSION = new AtomicInteger(1);

    /** 缓存解析到的类，跨 open 复用。 */
    private static volatile Class<?> cachedClass;
    private static volatile Class<?> cachedBmmClass;
    private static volatile boolean jarLoaded;
    /**
     * These flags are sticky for the process: once a class fails to load, later calls return null
     * at once without retrying.
     */
    private static volatile boolean classLoadFailed;
    private static volatile boolean bmmLoadFailed;
    /** 最近一次失败原因（给提示文案用）。 */
    private static volatile String lastError = "";

    // ---------- 类加载 ----------

    private Class<?> avmClass(Context ctx) {
        // Double-checked: the unlocked reads are fast paths, and the checks repeat under the lock
        // so two threads cannot both load the class or both mark it failed.
        if (cachedClass != null) return cachedClass;
        if (classLoadFailed) return null;
        synchronized (this) {
            if (cachedClass != null) return cachedClass;
            if (classLoadFailed) return null;
            try {
                cachedClass = Class.forName(CLASS_AVM);
                return cachedClass;
            } catch (Throwable first) {
                // 未在 classpath：自加载 bmmcamera.jar 后再试
                ensureJar();
                // The retry uses the context's loader when one is given, else this class's loader,
                // which is the one ensureJar extends; supported() passes null and so always uses
                // this class's loader.
                try {
                    ClassLoader loader = ctx != null && ctx.getClassLoader() != null
                            ? ctx.getClassLoader() : EmAvmBridge.class.getClassLoader();
                    cachedClass = Class.forName(CLASS_AVM, false, loader);
                    return cachedClass;
                } catch (Throwable t) {
                    classLoadFailed = true;
                    // An earlier, more specific message, such as a jar-loading failure, is kept
                    // instead of being overwritten.
                    if (isBlank(lastError)) {
                        lastError = "车机没有 AVMCamera（非比亚迪车机或未开放）";
                    }
                    Log.w(TAG, "AVMCamera 不可用：" + t);
                    return null;
                }
            }
        }
    }

    private Class<?> bmmClass() {
        if (cachedBmmClass != null) return cachedBmmClass;
        if (bmmLoadFailed) return null;
        synchronized (this) {
            if (cachedBmmClass != null) return cachedBmmClass;
            if (bmmLoadFailed) return null;
            try {
                cachedBmmClass = Class.forName(CLASS_BMM);
                return cachedBmmClass;
            } catch (Throwable first) {
                ensureJar();
                try {
                    // Unlike avmClass, this retry always uses this class's loader, the one
                    // ensureJar modified.
                    cachedBmmClass = Class.forName(CLASS_BMM, false, EmAvmBridge.class.getClassLoader());
                    return cachedBmmClass;
                } catch (Throwable t) {
                    bmmLoadFailed = true;
                    Log.w(TAG, "BmmCameraInfo 不可用：" + t);
                    return null;
                }
            }
        }
    }

    /** 把 bmmcamera.jar 加入本 app 的 ClassLoader（只尝试一次）。 */
    private void ensureJar() {
        if (jarLoaded) return;
        File jar = new File(JAR_PATH);
        // A missing jar returns before jarLoaded is set, so the file check runs again on the next
        // load attempt.
        if (!jar.isFile()) {
            Log.w(TAG, "bmmcamera.jar 不存在：" + JAR_PATH);
            return;
        }
        jarLoaded = true; // 无论成败都只试一次，避免反复刷
        try {
            // addDexPath is a hidden BaseDexClassLoader method, so it is fetched as a declared
            // method and made accessible; if the loader is not of that type, invoke throws and the
            // message goes to lastError.
            ClassLoader loader = EmAvmBridge.class.getClassLoader();
            // BaseDexClassLoader.addDexPath(String)
            Method addDexPath = Class.forName("dalvik.system.BaseDexClassLoader")
                    .getDeclaredMethod("addDexPath", String.class);
            addDexPath.setAccessible(true);
            addDexPath.invoke(loader, jar.getAbsolutePath());
            Log.i(TAG, "bmmcamera.jar 已加入 classpath");
        } catch (Throwable t) {
            lastError = "加载 bmmcamera.jar 失败：" + rootMessage(t);
            Log.w(TAG, lastError, t);
        }
    }

    // ---------- BmmCameraInfo 查询 ----------

    private int bmmInt(String method, int camera) {
        // Every failure, including a negative id or a missing class, yields 0, so callers cannot
        // tell an error from a real zero.
        if (camera < 0) return 0;
        Class<?> c = bmmClass();
        if (c == null) return 0;
        try {
            Method m = c.getMethod(method, int.class);
            Object r = m.invoke(null, camera);
            return r instanceof Integer ? (Integer) r : 0;
        } catch (Throwable t) {
            Log.w(TAG, method + "(" + camera + ") 失败：" + rootMessage(t));
            return 0;
        }
    }

    /** AVMCamera 类在车机 classpath 里是否可用（会触发一次加载）。 */
    public boolean supported() {
        return avmClass(null) != null;
    }

    /** 可用的 class_name 列表（给选择器用）。 */
    public String[] cameraNames() {
        // Returns a copy so callers cannot change the shared list.
        return Arrays.copyOf(NAMES, NAMES.length);
    }

    /** name → 数字 id（BmmCameraInfo.getCameraId）；找不到/失败返回 -1。 */
    public int cameraId(String name) {
        if (name == null) return -1;
        // Normalizes before the lookup, e.g. " Rear " becomes "rear"; a null or blank name is
        // rejected without loading BmmCameraInfo.
        name = name.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) return -1;
        Class<?> c = bmmClass();
        if (c == null) return -1;
        try {
            Method m = c.getMethod("getCameraId", String.class);
            Object r = m.invoke(null, name);
            // A non-Integer result, null included, is treated as not found.
            return r instanceof Integer ? (Integer) r : -1;
        } catch (Throwable t) {
            Log.w(TAG, "getCameraId(" + name + ") 失败：" + rootMessage(t));
            return -1;
        }
    }

    // ---------- open / close ----------

    /**
     * 打开指定数字 id 的环视口。成功返回本地句柄；失败返回 -1（见 {@link #getLastError()}）。
     * 契约：返回 >=0 即成功。
     */
    public int open(Context ctx, int cameraId) {
        if (cameraId < 0) {
            lastError = "无效的摄像头 id：" + cameraId;
            return -1;
        }
        // The check only records a note and opening proceeds either way; a successful open below
        // clears the note. A null context reports no permission here.
        if (!hasPermission(ctx)) {
            // 没有权限也照样尝试打开
            lastError = "缺少相机权限（仍尝试打开）";
        }
        Class<?> c = avmClass(ctx);
        if (c == null) return -1;
        Object avm = null;
        Throwable staticOpenErr = null;
        try {
            // 静态 open(int)，用 getDeclaredMethod + setAccessible 反射调用
            Method open = c.getDeclaredMethod("open", int.class);
            open.setAccessible(true);
            avm = open.invoke(null, cameraId);
        } catch (Throwable t) {
            staticOpenErr = t;
        }
        // A failed static open is recorded but not final: the constructor fallback still runs, and
        // if it succeeds lastError is cleared. A SecurityException anywhere in the cause chain
        // selects the permission message.
        if (staticOpenErr != null) {
            lastError = isSecurity(staticOpenErr)
                    ? "缺少相机权限，请先授权 CAMERA"
                    : "AVMCamera.open(" + cameraId + ") 失败：" + rootMessage(staticOpenErr);
            Log.w(TAG, lastError, staticOpenErr);
        }
        if (avm == null) {
            // fallback：直接构造实例
            avm = constructFallback(c, cameraId);
        }
        if (avm == null) return -1;
        // Each successful open makes a new session even for a camera id already open, so one
        // camera can be held under several handles.
        int session = NEXT_SESSION.getAndIncrement();
        SESSIONS.put(session, new Session(avm, cameraId));
        lastError = "";
        Log.i(TAG, "open camera=" + cameraId + " -> session=" + session);
        return session;
    }

    /**
     * 同 {@link #open(Context, int)}，但接受 {@link #NAMES} 中的字符串名。
     * 内部走 {@link #cameraId(String)} 换成数字 id 再调用。
     */
    public int openByName(Context ctx, String name) {
        // A negative id covers a blank name, a missing class and a name BmmCameraInfo does not
        // know; all get the same message.
        int id = cameraId(name);
        if (id >= 0) return open(ctx, id);
        lastError = "车机没有摄像头 \"" + name + "\"";
        return -1;
    }

    private Object constructFallback(Class<?> c, int cameraId) {
        try {
            Constructor<?>[] ctors = c.getDeclaredConstructors();
            // 取 1~2 个参数的构造函数里参数最少的那个
            ArrayList<Constructor<?>> candidates = new ArrayList<>();
            for (Constructor<?> cc : ctors) {
                int n = cc.getParameterCount();
                if (n < 1 || n >= 3) continue;
                candidates.add(cc);
            }
            // Example: constructors taking 3, 2 and 1 arguments leave candidates with 2 and 1, and
            // the 1-argument one is called with the camera id; if only a 2-argument one exists it
            // gets (cameraId, 0). No-argument constructors are never candidates.
            if (candidates.isEmpty()) return null;
            Constructor<?> picked = candidates.get(0);
            for (Constructor<?> cc : candidates) {
                if (cc.getParameterCount() < picked.getParameterCount()) picked = cc;
            }
            picked.setAccessible(true);
            Object avm = picked.getParameterCount() == 2
                    ? picked.newInstance(cameraId, 0)
                    : picked.newInstance(cameraId);
            // An instance open() is tried after construction; if it is missing or fails, the
            // object is still returned.
            try {
                Method openI = c.getDeclaredMethod("open");
                openI.setAccessible(true);
                openI.invoke(avm);
            } catch (Throwable ignored) {}
            Log.i(TAG, "构造 fallback AVMCamera 成功 camera=" + cameraId);
            return avm;
        } catch (Throwable t) {
            // Reached only when constructing fails, and replaces the static-open message in
            // lastError.
            lastError = "构造 AVMCamera 失败：" + rootMessage(t);
            return null;
        }
    }

    // ---------- 预览通路（addTexture / addPreviewSurface） ----------

    /**
     * 把 SurfaceTexture 绑给 session 的 AVMCamera 作为预览目标。可重复调用重新绑定。
     */
    public boolean attachTexture(int session, SurfaceTexture st, int index) {
        Session s = SESSIONS.get(session);
        if (s == null || st == null) return false;
        try {
            Class<?> c = s.avm.getClass();
            c.getMethod("addTexture", SurfaceTexture.class, int.class).invoke(s.avm, st, index);
            // addTexture 之后再 setTexture
            c.getMethod("setTexture", SurfaceTexture.class, int.class).invoke(s.avm, st, index);
            // The texture is stored only after both calls succeed, so a failed rebind leaves the
            // previous reference in place.
            s.texture = st;
            return true;
        } catch (Throwable t) {
            lastError = "addTexture/setTexture 失败：" + rootMessage(t);
            Log.w(TAG, lastError, t);
            return false;
        }
    }

    /**
     * rmTexture errors are swallowed, and the stored reference is cleared only when it is the same
     * texture, so detaching a different one keeps the current binding recorded.
     */
    public void detachTexture(int session, SurfaceTexture st, int index) {
        Session s = SESSIONS.get(session);
        if (s == null || st == null) return;
        try {
            Class<?> c = s.avm.getClass();
            c.getMethod("rmTexture", SurfaceTexture.class, int.class).invoke(s.avm, st, index);
        } catch (Throwable ignored) {}
        if (s.texture == st) s.texture = null;
    }

    /**
     * 把 {@link Surface} 绑为预览目标（{@code addPreviewSurface(surface, index)}）。
     */
    public boolean attachSurface(int session, Surface surface, int index) {
        Session s = SESSIONS.get(session);
        if (s == null || surface == null) return false;
        try {
            s.avm.getClass().getMethod("addPreviewSurface", Surface.class, int.class).invoke(s.avm, surface, index);
            // Holding the Surface here keeps it reachable while the camera renders into it.
            s.surface = surface;
            return true;
        } catch (Throwable t) {
            lastError = "addPreviewSurface 失败：" + rootMessage(t);
            return false;
        }
    }

    /**
     * 取消已绑定的 surface（{@code rmPreviewSurface(surface, index)}），不销毁 Surface。
     */
    public void detachSurface(int session, Surface surface, int index) {
        Session s = SESSIONS.get(session);
        if (s == null || surface == null) return;
        try {
            s.avm.getClass().getMethod("rmPreviewSurface", Surface.class, int.class).invoke(s.avm, surface, index);
        } catch (Throwable ignored) {}
        if (s.surface == surface) s.surface = null;
    }

    // ---------- 预览启停 ----------

    public boolean start(int session, int displayIdx) {
        Session s = SESSIONS.get(session);
        if (s == null) return false;
        try {
            Class<?> c = s.avm.getClass();
            // 未在预览才 startPreview，失败记入 lastError 并返回 false
            Method isPreview = c.getMethod("isPreview");
            Object r = isPreview.invoke(s.avm);
            // A non-Boolean answer, null included, counts as not previewing and leads to
            // startPreview; an exception from isPreview or startPreview fails the whole start.
            if (!(r instanceof Boolean) || !((Boolean) r).booleanValue()) {
                c.getMethod("startPreview").invoke(s.avm);
            }
            // Enabling the preview callback for the display index is best-effort; its failure does
            // not change the result.
            try { c.getMethod("enablePreviewCallback", int.class).invoke(s.avm, displayIdx); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            lastError = "startPreview 失败：" + rootMessage(t);
            Log.w(TAG, lastError, t);
            return false;
        }
    }

    /** 仍有 session 复用同一个 AVMCamera 的引用计数。 */
    private static int usersOf(Object avm) {
        // Counts by identity over every session in the map, including the caller's own if it is
        // still there.
        int n = 0;
        for (Session s : SESSIONS.values()) if (s.avm == avm) n++;
        return n;
    }

    public void stop(int session) {
        Session s = SESSIONS.get(session);
        if (s == null) return;
        // 多个会话复用同一实例时，只有最后一个会话才真正 stop，否则会把其它画面断掉。
        if (usersOf(s.avm) > 1) {
            Log.i(TAG, "stop 跳过 session=" + session + "：还有画面在用这条流");
            return;
        }
        try {
            Class<?> c = s.avm.getClass();
            // Both device calls are best-effort; stop reports nothing, and the session stays open
            // for a later start or close.
            try { c.getMethod("disablePreviewCallback", int.class).invoke(s.avm, 0); } catch (Throwable ignored) {}
            c.getMethod("stopPreview").invoke(s.avm);
        } catch (Throwable ignored) {}
    }

    public void close(int session) {
        // Removing first means usersOf below counts only other sessions, so any positive count
        // means the camera is still shared.
        Session s = SESSIONS.remove(session);
        if (s == null) return;
        // 还有其它会话共用该实例时只清掉本会话，不真正 close。
        if (usersOf(s.avm) > 0) {
            // Dropping the listeners silences this session: the proxies skip sessions no longer
            // in SESSIONS and still serve the others on this camera.
            s.previewCb = null; s.eventCb = null; s.frameListener = null; s.eventListener = null;
            s.surface = null; s.texture = null; s.frame = null;
            Log.i(TAG, "close session=" + session + "：还有画面在用，保留这条流");
            return;
        }
        try {
            Class<?> c = s.avm.getClass();
            try { c.getMethod("stopPreview").invoke(s.avm); } catch (Throwable ignored) {}
            // 依次尝试 close / release / disconnect，第一个成功即停
            for (String name : new String[]{ "close", "release", "disconnect" }) {
                // For example, if close() is missing but release() works, disconnect() is never
                // called.
                try { c.getMethod(name).invoke(s.avm); break; } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        // References are dropped even when every device call failed, so the session's objects can
        // be collected.
        s.previewCb = null; s.eventCb = null; s.frameListener = null; s.eventListener = null;
        s.surface = null; s.texture = null; s.frame = null;
        Log.i(TAG, "close session=" + session);
    }

    /** 关掉全部会话（回收用）。 */
    public void closeAll() {
        // Iterates a snapshot because close removes entries from the map.
        ArrayList<Integer> ids = new ArrayList<>(SESSIONS.keySet());
        for (Integer id : ids) close(id != null ? id : -1);
        // Clearing after the loop leaves no earlier failure message once everything is torn down.
        lastError = "";
    }

    // ---------- 状态查询 ----------

    public boolean isPreviewing(int session) {
        Session s = SESSIONS.get(session);
        if (s == null) return false;
        try {
            Object r = s.avm.getClass().getMethod("isPreview").invoke(s.avm);
            // Any failure, including a missing isPreview method, reports false.
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            return false;
        }
    }

    /** session 打开的数字摄像头 id；无此 session 返回 -1。 */
    public int cameraOf(int session) {
        Session s = SESSIONS.get(session);
        return s == null ? -1 : s.camera;
    }

    /** BmmCameraInfo.getDefaultPreviewWidth。 */
    public int defaultWidth(int camera) {
        return bmmInt("getDefaultPreviewWidth", camera);
    }

    public int defaultHeight(int camera) {
        return bmmInt("getDefaultPreviewHeight", camera);
    }

    /** session 最近一帧的实帧宽（来自 onPreview 回调）。 */
    public int width(int session) {
        Session s = SESSIONS.get(session);
        // Stays 0 until the first accepted frame arrives, since the fields start at zero.
        return s == null ? 0 : s.w;
    }

    public int height(int session) {
        Session s = SESSIONS.get(session);
        return s == null ? 0 : s.h;
    }

    /** session 最近一帧的格式（来自 onPreview 回调）。 */
    public int format(int session) {
        Session s = SESSIONS.get(session);
        return s == null ? 0 : s.format;
    }

    /** 最近一帧原始字节。 */
    public byte[] lastFrame(int session) {
        Session s = SESSIONS.get(session);
        // This is the array the callback supplied, not a copy, and the same array is shared with
        // every session on that camera.
        return s == null ? null : s.frame;
    }

    /** session 最近一帧的时间戳（来自 onPreview 回调，缺省取当前时间 ms）。 */
    public long lastTimestamp(int session) {
        Session s = SESSIONS.get(session);
        return s == null ? 0L : s.ts;
    }

    public boolean hasPermission(Context ctx) {
        try {
            // A null context throws here and is caught, reporting no permission.
            return ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- 回调 ----------

    public void setFrameListener(int session, FrameListener listener) {
        Session s = SESSIONS.get(session);
        if (s == null) return;
        s.frameListener = listener;
        // The proxy is created and registered at most once per session; later calls only swap the
        // listener, and passing null mutes this session without unregistering.
        if (listener == null || s.previewCb != null) return;
        try {
            Class<?> iface = Class.forName(CLASS_AVM + "$IPreviewCallback");
            s.previewCb = Proxy.newProxyInstance(
                    iface.getClassLoader(), new Class<?>[]{ iface },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // onPreview arguments are read by position: data at 1, width 2, height
                            // 3, format 4, timestamp 7, so calls with fewer than eight arguments
                            // are ignored. Every method on the proxy returns null.
                            if ("onPreview".equals(method.getName()) && args != null && args.length >= 8) {
                                try {
                                    byte[] data = args[1] instanceof byte[] ? (byte[]) args[1] : null;
                                    int w = args[2] instanceof Integer ? (Integer) args[2] : 0;
                                    int h = args[3] instanceof Integer ? (Integer) args[3] : 0;
                                    int format = args[4] instanceof Integer ? (Integer) args[4] : 0;
                                    // A missing or non-Long timestamp is replaced by the current
                                    // wall-clock time in milliseconds.
                                    long ts = args[7] instanceof Long ? (Long) args[7] : System.currentTimeMillis();
                                    // Frames with null data or a non-positive size are dropped and
                                    // leave the last frame untouched.
                                    // The camera keeps one callback, the last one set, so each
                                    // frame goes to every open session on this camera.
                                    if (data != null && w > 0 && h > 0) for (Session x : SESSIONS.values()) {
                                        // Only the captured session's final avm is used, so the
                                        // proxy keeps serving other sessions on this camera after
                                        // its own session is closed.
                                        if (x.avm != s.avm) continue;
                                        x.w = w; x.h = h; x.format = format;
                                        x.frame = data; x.ts = ts;
                                        FrameListener l = x.frameListener;
                                        if (l != null) {
                                            try { l.onFrame(data, w, h, format, ts); } catch (Throwable ignored) {}
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                            return null;
                        }
                    });
            try {
                s.avm.getClass().getMethod("setPreviewCallback", iface).invoke(s.avm, s.previewCb);
            } catch (Throwable t) {
                lastError = "setPreviewCallback 失败：" + rootMessage(t);
                Log.w(TAG, lastError, t);
            }
        } catch (Throwable t) {
            // If the interface cannot be loaded, previewCb stays null, so a later call with a
            // listener tries again.
            lastError = "找不到 AVMCamera.IPreviewCallback";
        }
    }

    public void setEventListener(int session, EventListener listener) {
        Session s = SESSIONS.get(session);
        if (s == null) return;
        s.eventListener = listener;
        if (listener == null || s.eventCb != null) return;
        try {
            Class<?> iface = Class.forName(CLASS_AVM + "$IEventCallback");
            s.eventCb = Proxy.newProxyInstance(
                    iface.getClassLoader(), new Class<?>[]{ iface },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // Arguments 1 to 3 become a, b and type; argument 0 is unused, and a
                            // null or shorter argument list is ignored.
                            if ("onEvent".equals(method.getName()) && args != null && args.length >= 4) {
                                try {
                                    int a = args[1] instanceof Integer ? (Integer) args[1] : 0;
                                    int b = args[2] instanceof Integer ? (Integer) args[2] : 0;
                                    int etype = args[3] instanceof Integer ? (Integer) args[3] : 0;
                                    // Like frames: every open session on this camera hears it.
                                    for (Session x : SESSIONS.values()) {
                                        if (x.avm != s.avm) continue;
                                        EventListener l = x.eventListener;
                                        if (l != null) {
                                            try { l.onEvent(a, b, etype); } catch (Throwable ignored) {}
                                        }
                                    }
                                } catch (Throwable ignored) {}
                            }
                            return null;
                        }
                    });
            try {
                s.avm.getClass().getMethod("setEventCallback", iface).invoke(s.avm, s.eventCb);
            } catch (Throwable t) {
                // Unlike the preview path, this failure is not logged, and a missing interface
                // class leaves no message at all.
                lastError = "setEventCallback 失败：" + rootMessage(t);
            }
        } catch (Throwable ignored) {}
    }

    // ---------- 回调接口 ----------

    /** 原始帧回调。 */
    public interface FrameListener {
        /**
         * Receives the camera's buffer directly; timestampMs is the callback's value or the
         * fallback time.
         */
        void onFrame(byte[] data, int width, int height, int format, long timestampMs);
    }

    public interface EventListener {
        /**
         * a, b and type are passed through unchanged from onEvent arguments 1, 2 and 3.
         */
        void onEvent(int a, int b, int type);
    }

    // ---------- 小工具 ----------

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * Walks the cause chain; the self-cause check only stops a loop where an exception is its own
     * cause.
     */
    private static boolean isSecurity(Throwable t) {
        Throwable c = t;
        while (c != null) {
            if (c instanceof SecurityException) return true;
            Throwable n = c.getCause();
            if (n == c) break;
            c = n;
        }
        return false;
    }

    static String rootMessage(Throwable t) {
        if (t == null) return "";
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String m = c.getMessage();
        return m == null ? c.getClass().getSimpleName() : m;
    }

    /**
     * Shared by all sessions, so it reflects whichever call failed last, from any caller.
     */
    public String getLastError() { return lastError; }
}
