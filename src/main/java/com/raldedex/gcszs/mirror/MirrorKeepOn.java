/*
 * Stores a per-mirror keep-on flag as a boolean in the app's private preferences, keyed by the
 * shared mirror tag, and reports whether any mirror has it set.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 单镜「常开」开关：按镜持久化在应用私有 SharedPreferences 中，多镜可同时打开。
 */
public final class MirrorKeepOn {

    /**
     * Uses the same preferences file as the link rules; the prefix keeps these keys apart.
     */
    private static final String PREFS_NAME = "electronic_mirror";
    private static final String PREFIX = "mirror_keep_on_";

    private MirrorKeepOn() {}

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOn(Context context, int idx) {
        return sp(context).getBoolean(PREFIX + MirrorLinkRules.tagOf(idx), false);
    }

    public static void setOn(Context context, int idx, boolean on) {
        // Writes asynchronously with apply, unlike the link rules, which commit synchronously.
        sp(context).edit().putBoolean(PREFIX + MirrorLinkRules.tagOf(idx), on).apply();
    }

    /** 是否有任一镜开启常开。 */
    public static boolean anyOn(Context context) {
        SharedPreferences p = sp(context);
        // SIDES covers all four mirrors, so keys like "mirror_keep_on_front" are checked.
        for (int idx : MirrorLinkRules.SIDES) {
            if (p.getBoolean(PREFIX + MirrorLinkRules.tagOf(idx), false)) return true;
        }
        return false;
    }
}
