/*
 * Keeps a minimum version in a small file in the app files directory and compares the installed
 * versionName against it using KeepAliveService.compareVersions. markUnavailable may raise the
 * stored minimum, then shuts down the background pieces if the installed build is below it.
 * Services call isBlocked when they start. The file is the only shared state: readMin returns null
 * when the file is missing or unreadable, which leaves the gate open, and writeMin overwrites the
 * whole file.
 */
package com.raldedex.gcszs.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldedex.gcszs.ui.MirrorLinkService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 强制更新闸门。
 *
 * <p>版本检测发现本机低于 min_version 时 {@link #markUnavailable} 记下该最低版本；此后只要已安装的
 * versionName 仍低于它，{@link #isBlocked} 一直为 true，后台（开机自启、保活、联动）一律不起。
 * 闸门只看"已安装版本是否达到记下的最低版本"，没有别的放行途径。</p>
 */
public final class ForceUpdateGate {

    private static final String TAG = "GCSZS_ForceUpdate";
    private static final String FILE_NAME = "force_update_min_version";

    private ForceUpdateGate() {}

    /** 已安装版本低于记下的最低版本时为 true。 */
    public static boolean isBlocked(Context ctx) {
        String min = readMin(ctx);
        // A missing, empty or unreadable file means no minimum is recorded, so nothing is blocked.
        if (min == null || min.isEmpty()) return false;
        // The stored minimum stays after it is reached, so going back to an older build blocks again.
        return KeepAliveService.compareVersions(installedVersion(ctx), min) < 0;
    }

    /** 记下最低可用版本（只升不降）并停掉后台。 */
    public static void markUnavailable(Context ctx, String minVer) {
        if (minVer == null || minVer.trim().isEmpty()) return;
        String old = readMin(ctx);
        // The new value is written only if it is higher. With 2.3.0 stored, an incoming 2.1.0
        // keeps 2.3.0 and an incoming 2.4.0 replaces it.
        if (old == null || old.isEmpty() || KeepAliveService.compareVersions(minVer.trim(), old) > 0) {
            writeMin(ctx, minVer.trim());
        }
        // readMin is called again so the log shows the value actually kept, which may be an older,
        // higher minimum.
        BootDiag.log(ctx, "版本不可用：当前 " + installedVersion(ctx) + " 低于最低版本 " + readMin(ctx)
                + "，停止后台，更新后恢复");
        // Shutdown happens only while the installed version is below the kept minimum. If the
        // reported minimum is already met, it is only recorded.
        if (isBlocked(ctx)) shutdownBackground(ctx);
    }

    /** 停掉全部后台：自检闹钟、巡检 Job、延迟下电、联动引擎宿主、状态窗口、后视镜联动、保活服务。 */
    public static void shutdownBackground(Context ctx) {
        // Each step has its own try, so one failing stop does not skip the others.
        try { KeepAliveService.cancelReviveAlarm(ctx); } catch (Throwable ignored) { }
        try { ReviveJobService.cancel(ctx); } catch (Throwable ignored) { }
        try { AccDelayController.stop(); } catch (Throwable ignored) { }
        try { ctx.stopService(new Intent(ctx, LinkageHostService.class)); } catch (Throwable ignored) { }
        try { StatusWidgetHostService.requestHide(ctx); } catch (Throwable ignored) { }
        // 后视镜联动的窗口归主线程
        new Handler(Looper.getMainLooper()).post(() -> MirrorLinkService.get(ctx).stop());
        try { KeepAliveService.stop(ctx); } catch (Throwable ignored) { }
        Log.d(TAG, "后台已全部停止（版本不可用）");
    }

    private static String installedVersion(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return v == null ? "0.0.0" : v;
        } catch (Exception e) {
            // Same fallback as the update check: an unreadable version counts as 0.0.0.
            return "0.0.0";
        }
    }

    private static String readMin(Context ctx) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            if (!f.exists()) return null;
            // At most 256 bytes are read, in a single read call.
            byte[] buf = new byte[(int) Math.min(f.length(), 256)];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(buf);
            in.close();
            // Math.max guards against a -1 end-of-stream result. trim drops whitespace or newlines
            // around the version, and an empty result counts as no minimum.
            return new String(buf, 0, Math.max(n, 0), "UTF-8").trim();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void writeMin(Context ctx, String minVer) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            FileOutputStream out = new FileOutputStream(f, false);
            out.write(minVer.getBytes("UTF-8"));
            out.close();
        } catch (Throwable t) {
            Log.e(TAG, "记录最低版本失败: " + t.getMessage());
        }
    }
}
