package com.raldedex.gcszs.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * 辅助功能巡检：对照设置开关与系统实际启用的服务，结果写入 BootDiag。
 */
public final class A11yGuard {

    private A11yGuard() {}

    /** 巡检一次。 */
    public static void checkOnce(Context ctx) {
        boolean on = A11yState.isEnabled(ctx);
        boolean running = false;
        AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            List<AccessibilityServiceInfo> list =
                    am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            String me = KeepAliveAccessibilityService.class.getName();
            for (AccessibilityServiceInfo info : list) {
                if (info != null && info.getResolveInfo() != null
                        && info.getResolveInfo().serviceInfo != null
                        && ctx.getPackageName().equals(info.getResolveInfo().serviceInfo.packageName)
                        && me.equals(info.getResolveInfo().serviceInfo.name)) {
                    running = true;
                    break;
                }
            }
        }
        if (on && running) {
            BootDiag.log(ctx, "辅助功能巡检：开关已开启，系统已启用");
        } else if (on) {
            BootDiag.log(ctx, "辅助功能巡检：开关已开启，但系统未启用该服务（可到设置里关闭再打开）");
        } else {
            BootDiag.log(ctx, "辅助功能巡检：开关未开启（设置 → 无障碍 → 攻城狮助手）");
        }
    }
}
