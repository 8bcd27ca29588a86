/*
 * Marks that a hail is in progress with a file in the app's files directory whose content is the
 * start time in milliseconds, so another process can read the state from disk. setShouting(true)
 * overwrites the file with the current time, setShouting(false) deletes it, and describe reads it
 * back to build log text.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * "正在喊话"标记：存为 filesDir 下的标记文件（内容=开始时间戳），保活进程按文件读取，不依赖同进程内存。
 * 喊话开始写入、结束删除。
 */
public final class AudioBusyFlag {

    private static final String FLAG_FILE = "hail_shouting.flag";

    private AudioBusyFlag() {}

    /** 置/清喊话标记。 */
    public static void setShouting(Context context, boolean shouting) {
        // Every I/O failure is swallowed, so a failed write or delete leaves whatever flag state
        // was already on disk.
        try {
            File f = new File(context.getFilesDir(), FLAG_FILE);
            if (!shouting) {
                if (f.exists()) f.delete();
                return;
            }
            try (FileWriter fw = new FileWriter(f, false)) {
                fw.write(String.valueOf(System.currentTimeMillis()));
            }
        } catch (Throwable ignored) {
        }
    }

    /** 当前喊话状态的中文描述（写日志用）。 */
    public static String describe(Context context) {
        File f = new File(context.getFilesDir(), FLAG_FILE);
        if (!f.exists()) return "未在喊话";
        long since = 0L;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line = br.readLine();
            if (line != null) since = Long.parseLong(line.trim());
        } catch (Throwable ignored) {
        }
        // A missing line or unparsable content leaves since at 0, which reports shouting with no
        // duration. Example: a start 65000 ms ago reads as 65 seconds, and a clock set backwards
        // gives 0 through Math.max.
        if (since <= 0L) return "正在喊话";
        return "正在喊话（已 " + Math.max(0L, (System.currentTimeMillis() - since) / 1000L) + " 秒）";
    }
}
