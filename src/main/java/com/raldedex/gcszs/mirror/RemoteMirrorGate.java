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
 * 文件缺失 = 开；联动每 500ms 在主线程读一次，所以文件未变（修改时间与长度相同）时不重读。
 */
public final class RemoteMirrorGate {

    private static final String FILE_NAME = "remote_mirror_gate.json";

    /** 读失败时沿用上次成功值（初始为开）。 */
    private static volatile boolean lastKnown = true;
    private static volatile long seenModified = -1L;
    private static volatile long seenLength = -1L;

    private RemoteMirrorGate() {}

    public static boolean isEnabled(Context ctx) {
        File f = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
        // exists/lastModified/length are one stat each; the file is parsed only when it changed.
        if (!f.exists()) {
            seenModified = -1L;
            seenLength = -1L;
            lastKnown = true;
            return true;
        }
        long m = f.lastModified(), len = f.length();
        if (m == seenModified && len == seenLength) return lastKnown;
        try {
            byte[] buf = Files.readAllBytes(f.toPath());
            // A missing "enabled" keeps the previous value, as does a file that does not parse.
            lastKnown = new JSONObject(new String(buf, "UTF-8")).optBoolean("enabled", lastKnown);
        } catch (Throwable ignored) {
        }
        seenModified = m;
        seenLength = len;
        return lastKnown;
    }
}
