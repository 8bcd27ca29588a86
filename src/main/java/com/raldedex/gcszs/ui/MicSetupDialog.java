package com.raldedex.gcszs.ui;

import android.content.Context;

import org.json.JSONObject;

/**
 * 麦克风设备设置：用户选定的输入设备存于 vehicle_hailer_prefs 的 "hail_mic_device"，
 * 内容为 JSON 字符串 { "id": <int>, "address": "..." }。
 */
public class MicSetupDialog {

    private static final String PREF_MIC_DEVICE = "hail_mic_device";

    /** 读取用户设置的麦克风设备；没设置或内容无效时返回 null（走自动音源链）。 */
    public static JSONObject readPref(Context ctx) {
        try {
            String s = ctx.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                    .getString(PREF_MIC_DEVICE, null);
            // An empty or broken value fails to parse and counts as not set.
            return s == null ? null : new JSONObject(s);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
