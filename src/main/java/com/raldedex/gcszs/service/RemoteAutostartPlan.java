/*
 * Reads the launch flag from a JSON file on every call. The last parsed value is cached in a
 * static field and returned when the file cannot be read or parsed.
 */
package com.raldedex.gcszs.service;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * 开机拉起主界面的策略文件（本地镜像）。
 * <p>
 * 文件位置：应用 files 目录下的 remote_autostart_plan.json
 * 格式：{"launch":1}
 * launch : 1=开机后静默拉起主界面  0=不拉起
 * 文件不存在时视为关闭；内容读不出时沿用上次成功读到的值（初始关闭）。
 */
public final class RemoteAutostartPlan {

    private static final String FILE_NAME = "remote_autostart_plan.json";

    private static volatile boolean lastKnownLaunch = false;

    private RemoteAutostartPlan() {}

    public static boolean isLaunchEnabled(Context ctx) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            // A missing or zero-length file returns false and leaves the cached value unchanged.
            if (!f.exists() || f.length() <= 0) return false;
            byte[] buf = Files.readAllBytes(f.toPath());
            JSONObject o = new JSONObject(new String(buf, "UTF-8"));
            // If the launch key is absent, the cached value stays. Any number other than 1 turns
            // launching off.
            lastKnownLaunch = o.optInt("launch", lastKnownLaunch ? 1 : 0) == 1;
            return lastKnownLaunch;
        } catch (Throwable ignored) {
            return lastKnownLaunch;
        }
    }
}
