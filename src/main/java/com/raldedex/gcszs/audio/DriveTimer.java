package com.raldedex.gcszs.audio;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * 本次行驶时间（自计时）。
 *
 * <p>保活服务每秒调用一次 {@link #elapsedSeconds}：距上次调用不超过 {@link #MAX_STEP_MS} 的间隔计入行驶时间，
 * 更长的空档（进程被杀、计时停了）不计。状态落在 files 目录，跨进程、跨重启保留；
 * 开机或锁车静止时由 {@link #reset} 清零。</p>
 */
public final class DriveTimer {

    private static final String FILE_NAME = "drive_timer.txt";
    /** 1s tick 之间的正常间隔上限；超过视为计时中断，这段不计。 */
    private static final long MAX_STEP_MS = 3000L;

    private DriveTimer() {}

    /** 累计并返回本次行驶秒数。 */
    public static synchronized long elapsedSeconds(Context ctx) {
        long[] s = read(ctx);   // [累计 ms, 上次调用时的开机时长]
        long now = SystemClock.elapsedRealtime();
        long step = now - s[1];
        // A reader between two ticks adds its part of the second, so every caller sees the same
        // running total. Time since boot is immune to clock changes; a stamp from before a reboot
        // is larger than now and adds nothing.
        if (s[1] > 0L && step > 0L && step <= MAX_STEP_MS) s[0] += step;
        write(ctx, s[0], now);
        return s[0] / 1000L;
    }

    /** 清零（开机、锁车静止）。 */
    public static synchronized void reset(Context ctx) {
        write(ctx, 0L, 0L);
    }

    /** 例：59 → "00:59"，3725 → "1:02:05"。 */
    public static String format(long sec) {
        if (sec < 0L) sec = 0L;
        long h = sec / 3600L, m = sec / 60L % 60L, s = sec % 60L;
        return h > 0L ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    private static long[] read(Context ctx) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            if (!f.exists()) return new long[]{0L, 0L};
            byte[] buf = new byte[(int) Math.min(f.length(), 64)];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(buf);
            in.close();
            String[] p = new String(buf, 0, Math.max(n, 0), "UTF-8").trim().split(" ");
            return new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])};
        } catch (Throwable ignored) {
            // An unreadable file starts the trip over.
            return new long[]{0L, 0L};
        }
    }

    private static void write(Context ctx, long totalMs, long lastMs) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            FileOutputStream out = new FileOutputStream(f, false);
            out.write((totalMs + " " + lastMs).getBytes("UTF-8"));
            out.close();
        } catch (Throwable ignored) {
        }
    }
}
