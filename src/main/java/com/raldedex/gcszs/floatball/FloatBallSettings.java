/*
 * Stores the float ball's opacity percent as decimal text in a file of its own under the files
 * directory. saveAlpha clamps the value and overwrites the file; alpha reads it back, clamps it
 * again, and falls back to 100 on any problem.
 */
package com.raldedex.gcszs.floatball;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 悬浮球设置：透明度（0~100 %），存在 files 目录下的单独文件里，与其他开关文件同一风格。
 */
public final class FloatBallSettings {

    private static final String ALPHA_FILE = "floatball_alpha";
    private static final int ALPHA_DEFAULT = 100;   // 默认完全不透明

    private FloatBallSettings() {}

    /** 已保存的透明度 %；文件缺失或读不出时为默认值，越界值夹到 0~100。 */
    public static int alpha(Context context) {
        try {
            File f = new File(context.getFilesDir(), ALPHA_FILE);
            if (!f.exists()) return ALPHA_DEFAULT;
            // The buffer is sized to the whole file; an empty file reads as n <= 0 and gives the
            // default.
            byte[] buf = new byte[(int) f.length()];
            int n;
            try (FileInputStream in = new FileInputStream(f)) {
                n = in.read(buf);
            }
            if (n <= 0) return ALPHA_DEFAULT;
            // Example: a file holding " 150\n" parses to 150 and returns 100, while non-numeric
            // text throws and returns the default.
            return clamp(Integer.parseInt(new String(buf, 0, n, "UTF-8").trim()));
        } catch (Throwable t) {
            return ALPHA_DEFAULT;
        }
    }

    /**
     * Overwrites the file; failures are swallowed, so the caller gets no signal when the value was
     * not saved.
     */
    public static void saveAlpha(Context context, int percent) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), ALPHA_FILE), false)) {
            out.write(String.valueOf(clamp(percent)).getBytes("UTF-8"));
        } catch (Throwable ignored) {
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }
}
