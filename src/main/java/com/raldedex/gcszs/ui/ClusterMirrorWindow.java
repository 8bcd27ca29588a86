/*
 * Finds the cluster projection display once at construction, keeps a display-bound context and
 * WindowManager for it, and later hosts a MirrorStage in a touch-ignoring overlay window on that
 * display. show() loads the side's stored size and position, turns them into pixels with
 * computeGeometry(), adds the window and starts the camera source on a worker thread once the
 * stage is ready. loadSide() and applyLayout() recompute the geometry and push it to the live
 * window only while showing. hide() stops the camera and drops the window, stage and layout
 * references, so show() can build a fresh one. syncFrom() copies view settings from another stage
 * onto the hosted one.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.raldedex.gcszs.mirror.MirrorStage;

/**
 * 把镜像画面挂到仪表投屏显示（Display 名称含 "XDJAScreenProjection"）上的一块小窗口里。
 *
 * 用悬浮窗在该显示上建一个窗口，大小/位置按档位可调（20–100% / X/Y 偏移）。
 * 画面由 {@link MirrorStage} 渲染和取流。
 */
public class ClusterMirrorWindow {
    private static final String TAG = "ClusterMirror";
    private static final int WIN_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    // 不抢焦点 + 不接收触控 + 可超出屏幕边界 + 硬件加速
    private static final int WIN_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

    private static final float RATIO = 1.55f;   // 窗口宽高比

    private final Context app;
    private final Display display;
    private final Context displayCtx;
    private final WindowManager wm;

    private FrameLayout root;
    private WindowManager.LayoutParams lpNow;
    private MirrorStage stage;
    private boolean showing;

    private final Point size = new Point();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int sizePct = 60;
    private int xPct = 50;
    private int yPct = 50;
    private int winW, winH, winX, winY;      // 预算好的窗口实际像素

    public ClusterMirrorWindow(Context ctx) {
        // Falls back to the given context when it has no application context.
        this.app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Display found = null;
        Context dctx = null;
        WindowManager w = null;
        try {
            DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null) {
                // 找名称含 XDJAScreenProjection 的仪表显示
                for (Display d : dm.getDisplays()) {
                    String n = d.getName();
                    if (n == null || !n.toLowerCase().contains("xdjascreenprojection")) continue;
                    // The first matching display is kept unless a later match ends with "_1",
                    // which replaces it; with several "_1" matches the last one wins.
                    if (found == null || n.endsWith("_1")) found = d;   // 偏好 _1 实例
                }
            }
            if (found != null) {
                dctx = app.createDisplayContext(found);
                w = (WindowManager) dctx.getSystemService(Context.WINDOW_SERVICE);
                // When no display matches, size stays 0x0, so available() returns false and show()
                // refuses to run.
                found.getRealSize(size);
            }
        } catch (Throwable t) {
            Log.w(TAG, "找仪表屏失败：" + t);
        }
        this.display = found;
        this.displayCtx = dctx;
        this.wm = w;
    }

    /** 仪表屏存在 + 悬浮窗权限都有，才有戏 */
    public boolean available() {
        return wm != null && display != null && displayCtx != null
                && size.x > 0 && size.y > 0 && Settings.canDrawOverlays(app);
    }

    /** 一句话状态说明 */
    public String status() {
        // Checks run in the same order as the failure causes, so the message names the first
        // missing requirement.
        if (display == null) return "没找到仪表投屏（XDJAScreenProjection），这台车可能不支持";
        if (!Settings.canDrawOverlays(app)) return "缺少悬浮窗权限";
        if (size.x <= 0 || size.y <= 0) return "仪表屏尺寸读取失败";
        return display.getName() + " " + size.x + "x" + size.y;
    }

    /** 当前档位 */
    private int curSide = MirrorStage.SIDE_REAR;

    /** 切到某个档位，并按该档位重新布局。可在未显示时调用 */
    public void switchSide(int side) {
        // With no window shown there is no stage, so only the side's layout is loaded and stored.
        if (stage != null) stage.selectSide(side);
        loadSide(side);
    }

    /** 切到某档位，并读该档独立的尺寸/位置。可在未显示时调用 */
    public void loadSide(int side) {
        curSide = side;
        sizePct = MirrorStage.clusterSizePct(app, side);
        xPct = MirrorStage.clusterXPct(app, side);
        yPct = MirrorStage.clusterYPct(app, side);
        computeGeometry();
        // While hidden the new geometry is only stored; show() later reloads the side's stored
        // values and recomputes anyway.
        if (showing && lpNow != null && root != null) {
            lpNow.width = winW; lpNow.height = winH; lpNow.x = winX; lpNow.y = winY;
            try { wm.updateViewLayout(root, lpNow); } catch (Throwable e) {
                Log.w(TAG, "改仪表窗口位置失败：" + e);
            }
        }
    }

    /** 把另一个 MirrorStage 的视角/设置同步过来 */
    public void syncFrom(MirrorStage src) {
        if (stage == null || src == null) return;
        int srcTile = src.sourceTile();
        // Source, roll and flips are changed only when they differ, while yaw, pitch and scales
        // are always reapplied.
        if (stage.sourceTile() != srcTile) stage.selectSource(srcTile);
        stage.setYaw(src.yaw());
        stage.setPitch(src.pitch());
        stage.setViewScale(src.viewScale());
        stage.setLensScale(src.lensScale());
        if (stage.roll() != src.roll()) stage.setRoll(src.roll());
        if (stage.flip() != src.flip()) stage.setFlip(src.flip());
        if (stage.verticalFlip() != src.verticalFlip()) stage.setVerticalFlip(src.verticalFlip());
    }

    /** 透传渲染质量档 */
    public void setRenderQuality(int quality) {
        if (stage != null) stage.setRenderQuality(quality);
    }

    /** 调整窗口大小/位置（百分比，20–100 / 0–100），立刻生效 */
    public void applyLayout(int sizePct, int xPct, int yPct) {
        // Size is clamped to 20–100% of screen width and offsets to 0–100%.
        this.sizePct = Math.max(20, Math.min(100, sizePct));
        this.xPct = Math.max(0, Math.min(100, xPct));
        this.yPct = Math.max(0, Math.min(100, yPct));
        computeGeometry();
        if (showing && lpNow != null && root != null) {
            lpNow.width = winW; lpNow.height = winH; lpNow.x = winX; lpNow.y = winY;
            try { wm.updateViewLayout(root, lpNow); } catch (Throwable e) {
                Log.w(TAG, "改仪表窗口位置失败：" + e);
            }
        }
    }

    // 按宽度占比和 RATIO 宽高比算窗口像素，限制在屏幕内
    private void computeGeometry() {
        // Example on 1920x720: 60% gives w=1152, h=round(1152/1.55)=743, which exceeds 720, so
        // h=720 and w=round(720*1.55)=1116.
        int w = Math.round(size.x * sizePct / 100f);
        int h = Math.round(w / RATIO);
        if (h > size.y) { h = size.y; w = Math.round(h * RATIO); }
        // Both caps keep the 1.55 ratio while fitting the window inside the screen.
        if (w > size.x) { w = size.x; h = Math.round(w / RATIO); }
        // A floor of 2 px keeps the window from being zero-sized.
        winW = Math.max(2, w);
        winH = Math.max(2, h);
        // Offsets are a share of the free space, so 0 puts the window at the left/top edge and 100
        // at the right/bottom; in the example 50% gives winX=round(804*0.5)=402, winY=0.
        winX = Math.round((size.x - winW) * xPct / 100f);
        winY = Math.round((size.y - winH) * yPct / 100f);
    }

    /** 在仪表屏上挂一块小窗口。档位决定取流口与该档独立尺寸位置 */
    public boolean show(int side) {
        // Repeated calls while shown are no-ops that still report success.
        if (showing) return true;
        if (!available()) return false;

        curSide = side;
        sizePct = MirrorStage.clusterSizePct(app, side);
        xPct = MirrorStage.clusterXPct(app, side);
        yPct = MirrorStage.clusterYPct(app, side);
        computeGeometry();

        final FrameLayout frame = new FrameLayout(displayCtx);
        // A new stage is built for each show on the display context, so it renders with the
        // cluster display's resources.
        final MirrorStage st = new MirrorStage(displayCtx, null);
        st.setTouchable(false);
        st.setTranslucent(false);
        st.selectSide(side);
        st.setCornerRadiusDp(10f);
        frame.addView(st, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root = frame;
        stage = st;

        // 画面就绪后在后台线程按档位取流
        st.setReady(tex -> {
            // The source is started on its own thread, not on the thread that delivers the ready
            // callback; it uses the side passed to show().
            new Thread(() -> {
                boolean ok = st.startSource(side);
                if (!ok) Log.w(TAG, "仪表画面取流失败：" + st.cameraError());
                else Log.i(TAG, "仪表画面已出（" + (st.demoMode() ? "模拟画面" : "车外摄像头") + "）：" + status());
            }, "cluster-mirror-camera").start();
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                winW, winH, WIN_TYPE, WIN_FLAGS, PixelFormat.OPAQUE);
        // TOP|LEFT gravity makes lp.x/lp.y absolute offsets from the top-left corner, matching
        // winX/winY.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = winX;
        lp.y = winY;
        lp.alpha = 1f;
        lpNow = lp;
        try {
            wm.addView(frame, lp);
            showing = true;
            Log.i(TAG, "已挂到 " + status() + " 窗口 " + winW + "x" + winH
                    + " @" + winX + "," + winY + " 尺寸=" + sizePct + "% 位置=" + xPct + "%," + yPct + "%");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "仪表屏挂窗失败：" + t);
            // Resetting every reference on failure lets a later show() try again from scratch.
            stage = null;
            root = null;
            lpNow = null;
            showing = false;
            return false;
        }
    }

    /** 收起窗口并停止取流 */
    public void hide() {
        if (!showing) return;
        // Clearing showing first makes any repeated hide() call return early.
        showing = false;
        if (stage != null) stage.stopCamera();
        if (root != null) {
            // Removal errors are ignored; the references are cleared either way.
            try { wm.removeView(root); } catch (Throwable ignore) {}
        }
        root = null;
        stage = null;
        lpNow = null;
    }

    private int dp(float v) {
        // Without a display context the density falls back to 1.
        float dens = displayCtx == null ? 1f : displayCtx.getResources().getDisplayMetrics().density;
        return (int) (v * dens + 0.5f);
    }

    public boolean isShowing() { return showing; }
}
