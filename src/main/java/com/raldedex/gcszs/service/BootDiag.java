/*
 * Appends timestamped diagnostic lines to a file in the app's private files directory and reads
 * the tail back as text. Both methods catch every Throwable: log drops failures silently, and read
 * returns an error string instead.
 */
package com.raldedex.gcszs.service;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 开机自启诊断落盘。
 *
 * <p>{@link #log} 在应用私有目录追加带时间戳的一行，{@link #read} 读回展示。
 * 日志超过 128KB 时清零重写；写失败一律吞掉，不影响业务。</p>
 */
public class BootDiag {

    private static final String FILE = "boot_diag.txt";
    private static final long MAX_BYTES = 128 * 1024;

    public static void log(Context ctx, String line) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            // The size check runs before the append, so the file is deleted and restarted once it
            // passes 128 KB. It can exceed the limit by the one line just written.
            if (f.length() > MAX_BYTES) f.delete();
            FileOutputStream fos = new FileOutputStream(f, true);
            // The stamp carries month, day and milliseconds but no year.
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
            fos.write((ts + " " + line + "\n").getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Throwable ignored) { }
    }

    public static String read(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists()) {
                return "（自启诊断日志不存在：开机后没有任何组件被拉起过，\n"
                        + "或应用数据被清理。请先安装后熄火→上电→等3分钟再打开软件读取）";
            }
            // At most the last 64KB is returned, so the newest entries show. Math.max turns the -1
            // from an empty file into an empty string.
            byte[] b = new byte[(int) Math.min(f.length(), 64 * 1024)];
            // Example: a 100 KB file gets a 64 KB buffer, so skip passes over the first 36864
            // bytes, and the returned text may start partway through a line.
            FileInputStream fis = new FileInputStream(f);
            fis.skip(f.length() - b.length);
            int n = fis.read(b);
            fis.close();
            return new String(b, 0, Math.max(n, 0), "UTF-8");
        } catch (Throwable t) {
            return "读取异常: " + t;
        }
    }
}
