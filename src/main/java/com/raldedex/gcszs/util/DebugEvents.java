/*
 * Gates debug events on a boolean flag kept in a SharedPreferences file, then hands each event to
 * the listeners registered in this process, always on the main thread. emit first checks the flag
 * by scanning the prefs XML text on disk, so every call rereads the file, while setEnabled writes
 * the flag through SharedPreferences with commit. When the current process name contains a colon,
 * emit also sends a broadcast limited to this package that carries the title, the detail and the
 * timestamp. The process name is looked up once and kept in a static field shared by all calls.
 */
package com.raldedex.gcszs.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 调试事件总线，把事件投递给本进程内注册的监听器（总在主线程投递）。
 *
 * <p>是否输出由开关控制，关闭时 {@link #emit} 直接返回。
 * 开关存于 SharedPreferences，读取时直接解析 prefs 的 xml 文件。
 */
public class DebugEvents {

    /**
     * 子进程发出事件时，会额外发送这个广播（extras: "t" 标题、"d" 详情、"ts" 时间戳）。
     */
    public static final String ACTION_DEBUG_EVENT = "com.raldedex.gcszs.action.DEBUG_EVENT";

    /**
     * These must match the file name and the name attribute that isEnabled searches for in the raw
     * XML.
     */
    private static final String PREFS = "debug_output_prefs";
    private static final String KEY_ENABLED = "debug_output_enabled";

    /** 线程安全的监听器列表，投递在主线程。 */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Bound to the main looper, so emit calls from background threads can post delivery to the
     * main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Only a non-null name is effectively kept, so when both lookups fail, each later call tries
     * them again.
     */
    private static String cachedProcessName;

    private DebugEvents() {}

    /** 直接读取 prefs 的 xml 文件判断开关；文件不存在或解析失败时返回 false。 */
    public static boolean isEnabled(Context context) {
        try {
            // prefs 文件位于 <filesDir 的上级目录>/shared_prefs/<PREFS>.xml
            File prefsDir = new File(context.getApplicationContext().getFilesDir().getParentFile(), "shared_prefs");
            File prefsFile = new File(prefsDir, PREFS + ".xml");
            // Reading the file directly picks up a value committed from another process, which an
            // in-memory SharedPreferences instance in this process may not reflect.
            if (prefsFile.exists()) {
                byte[] bytes = readAllBytes(prefsFile);
                String xml = new String(bytes, "UTF-8");
                String key = "name=\"" + KEY_ENABLED + "\"";
                // For an entry like name="debug_output_enabled" value="true", i is the index of
                // the name attribute, vs skips the 7 characters of value=" to land on t, and ve is
                // the next quote, so the substring is "true"; any other text gives false.
                int i = xml.indexOf(key);
                if (i >= 0) {
                    int vs = xml.indexOf("value=\"", i);
                    if (vs >= 0) {
                        vs += 7;
                        int ve = xml.indexOf('"', vs);
                        if (ve >= 0) return "true".equals(xml.substring(vs, ve));
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Reached when the file, the key, the value attribute or its closing quote is missing, or
        // when reading throws.
        return false;
    }

    /** 读文件全部字节。 */
    private static byte[] readAllBytes(File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            // The buffer is sized from the length when read starts; if the file shrinks meanwhile,
            // read returns -1 and the unfilled tail stays as zero bytes.
            int n = (int) f.length();
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r < 0) break;
                off += r;
            }
            return buf;
        } finally {
            in.close();
        }
    }

    /** 写入开关。 */
    public static void setEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so the file already holds the new value when this returns
        // and the next isEnabled call reads it.
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
    }

    public static void register(Listener l) {
        // Null and already-registered listeners are ignored, so each listener gets at most one
        // delivery per event.
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void unregister(Listener l) {
        LISTENERS.remove(l);
    }

    /**
     * 发出一条调试事件。可在任意线程调用；投递总是在主线程。
     *
     * @param title  短标题
     * @param detail 详细内容（已格式化字符串）
     */
    public static void emit(Context context, String title, String detail) {
        // When the flag is off, no event is built, broadcast or delivered.
        if (!isEnabled(context)) return;
        DebugEvent ev = new DebugEvent(title, detail);
        // 子进程里额外发一份广播；本进程的监听器照常收到事件。
        broadcastIfChildProcess(context, ev);
        // On the main thread, listeners run before emit returns; otherwise they run later, when
        // the posted task executes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(ev);
        } else {
            MAIN_HANDLER.post(() -> dispatch(ev));
        }
    }

    /**
     * 当前进程是子进程时，把 {@code ev} 以 {@link #ACTION_DEBUG_EVENT} 广播发给本包。
     */
    private static void broadcastIfChildProcess(Context context, DebugEvent ev) {
        try {
            String pn = currentProcessName();
            // 主进程名等于包名，子进程带 ":suffix"。
            if (pn == null || !pn.contains(":")) return;
            Intent i = new Intent(ACTION_DEBUG_EVENT);
            // The package restriction limits delivery to receivers inside this app.
            i.setPackage(context.getPackageName());
            i.putExtra("t", ev.title);
            i.putExtra("d", ev.detail);
            i.putExtra("ts", ev.time);
            context.getApplicationContext().sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /**
     * 拿当前进程名，顺序是 (1) {@link Application#getProcessName()}；
     * (2) 反射 ActivityThread.currentActivityThread + getProcessName（仅在 (1) 得不到时尝试）。
     * 两路都失败返回 null，调用方跳过广播。
     */
    private static String currentProcessName() {
        if (cachedProcessName != null) return cachedProcessName;
        String name = null;
        try {
            // This API exists only from Android 9 (API 28); on older releases the missing-method
            // error is caught here and the reflection path runs.
            name = Application.getProcessName();
        } catch (Throwable ignored) {}
        if (name == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Object cur = activityThread.getMethod("currentActivityThread").invoke(null);
                Object r = activityThread.getMethod("getProcessName").invoke(cur);
                if (r instanceof String) name = (String) r;
            } catch (Throwable ignored) {}
        }
        cachedProcessName = name;
        return name;
    }

    private static void dispatch(DebugEvent ev) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may register or unregister
        // during delivery without breaking the loop; an Exception from one listener does not stop
        // the others.
        for (Listener l : LISTENERS) {
            try {
                l.onEvent(ev);
            } catch (Exception ignored) {
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 调试事件。 */
    public static class DebugEvent {
        public final long time;
        public final String title;
        public final String detail;

        public DebugEvent(String title, String detail) {
            // The clock is read on the emitting thread, before any post to the main thread.
            this.time = System.currentTimeMillis();
            this.title = title;
            this.detail = detail;
        }

        /** 使用给定的时间戳构造。 */
        public DebugEvent(String title, String detail, long time) {
            // The caller's timestamp is kept instead of reading the clock.
            this.time = time;
            this.title = title;
            this.detail = detail;
        }
    }

    /** 调试事件监听器。 */
    public interface Listener {
        void onEvent(DebugEvent event);
    }
}
