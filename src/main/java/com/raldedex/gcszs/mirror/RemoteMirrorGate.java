/*
 * Answers whether the mirror feature is switched on by reading a small JSON file in the app's
 * files directory on every call. A missing file means on; an unreadable file or a missing
 * "enabled" key keeps the value last read, which starts as true.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/**
 * 电子后视镜远程总开关（本地镜像）。
 * <p>
 * 文件位置：应用 files 目录下的 remote_mirror_gate.json
 * 格式：{"enabled":false}
 * 文件缺失 = 开；内容读不出时沿用上次成功读到的值（初始为开）。
 */
public final class RemoteMirrorGate {

    private static final String FILE_NAME = "remote_mirror_gate.json";

    private static volatile boolean lastKnown = true;

    private RemoteMirrorGate() {}

    public static boolean isEnabled(Context ctx) {
        try {
            File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
            if (!f.exists()) return true;
            byte[] buf = Files.readAllBytes(f.toPath());
            lastKnown = new JSONObject(new String(buf, "UTF-8")).optBoolean("enabled", lastKnown);
        } catch (Throwable ignored) {
        }
        return lastKnown;
    }
}
