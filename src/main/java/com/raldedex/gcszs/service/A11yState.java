/*
 * Reports whether the system accessibility switch is on and the app's service is listed among the
 * enabled ones; any failure while reading settings gives false.
 */
package com.raldedex.gcszs.service;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

/**
 * 本应用辅助功能（{@link KeepAliveAccessibilityService}）在系统设置里是否开启。
 */
public final class A11yState {

    private A11yState() {}

    public static boolean isEnabled(Context ctx) {
        try {
            // The master switch must read exactly 1; 0 is the default when the setting is unset.
            if (Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false;
            String list = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (list == null || list.isEmpty()) return false;
            ComponentName me = new ComponentName(ctx, KeepAliveAccessibilityService.class);
            // Entries are "pkg/cls" joined by ':'; the class may be written short (".service.X").
            for (String s : list.split(":")) {
                // Malformed entries unflatten to null, which never equals the component, so they
                // are skipped.
                if (me.equals(ComponentName.unflattenFromString(s.trim()))) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
