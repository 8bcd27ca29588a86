/*
 * Handles boot, unlock, user-present and self-update broadcasts and starts the app's background
 * work from them. It first filters the action and waits until credential storage is unlocked. It
 * then runs setup steps that each swallow their own errors, and stops early if ForceUpdateGate
 * blocks or the keep-alive switch is off. Otherwise it starts KeepAliveService in the foreground,
 * falling back to StartKeepAliveActivity, starts LinkageHostService, and may bring up MainActivity
 * under a 30-second throttle stored in shared preferences. Each decision is recorded through
 * BootDiag.
 */
package com.raldedex.gcszs.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.util.Log;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.audio.DriveTimer;
import com.raldedex.gcszs.ui.MainActivity;

import java.util.List;

/**
 * 自启入口。
 *
 * <p>先直接 startForegroundService(KeepAliveService)；失败才兜底启 StartKeepAliveActivity 中转。
 * 随后启动 LinkageHostService，并按策略拉起主界面。</p>
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "GCSZS_Boot";

    /** 主界面拉起节流：记录上次拉起时间，30s 内不重复拉起。 */
    private static final String PREF_LAUNCH_TS = "autostart_launch_ts";
    private static final long LAUNCH_THROTTLE_MS = 30 * 1000L;

    /**
     * Extra boot actions accepted alongside BOOT_COMPLETED; onReceive ignores any action outside
     * this list and the standard one.
     */
    private static final String ACTION_QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON";
    private static final String ACTION_QUICKBOOT_ALT = "com.htc.intent.action.QUICKBOOT_POWERON";
    private static final String ACTION_LOCKED_BOOT = "android.intent.action.LOCKED_BOOT_COMPLETED";
    private static final String ACTION_USER_PRESENT = "android.intent.action.USER_PRESENT";
    private static final String ACTION_USER_UNLOCKED = "android.intent.action.USER_UNLOCKED";
    private static final String ACTION_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";

    /** 用户凭证存储是否已解锁（拿不到时按"已解锁"处理，避免永远不自启）。 */
    private static boolean isUserUnlocked(Context ctx) {
        // A missing UserManager or any exception counts as unlocked, so a failed lookup never
        // blocks start-up.
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            return um == null || um.isUserUnlocked();
        } catch (Throwable t) { return true; }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action becomes "", which matches no action and returns at the filter
        // below.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        Log.d(TAG, "boot action=" + action);

        // 只处理开机/解锁/升级相关动作
        boolean isBootRelated =
                Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                ACTION_QUICKBOOT.equals(action) ||
                ACTION_QUICKBOOT_ALT.equals(action) ||
                ACTION_LOCKED_BOOT.equals(action) ||
                ACTION_USER_PRESENT.equals(action) ||
                ACTION_USER_UNLOCKED.equals(action) ||
                ACTION_PACKAGE_REPLACED.equals(action);
        if (!isBootRelated) return;

        // 凭证存储未解锁：跳过本次，等 USER_UNLOCKED 再处理
        if (!isUserUnlocked(context)) {
            // Returning here leaves all later work to an accepted broadcast that arrives after
            // unlock, such as USER_UNLOCKED.
            Log.i(TAG, "收到 " + action + "，用户未解锁，等 USER_UNLOCKED 再启动");
            return;
        }
        BootDiag.log(context, "收到开机广播 action=" + action);

        // Runs before launchMainIfPlanEnabled reads isLockSleepMode, so that check sees whatever
        // this call changed.
        try { KeepAliveService.clearLockSleepIfUnlocked(context); } catch (Throwable ignored) { }

        // 1. 开机类动作：重置行车计时
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            ACTION_QUICKBOOT.equals(action) ||
            ACTION_QUICKBOOT_ALT.equals(action) ||
            ACTION_LOCKED_BOOT.equals(action)) {
            // Only the four boot actions reset the timer; USER_PRESENT, USER_UNLOCKED and
            // MY_PACKAGE_REPLACED leave it alone.
            try {
                DriveTimer.reset(context);
            } catch (Throwable ignored) { }
        }

        // 2. 记录开机时辅助功能状态
        try {
            BootDiag.log(context, "开机时辅助功能开关=" + (A11yState.isEnabled(context) ? "已开启" : "已关闭"));
        } catch (Throwable ignored) { }

        // 3. 辅助功能巡检一次
        try { A11yGuard.checkOnce(context); }
        catch (Throwable ex) { Log.e(TAG, "开机辅助功能巡检异常: " + ex.getClass().getSimpleName()); }

        // 4. 完成应用完整初始化
        try {
            // Steps 1 to 4 run even when the later gates skip auto-start. A null app instance
            // simply skips initFull.
            VehicleHailerApp app = VehicleHailerApp.getInstance();
            if (app != null) app.initFull();
        } catch (Throwable ignored) { }

        // 5. 版本不可用时不自启
        if (ForceUpdateGate.isBlocked(context)) {
            Log.d(TAG, "版本不可用，跳过开机自启");
            BootDiag.log(context, "版本不可用（需强制更新），跳过后台自启");
            return;
        }
        // 6. 保活总开关关闭时不自启
        if (!KeepAliveService.isKeepAliveEnabled(context)) {
            Log.d(TAG, "keepalive master switch off, skip boot start");
            BootDiag.log(context, "总开关(后台进程保活)未打开，跳过自启");
            return;
        }
        // 7. 直起保活服务，失败则经 StartKeepAliveActivity 中转
        try {
            // The inner catch routes a refused foreground-service start through an Activity, and
            // the outer catch records a failure of that fallback too. Either way, step 8 still
            // runs.
            try {
                context.startForegroundService(new Intent(context, KeepAliveService.class));
            } catch (Throwable t) {
                Log.e(TAG, "direct fgs failed, fallback to activity bridge", t);
                BootDiag.log(context, "startForegroundService 失败(" + t.getClass().getSimpleName() + ")，走 Activity 中转");
                Intent a = new Intent(context, StartKeepAliveActivity.class);
                a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(a);
            }
            // This line logs the request on both the direct path and the fallback path.
            Log.d(TAG, "keepalive service start requested");
            BootDiag.log(context, "已请求启动保活服务");
        } catch (Throwable t) {
            Log.e(TAG, "start keepalive failed", t);
            BootDiag.log(context, "启动保活服务异常: " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
        // 8. 启动主进程联动引擎宿主
        try {
            // A plain startService, run whether or not the keep-alive start worked.
            context.startService(new Intent(context, LinkageHostService.class));
            BootDiag.log(context, "已请求启动主进程联动引擎宿主");
        } catch (Throwable t) { BootDiag.log(context, "启动联动引擎宿主失败: " + t.getClass().getSimpleName()); }

        // 9. 按策略拉起主界面
        try {
            launchMainIfPlanEnabled(context, action);
        } catch (Throwable t) {
            Log.w(TAG, "拉起主界面失败: " + t.getClass().getSimpleName());
            try { BootDiag.log(context, "拉起主界面失败: " + t.getMessage()); } catch (Throwable ig) { }
        }
    }

    /** 策略开启、非锁车静默、软件不在前台且不在节流期内时，静默拉起主界面。 */
    private void launchMainIfPlanEnabled(Context context, String action) {
        // Each refusal returns early and logs the action, so the diagnostic file shows why no
        // launch happened.
        if (!RemoteAutostartPlan.isLaunchEnabled(context)) {
            BootDiag.log(context, "拉起主界面：策略未开启，跳过（action=" + action + "）");
            return;
        }
        boolean lockSleep = false;
        try { lockSleep = KeepAliveService.isLockSleepMode(context); } catch (Throwable ignored) { }
        if (lockSleep) {
            BootDiag.log(context, "拉起主界面：锁车静默中，跳过（action=" + action + "）");
            return;
        }
        // sFront is checked first; isAppForeground is the process-level check used when it is not
        // set.
        if (MainActivity.sFront || isAppForeground(context)) {
            BootDiag.log(context, "拉起主界面：软件已在前台，跳过（action=" + action + "）");
            return;
        }
        long now = System.currentTimeMillis();
        long last = context.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                .getLong(PREF_LAUNCH_TS, 0L);
        // Example: a launch 12 s ago gives elapsed=12000, which is under 30000, so this launch is
        // skipped and logged as "12s". A negative elapsed, from the clock moving back, is not
        // throttled.
        if (last > 0L) {
            long elapsed = now - last;
            if (elapsed >= 0L && elapsed < LAUNCH_THROTTLE_MS) {
                BootDiag.log(context, "拉起主界面：距上次 " + elapsed / 1000L + "s，节流跳过");
                return;
            }
        }
        Intent i = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        // The extra marks this launch as silent for MainActivity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("autostart_silent", true);
        context.startActivity(i);
        // The timestamp is saved only after startActivity returns, so a launch that throws leaves
        // no timestamp and the next broadcast can try again.
        context.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE).edit()
                .putLong(PREF_LAUNCH_TS, now).apply();
        Log.d(TAG, "已拉起主界面（action=" + action + "，1s 后自动回桌面）");
        BootDiag.log(context, "已拉起主界面（1s 后自动回桌面）");
    }

    /** 通过 ActivityManager 判断本应用进程是否处于前台。 */
    private static boolean isAppForeground(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs == null) return false;
            String pkg = ctx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p == null || p.processName == null) continue;
                // Splitting on ":" maps sub-processes such as "pkg:service" to the package name,
                // so any of the app's processes at foreground importance counts.
                if (pkg.equals(p.processName.split(":")[0])
                        && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable ignore) { }
        // A missing service, a missing list or any exception all count as "not foreground", which
        // lets the launch go ahead.
        return false;
    }
}
