/*
 * Reads the already-downloaded sound cache. A JSON index in the voices directory lists id, title
 * and fileName for each sound. loadCachedVoices turns each entry whose file exists and is
 * non-empty into a system-tab VoiceItem that carries its absolute local path. findVoiceFile is the
 * shared lookup: it checks external private storage before internal files, and VoicePlayer also
 * calls it to resolve paths.
 */
package com.raldedex.gcszs.engine;

import android.content.Context;
import android.util.Log;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.model.VoiceItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 已下载音效的本地缓存（只读，这里不下载任何东西）。
 *
 * 缓存 = voices/ 目录下的音效文件 + 同目录的清单 voices.json：
 *   [{"id":12,"title":"迎宾","fileName":"12.wav"}, ...]
 * voices/ 先找外部私有目录，再找内部 files 目录（与 KeepAliveService.findDownloadedVoicePath 一致）。
 * 只有文件确实在本地（且非空）的条目才算缓存命中。
 */
public class RemoteVoiceManager {

    private static final String TAG = "RemoteVoiceManager";
    private static final String VOICE_DIR = "voices";
    private static final String INDEX_FILE = "voices.json";

    private final Context ctx;

    public RemoteVoiceManager(VehicleHailerApp app) {
        this.ctx = app;
    }

    /** 本地有非空的缓存清单。 */
    public boolean hasCachedVoices() {
        return findVoiceFile(ctx, INDEX_FILE) != null;
    }

    /** 读清单，返回文件在本地的条目（已带本地路径）；无缓存或清单损坏时返回空表。 */
    public List<VoiceItem> loadCachedVoices() {
        List<VoiceItem> out = new ArrayList<>();
        String index = findVoiceFile(ctx, INDEX_FILE);
        if (index == null) return out;
        try {
            // A malformed index throws here, before any entry has been added, so the method
            // returns an empty list.
            JSONArray arr = new JSONArray(new String(Files.readAllBytes(new File(index).toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // A missing fileName becomes an empty string, which findVoiceFile rejects, so that
                // entry is skipped.
                String fileName = o.optString("fileName", "");
                String path = findVoiceFile(ctx, fileName);
                if (path == null) continue;   // 清单里有但文件没下到本地
                // A missing id becomes -1, and a missing title falls back to the fixed prefix
                // followed by the id.
                int id = o.optInt("id", -1);
                VoiceItem v = new VoiceItem(id, o.optString("title", "音效" + id), fileName, VoiceItem.VoiceTab.SYSTEM);
                v.setLocalPath(path);
                out.add(v);
            }
        } catch (Throwable e) {
            Log.w(TAG, "本地音效缓存清单读取失败: " + index, e);
        }
        return out;
    }

    /** voices/&lt;fileName&gt;：先外部私有目录再内部目录，空文件视为不存在；找不到返回 null。 */
    static String findVoiceFile(Context ctx, String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        // getExternalFilesDir can return null when external storage is unavailable, which is why a
        // null base is skipped.
        for (File base : new File[]{ctx.getExternalFilesDir(null), ctx.getFilesDir()}) {
            if (base == null) continue;
            File f = new File(new File(base, VOICE_DIR), fileName);
            if (f.exists() && f.length() > 0) return f.getAbsolutePath();
        }
        return null;
    }
}
