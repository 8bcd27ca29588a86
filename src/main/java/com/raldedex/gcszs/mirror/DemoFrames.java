/*
 * Lazily decodes one demo panorama drawable into a process-wide cached bitmap and returns it for
 * every side, while two switch tables give the yaw each side or tile should face within it.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raldedex.gcszs.R;

/**
 * 占位仿真帧源 —— 把 drawable 里的演示全景图当作"预览帧"喂给仿真源。
 *
 * 所有朝向共用 {@link #panorama(Context)} 这一张图，再按朝向算 yaw
 * （见 {@link #baseYawDeg(int)}）。
 */
public final class DemoFrames {
    private DemoFrames() {}

    private static Bitmap pano;
    private static final Object LOCK = new Object();

    /** 演示全景图（懒加载缓存）。失败返回 null。 */
    public static Bitmap panorama(Context ctx) {
        if (ctx == null) return null;
        synchronized (LOCK) {
            // A recycled bitmap counts as absent and is decoded again; if decoding returned null,
            // the next call also retries.
            if (pano != null && !pano.isRecycled()) return pano;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.RGB_565; // 占位演示，RGB_565 省一半内存够用
            try {
                pano = BitmapFactory.decodeResource(
                        ctx.getApplicationContext().getResources(), R.drawable.mirror_demo_pano, o);
            } catch (Throwable t) {
                MirrorLog.w("Demo", "全景图解码失败：" + t);
                return null;
            }
            return pano;
        }
    }

    /** 忽略方向，统一返回这张全景图。 */
    public static Bitmap forSide(Context ctx, int side) {
        return panorama(ctx);
    }

    /** 与 {@link #panorama(Context)} 配套的视角方位角。 */
    public static float baseYawDeg(int side) {
        switch (side) {
            case 0: return 270f;
            case 1: return 90f;
            case 2: return 0f;
            default:
                return 180f;
        }
    }

    /** 平铺小画面用的基准方位角，pos 区分是哪一个画面。 */
    public static float baseYawDegForTile(int pos) {
        switch (pos) {
            case 1: return 270f;
            case 2: return 90f;
            case 3: return 0f;
            default: return 180f;
        }
    }
}
