/*
 * Keeps a channel type and a wait time in a small JSON file in the app's files directory. write
 * checks the type, clamps the time, writes a temporary file and renames it over the target. read
 * parses the file again on every call. Both update two static fallback fields, so a missing or
 * broken file yields the last pair this process saw, starting at the standard type and 400 ms.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * 远程通道策略文件（本地镜像）。
 * <p>
 * 文件位置：应用 files 目录下的 remote_channel_plan.json
 * 格式：{"type":2,"time":400}
 * type : 1=盲区通道  2=标准通道
 * time : 高级方案的等待时间（ms），下限 100、上限 2000、默认 400
 */
public final class RemoteChannelPlan {

    private static final String TAG = "RemoteChannelPlan";

    public static final int DEFAULT_INTERVAL_MS = 400;
    public static final int MIN_INTERVAL_MS = 100;
    public static final int MAX_INTERVAL_MS = 2000;

    public static final int TYPE_BLIND = 1;
    public static final int TYPE_STANDARD = 2;

    private static final String FILE_NAME = "remote_channel_plan.json";

    /** 读失败/文件缺失时的兜底值。 */
    private static volatile int lastKnownType = TYPE_STANDARD;
    /**
     * Shared by write and read and marked volatile, so values stored on one thread are seen by
     * others; read itself takes no lock.
     */
    private static volatile int lastKnownInterval = DEFAULT_INTERVAL_MS;

    private RemoteChannelPlan() {}

    private static File file(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    /**
     * 写入 type + time 到本地文件。原子写：临时文件 → rename。
     * type 不在 {1,2} 时忽略；time 夹到 [100,2000]。写入失败只记录日志。
     */
    public static synchronized void write(Context ctx, int type, int intervalMs) {
        // A type other than 1 or 2 is dropped with no log line and no change to the file.
        if (type != TYPE_BLIND && type != TYPE_STANDARD) return;
        int time = clampInterval(intervalMs, DEFAULT_INTERVAL_MS);
        String json = "{\"type\":" + type + ",\"time\":" + time + "}";
        try {
            File target = file(ctx);
            File tmp = new File(target.getParentFile(), FILE_NAME + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(json.getBytes("UTF-8"));
                out.flush();
                try { out.getFD().sync(); } catch (Throwable ignored) {}
            } finally {
                try { out.close(); } catch (Throwable ignored) {}
            }
            // If the rename fails, the JSON is written straight into the target and the temporary
            // file is removed.
            if (!tmp.renameTo(target)) {
                // rename 失败时直接覆盖写目标文件
                FileOutputStream targetOut = new FileOutputStream(target);
                try { targetOut.write(json.getBytes("UTF-8")); targetOut.flush(); }
                finally { try { targetOut.close(); } catch (Throwable ignored) {} }
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
            // The fallbacks change only after the file write succeeded.
            lastKnownType = type;
            lastKnownInterval = time;
            Log.i(TAG, "通道策略已写入 type=" + type + " time=" + time + "ms");
        } catch (Throwable e) {
            Log.w(TAG, "通道策略写入失败: " + e.getMessage());
        }
    }

    /** 读取当前 type；文件异常时返回上次成功值（初始 TYPE_STANDARD）。 */
    public static int readType(Context ctx) {
        // Each accessor does a full file read, so calling readType and then readIntervalMs can see
        // two different writes.
        return read(ctx)[0];
    }

    /** 读取当前 time（ms）；文件异常时返回上次成功值（初始 DEFAULT_INTERVAL_MS）。 */
    public static int readIntervalMs(Context ctx) {
        return read(ctx)[1];
    }

    public static boolean isBlind(Context ctx) {
        return readType(ctx) == TYPE_BLIND;
    }

    /** 返回 [type, intervalMs]。文件不存在/解析失败回落到上次成功值。 */
    private static int[] read(Context ctx) {
        try {
            File f = file(ctx);
            if (!f.exists() || f.length() <= 0) return new int[]{lastKnownType, lastKnownInterval};
            byte[] buf = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int read = 0;
                while (read < buf.length) {
                    int n = in.read(buf, read, buf.length - read);
                    if (n < 0) break;
                    read += n;
                }
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
            JSONObject o = new JSONObject(new String(buf, "UTF-8"));
            int type = o.optInt("type", lastKnownType);
            // Example: a file holding {"type":3,"time":50} yields the last known type and 100 ms,
            // and a missing time keeps the last known interval.
            int time = clampInterval(o.optInt("time", lastKnownInterval), lastKnownInterval);
            if (type != TYPE_BLIND && type != TYPE_STANDARD) type = lastKnownType;
            lastKnownType = type;
            lastKnownInterval = time;
            return new int[]{type, time};
        } catch (Throwable ignored) {
            return new int[]{lastKnownType, lastKnownInterval};
        }
    }

    /**
     * Input of zero or below maps to the fallback, or to 400 when the fallback is not positive
     * either. Other values are bounded: 50 becomes 100, 5000 becomes 2000 and 400 stays 400.
     */
    private static int clampInterval(int ms, int fallback) {
        if (ms <= 0) return fallback > 0 ? fallback : DEFAULT_INTERVAL_MS;
        if (ms < MIN_INTERVAL_MS) return MIN_INTERVAL_MS;
        if (ms > MAX_INTERVAL_MS) return MAX_INTERVAL_MS;
        return ms;
    }
}
