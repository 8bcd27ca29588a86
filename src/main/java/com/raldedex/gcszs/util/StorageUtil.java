/*
 * Picks, for each subdirectory name, a directory that can be written to, and remembers it for the
 * rest of the process. It first tries that subdirectory under the app's external files directory
 * and proves it writable by creating and deleting a probe file. If any step throws, it uses the
 * same subdirectory under internal files storage.
 */
package com.raldedex.gcszs.util;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 挑选可写目录的工具：优先
 * {@link android.content.Context#getExternalFilesDir(String)} 下的子目录，
 * 不可写时落回应用内部存储。
 */
public final class StorageUtil {

    private StorageUtil() {}

    /**
     * 缓存：subdir → 已挑好的目录。
     */
    private static final ConcurrentHashMap<String, File> CACHE = new ConcurrentHashMap<>();

    /**
     * 返回可写目录。
     * <ol>
     *   <li>{@code <getExternalFilesDir(null)>/<subdir>}，写探针文件成功即用它。</li>
     *   <li>否则落回 {@code <filesDir>/<subdir>}。</li>
     * </ol>
     *
     * @param subdir 子目录名；null 视为空
     */
    public static File writableDir(Context ctx, String subdir) {
        // Null and "" share one cache entry; both resolve to the base directory itself.
        String key = subdir == null ? "" : subdir;
        File cached = CACHE.get(key);
        // A cached directory is returned without probing again, even if the storage under it has
        // since become unwritable.
        if (cached != null) return cached;
        File dir;
        try {
            File base = ctx.getApplicationContext().getExternalFilesDir(null);
            dir = new File(base, key);
            // The result of mkdirs is ignored; a directory that could not be created makes the
            // probe write throw instead.
            if (!dir.exists()) dir.mkdirs();
            // 写一个探针验证可写；写不通就抛出走兜底。
            File probe = new File(dir, ".probe");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(probe)) {
                fos.write(1);
            }
            probe.delete();
        } catch (Throwable e) {
            // 兜底：应用内部存储
            dir = new File(ctx.getApplicationContext().getFilesDir(), key);
            if (!dir.exists()) dir.mkdirs();
        }
        // Two threads that miss the cache at the same time each probe, and the later put wins.
        CACHE.put(key, dir);
        return dir;
    }

}
