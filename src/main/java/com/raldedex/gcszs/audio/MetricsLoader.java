/*
 * Builds a fixed, read-only table of status-bar metric rows once, when the class loads. Each row
 * is a seven-element string array whose second element is a device key derived from the row's
 * source string. devOfSrc derives that key: K: sources carry it in their second segment, F: and
 * DF: sources look up a numeric device id, G: and GA: sources look up a getter name, and anything
 * else gives an empty string. getMetricsTable ignores its context and returns the same
 * unmodifiable list to every caller.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 状态栏可选字段的指标表：StatusWidgetFields.ALLOWED_FIELDS 中没有本地指标的那些字段，
 * 每行 7 列，与 {@link StatusWidgetFields#localMetric} 同形：
 * "0", 设备键, 来源, 名称, 单位, 格式, "BOTH"。来源与格式都是 {@link MetricReader} 能读的写法。
 * 名称沿用 StatusWidgetFields 的转义写法。
 */
public final class MetricsLoader {

    private MetricsLoader() {}

    /** FID 设备号 → MetricReader 的设备键（本表与本地指标用到的设备号） */
    private static final Map<Integer, String> DEV_OF_ID = new HashMap<>();
    static {
        DEV_OF_ID.put(1000, "AC");
        DEV_OF_ID.put(1011, "GEAR");
        DEV_OF_ID.put(1012, "ENGINE");
        DEV_OF_ID.put(1014, "STAT");
    }

    /** getter → 所在设备键（本表与本地指标用到的 getter） */
    private static final Map<String, String> DEV_OF_GETTER = new HashMap<>();
    static {
        DEV_OF_GETTER.put("getTemprature", "AC");
        DEV_OF_GETTER.put("getElecPercentageValue", "STAT");
        DEV_OF_GETTER.put("getFuelPercentageValue", "STAT");
        DEV_OF_GETTER.put("getWaterTemperature", "ENGINE");
        DEV_OF_GETTER.put("getPM2p5Value", "PM2P5");
    }

    private static final List<String[]> TABLE;
    static {
        List<String[]> t = new ArrayList<>();
        t.add(row("G:getTemprature:4", "\u8f66\u5916\u6e29\u5ea6", "\u2103", ""));
        t.add(row("G:getTemprature:1", "\u8f66\u5185\u6e29\u5ea6", "\u2103", ""));
        t.add(row("G:getElecPercentageValue", "\u7535\u91cf", "%", ""));
        t.add(row("G:getFuelPercentageValue", "\u6cb9\u91cf", "%", ""));
        t.add(row("K:ENGINE:ENGINE_SPEED", "\u53d1\u52a8\u673a\u8f6c\u901f", "rpm", ""));
        t.add(row("K:ENGINE:ENGINE_FRONT_MOTOR_SPEED", "\u524d\u7535\u673a\u8f6c\u901f", "rpm", ""));
        t.add(row("K:ENGINE:ENGINE_REAR_MOTOR_SPEED", "\u540e\u7535\u673a\u8f6c\u901f", "rpm", ""));
        // Same FID the linkage catalogue watches; "turn" maps 1/2/4/6 to its text.
        t.add(row("F:1004:950009900", "\u8f6c\u5411\u706f", "", "turn"));
        // Raw value in 0.1 km, like the total mileage in MetricReader's G2F.
        t.add(row("K:STAT:STATISTIC_TRIP_MILEAGE", "\u672c\u6b21\u884c\u9a76\u91cc\u7a0b", "km", "div10"));
        // Wrapped as unmodifiable because the same list object is handed to every caller.
        TABLE = Collections.unmodifiableList(t);
    }

    private static String[] row(String src, String name, String unit, String fmt) {
        // Example: row("G:getTemprature:4", name, "℃", "") yields {"0", "AC", "G:getTemprature:4",
        // name, "℃", "", "BOTH"}.
        return new String[]{"0", devOfSrc(src), src, name, unit, fmt, "BOTH"};
    }

    /** 指标表（固定内容，各调用方共用同一份，不可改）。 */
    public static List<String[]> getMetricsTable(Context context) {
        return TABLE;
    }

    /**
     * 来源 → 设备键：K:设备:常量 取设备段；F:/DF: 按设备号；G:/GA: 按 getter。
     * 系统属性（S:）及认不出的来源返回空串。
     */
    public static String devOfSrc(String src) {
        if (src == null) return "";
        try {
            // Example: K:ENGINE:ENGINE_SPEED gives ENGINE, while K:ENGINE with no second colon
            // gives an empty string because indexOf returns -1.
            if (src.startsWith("K:")) {
                String rest = src.substring(2);
                int i = rest.indexOf(':');
                return i > 0 ? rest.substring(0, i) : "";
            }
            // head is the segment after the first colon. Example: F:1004:950009900 gives 1004,
            // which has no entry in DEV_OF_ID, so that row's key is empty; G:getTemprature:4 gives
            // getTemprature, which maps to AC.
            String head = src.substring(src.indexOf(':') + 1).split(":")[0];
            String d = null;
            // A non-numeric F: head makes parseInt throw, and the catch below turns that into an
            // empty key.
            if (src.startsWith("F:") || src.startsWith("DF:")) d = DEV_OF_ID.get(Integer.parseInt(head));
            else if (src.startsWith("G:") || src.startsWith("GA:")) d = DEV_OF_GETTER.get(head);
            return d == null ? "" : d;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
