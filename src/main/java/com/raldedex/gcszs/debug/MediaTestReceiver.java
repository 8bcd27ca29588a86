/*
 * Runs one named debug operation against vendor car device classes loaded by reflection, and
 * reports the outcome to logcat and as a Toast. onReceive copies the extras, stores dev and fid in
 * instance fields, and moves the work to a background thread while goAsync keeps the broadcast
 * open. doOp picks the operation by op and reads those fields for readfid. Every exception on the
 * worker is caught and turned into result text, so a missing class or method shows up as a message
 * rather than crashing the receiver.
 */
package com.raldedex.gcszs.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.raldedex.gcszs.audio.BydAutoBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

/**
 * 多媒体 SDK (BYDAutoMultimediaDevice) 的本地调试入口，结果写入 logcat（E：BYD_MEDIA_TEST）并以 Toast 显示。
 *
 * 广播 extra：op（字符串），mode / action / dev / fid（整数）。
 * op：
 *   readfid            readInt / readDouble(dev, fid)
 *   steer              getSteeringWheelValue(0..2)
 *   dump               列出内部类及 MediaControlParam 的构造函数
 *   state              读取 getMediaType / getPlayState（只读）
 *   settype --ei mode  setMediaType(mode)
 *   play --ei mode     setPlayState(mode, 0)
 *   pause  --ei mode   setPlayState(mode, 1)
 *   stop   --ei mode   setPlayState(mode, 2)
 *   cmedia --ei mode --ei action   controlMedia(mode, action)
 */
public class MediaTestReceiver extends BroadcastReceiver {

    private static final String TAG = "BYD_MEDIA_TEST";
    /**
     * Both class names are resolved with Class.forName at run time; if a class is absent, the op
     * yields a result starting with EX ClassNotFoundException.
     */
    private static final String CLS =
            "android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice";
    private static final String CLS_BODY =
            "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice";
    /**
     * Fallback device id when the intent has no dev extra; steer also uses it for its two fixed
     * extra reads.
     */
    private static final int DEV_BODY = 1001;
    /**
     * Written by onReceive on the main thread and read by doOp on the worker thread; each
     * broadcast overwrites both.
     */
    private int intentDev = DEV_BODY;
    private int intentFid = 0x11f00008;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) return;
        final String op = intent.getStringExtra("op");
        // mode and action default to 1 when their extras are absent.
        final int mode = intent.getIntExtra("mode", 1);
        final int action = intent.getIntExtra("action", 1);
        intentDev = intent.getIntExtra("dev", DEV_BODY);
        intentFid = intent.getIntExtra("fid", 0x11f00008);
        final Context app = context.getApplicationContext();
        // goAsync lets onReceive return at once; pending.finish, called after the Toast is posted,
        // closes the broadcast in every outcome because doOp's exceptions are caught.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = doOp(app, op, mode, action);
                } catch (Throwable e) {
                    // Any Throwable, including the InvocationTargetException thrown by a failing
                    // reflective call, becomes text such as EX ClassNotFoundException followed by
                    // its message.
                    result = "EX " + e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                Log.e(TAG, "op=" + op + " mode=" + mode + " action=" + action + " => " + result);
                final String toast = result;
                // A Toast has to be shown from the main looper, so the worker posts it there
                // instead of showing it directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(app, "SDK: " + toast, Toast.LENGTH_SHORT).show();
                    }
                });
                try {
                    pending.finish();
                } catch (Throwable ignore) {
                }
            }
        }, "byd-media-test").start();
    }

    /**
     * readfid and steer return before the multimedia class is loaded, so they still work when that
     * class or its instance is unavailable; every later op needs a non-null instance.
     */
    private String doOp(Context app, String op, int mode, int action) throws Exception {
        // 读取指定 dev / fid 的信号值
        if ("readfid".equals(op)) {
            // %08X pads to eight uppercase hex digits; with the default fid the text reads
            // fid=300941320 (0x11F00008).
            return "dev=" + intentDev + " fid=" + intentFid
                    + String.format(Locale.CHINA, " (0x%08X)", intentFid)
                    + " int=" + BydAutoBridge.readInt(app, intentDev, intentFid)
                    + " double=" + BydAutoBridge.readDouble(app, intentDev, intentFid);
        }
        if ("steer".equals(op)) {
            Class<?> body = Class.forName(CLS_BODY);
            Object bodywork = body.getMethod("getInstance", Context.class).invoke(null, app);
            if (bodywork == null) return "bodywork getInstance=null";
            Method getSW = body.getMethod("getSteeringWheelValue", int.class);
            StringBuilder sb = new StringBuilder();
            sb.append("getSteeringWheelValue");
            // Queries types 0, 1 and 2; a failure on one type is recorded as EX plus the exception
            // name, and the loop moves on to the next type.
            for (int i = 0; i <= 2; i++) {
                Object v;
                try { v = getSW.invoke(bodywork, i); } catch (Throwable e) { v = "EX " + e.getClass().getSimpleName(); }
                sb.append(" [type=").append(i).append("]=").append(v);
            }
            // 顺便读取 0x11F00008 / 0x11F00018 的数值
            sb.append(" | fid0x11F00008 double=")
              .append(BydAutoBridge.readDouble(app, DEV_BODY, 0x11f00008));
            sb.append(" fid0x11F00018 int=")
              .append(BydAutoBridge.readInt(app, DEV_BODY, 0x11f00018));
            return sb.toString();
        }
        Class<?> cls = Class.forName(CLS);
        Method getInstance = cls.getMethod("getInstance", Context.class);
        Object dev = getInstance.invoke(null, app);
        // A null instance ends every remaining op with this message, including unknown ops.
        if (dev == null) return "getInstance=null";

        // 列出内部类以及 MediaControlParam 的构造函数
        if ("dump".equals(op)) {
            StringBuilder sb = new StringBuilder();
            sb.append("CLASS=").append(dev.getClass().getName());
            sb.append(" CLASSES:");
            for (Class<?> inner : dev.getClass().getDeclaredClasses()) sb.append(" ").append(inner.getName());
            sb.append(" CTORS:");
            try {
                // Finds controlMedia by its exact signature, then lists the declared constructors
                // of its third parameter type; any failure is appended as ERR instead of ending
                // the dump.
                Method cm = dev.getClass().getMethod("controlMedia", int.class, int.class,
                        Class.forName(CLS + "$MediaControlParam"));
                Constructor<?>[] ctors = cm.getParameterTypes()[2].getDeclaredConstructors();
                for (Constructor<?> ctor : ctors) sb.append(" <").append(ctor.toGenericString()).append(">");
            } catch (Throwable e) { sb.append(" ERR=").append(e); }
            return sb.toString();
        }

        // A broadcast with no op falls through to this read-only state query.
        if (op == null || "state".equals(op)) {
            int pt = (Integer) cls.getMethod("getPlayState").invoke(dev);
            int mt = (Integer) cls.getMethod("getMediaType").invoke(dev);
            return "playState=" + pt + " mediaType=" + mt;
        }
        if ("settype".equals(op)) {
            Object r = cls.getMethod("setMediaType", int.class).invoke(dev, mode);
            // Re-reads the type after setting it; if that read fails, the result shows now=? but
            // still reports the setter's return value.
            Object mt = "?";
            try { mt = cls.getMethod("getMediaType").invoke(dev); } catch (Throwable ignore) {}
            return "setMediaType(" + mode + ") ret=" + r + " now=" + mt;
        }
        if ("play".equals(op) || "pause".equals(op) || "stop".equals(op)) {
            // Maps play to 0, pause to 1 and stop to 2, so op=pause with mode 3 calls
            // setPlayState(3, 1).
            int state = "play".equals(op) ? 0 : ("pause".equals(op) ? 1 : 2);
            Object r = cls.getMethod("setPlayState", int.class, int.class).invoke(dev, mode, state);
            Object pt = "?";
            try { pt = cls.getMethod("getPlayState").invoke(dev); } catch (Throwable ignore) {}
            return "setPlayState(" + mode + "," + state + ") ret=" + r + " now=" + pt;
        }
        if ("cmedia".equals(op)) {
            Class<?> pc = Class.forName(CLS + "$MediaControlParam");
            // newParam returns null when neither known constructor shape works, and that case is
            // reported instead of calling controlMedia.
            Object param = newParam(pc, dev);
            if (param == null) return "无法构造 MediaControlParam: " + pc;
            Object r = cls.getMethod("controlMedia", int.class, int.class, pc)
                    .invoke(dev, mode, action, param);
            Object pt = "?";
            try { pt = cls.getMethod("getPlayState").invoke(dev); } catch (Throwable ignore) {}
            return "controlMedia(" + mode + "," + action + ") ret=" + r + " now=" + pt;
        }
        // Reached for an unrecognised op only after the device instance was obtained.
        return "unknown op=" + op;
    }

    /**
     * Tries constructors in a fixed order, making each accessible so private ones work; the first
     * that succeeds wins, failures are swallowed, and null means none matched.
     * getDeclaredConstructor needs exact parameter types, so the first attempt matches only a
     * constructor declared with the device's runtime class.
     */
    private Object newParam(Class<?> pc, Object dev) {
        // 尝试 1：以设备对象为参数的构造函数
        try {
            Constructor<?> c = pc.getDeclaredConstructor(dev.getClass());
            c.setAccessible(true);
            return c.newInstance(dev);
        } catch (Throwable ignore) {
        }
        // 尝试 2：以 HashMap 为参数的构造函数
        try {
            Constructor<?> c = pc.getDeclaredConstructor(HashMap.class);
            c.setAccessible(true);
            // Supplies an empty map.
            return c.newInstance(new HashMap<Integer, Double>());
        } catch (Throwable ignore) {
        }
        return null;
    }
}
