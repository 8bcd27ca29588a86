/*
 * Writes each log line to logcat under the fixed "Mirror" tag and, once init has set the file,
 * appends a timestamped copy to cardash.log in the app's files directory. init must run before
 * lines reach the file; lines written earlier go to logcat only. Formatting happens on the
 * caller's thread under a lock, and the file append is handed to a single background thread, so
 * lines land in the order they were submitted. Every failure is swallowed, so logging never throws
 * to the caller.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 镜像链路日志：写 logcat，同时经单个后台线程追加到 <files>/cardash.log。
 */
final class MirrorLog {

    private static final String TAG = "Mirror";
    private static final SimpleDateFormat FMT = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static volatile File file;
    private static volatile boolean fileFailed;

    private MirrorLog() {}

    /** 初始化日志文件路径，只做一次 */
    static void init(Context c) {
        // A failed init sets fileFailed and is not retried.
        if (file != null || fileFailed) return;
        try {
            // Uses the application context when there is one, otherwise the given context.
            Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            file = new File(app.getFilesDir(), "cardash.log");
        } catch (Throwable t) {
            fileFailed = true;
        }
    }

    static void i(String tag, String msg) { write("I", tag, msg); }

    static void w(String tag, String msg) { write("W", tag, msg); }

    private static void write(String lvl, String tag, String msg) {
        try {
            if ("W".equals(lvl)) Log.w(TAG, tag + ": " + msg);
            else Log.i(TAG, tag + ": " + msg);
        } catch (Throwable ignored) {}
        // Read once into a local so the background task uses the same file even if the field
        // changes.
        final File f = file;
        if (f == null) return;
        String line;
        // SimpleDateFormat 非线程安全
        synchronized (FMT) {
            line = FMT.format(new Date()) + " " + lvl + "/" + tag + ": " + msg;
        }
        final String out = line + "\n";
        try {
            IO.execute(new Runnable() {
                @Override public void run() {
                    try {
                        // Opens in append mode for each line and closes it in finally, so no file
                        // handle stays open between writes.
                        FileOutputStream fos = new FileOutputStream(f, true);
                        try { fos.write(out.getBytes("UTF-8")); } finally { fos.close(); }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }
}
