/*
 * Logs one of three results to BootDiag by comparing the system setting read by A11yState with
 * whether the accessibility service instance is currently available.
 */
package com.raldedex.gcszs.service;

import android.content.Context;

/**
 * 辅助功能巡检：对照设置开关与本应用辅助功能服务是否已被系统连上，结果写入 BootDiag。
 */
public final class A11yGuard {

    private A11yGuard() {}

    /** 巡检一次。 */
    public static void checkOnce(Context ctx) {
        boolean on = A11yState.isEnabled(ctx);
        boolean running = KeepAliveAccessibilityService.get() != null;
        if (on && running) {
            BootDiag.log(ctx, "辅助功能巡检：开关已开启，系统已启用");
        } else if (on) {
            BootDiag.log(ctx, "辅助功能巡检：开关已开启，但系统未启用该服务（可到设置里关闭再打开）");
        } else {
            BootDiag.log(ctx, "辅助功能巡检：开关未开启（设置 → 无障碍 → 攻城狮助手）");
        }
    }
}
