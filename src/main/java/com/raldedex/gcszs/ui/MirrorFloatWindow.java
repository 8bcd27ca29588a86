/*
 * Shows one mirror camera feed as a draggable overlay window, sized and placed from stored
 * per-side percentages. show() builds a frame holding a MirrorStage, a status hint and a
 * transparent touch layer on top. It adds the frame through WindowManager and starts the camera on
 * a worker thread, whose result is applied back on the main thread. Width and offsets are
 * recomputed from sizePct, xPct and yPct by widthFor, offsetX and offsetY, and a finished drag
 * turns the pixel position back into percentages saved for the current side. hide() stops the
 * camera and drops every view reference so show() can build a new window.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.mirror.MirrorStage;

/** 后视镜镜头浮窗。 */
public class MirrorFloatWindow {

    /**
     * Width-to-height ratio: a window 576 px wide is cast down to 371 px tall.
     */
    private static final float RATIO = 1.55f;

    private final Context ctx;
    private final WindowManager wm;
    private final Handler main = new Handler(Looper.getMainLooper());

    private android.widget.FrameLayout root;
    private MirrorStage stage;
    private WindowManager.LayoutParams lp;

    /**
     * Set only after addView succeeds and cleared in hide(). Together with lp and root, it tells
     * the setters whether a live window needs a layout update.
     */
    private boolean showing;
    private int sizePct;
    /**
     * xPct and yPct are percentages of the free space beside the window, not of the screen. 0 puts
     * the window at the left or top edge and 100 at the right or bottom edge.
     */
    private int xPct = 16;
    private int yPct = 24;
    private TextView hint;

    /**
     * Side whose stored geometry is loaded; commitPosition saves a dragged position under this
     * side.
     */
    private int curSide = MirrorStage.SIDE_REAR;

    private boolean locked;

    /**
     * Raw pointer position and window origin captured at ACTION_DOWN, used as the base for every
     * later move of that gesture.
     */
    private int downX, downY, startX, startY;

    private Moved onMoved;

    public MirrorFloatWindow(Context context) {
        ctx = context.getApplicationContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /** 无弹窗换侧。 */
    public void switchSide(int side) {
        // The stage switches first, so the feed changes even when no window is showing; loadSide
        // then reloads the stored geometry for the new side.
        if (stage != null) {
            stage.selectSide(side);
        }
        loadSide(side);
    }

    /** 换侧重载尺寸。 */
    public void loadSide(int side) {
        curSide = side;
        sizePct = MirrorStage.floatSizePct(ctx, side);
        xPct = MirrorStage.floatXPct(ctx, side);
        yPct = MirrorStage.floatYPct(ctx, side);
        // Without a live window only the fields change, because show() reads the stored values
        // again itself.
        if (!showing || lp == null || root == null) {
            return;
        }
        int w = widthFor(sizePct);
        lp.width = w;
        lp.height = (int) (w / RATIO);
        lp.x = offsetX(lp.width);
        lp.y = offsetY(lp.height);
        try {
            wm.updateViewLayout(root, lp);
        } catch (Throwable ignored) {
        }
    }

    /** 从另一个 MirrorStage 同步画面状态。 */
    public void syncFrom(MirrorStage from) {
        // Copies the view state of another stage into this window's stage. Source, roll and both
        // flips are set only when they differ, so their setters are never called with an unchanged
        // value.
        if (stage == null || from == null) {
            return;
        }
        int tile = from.sourceTile();
        if (stage.sourceTile() != tile) {
            stage.selectSource(tile);
        }
        stage.setYaw(from.yaw());
        stage.setPitch(from.pitch());
        stage.setViewScale(from.viewScale());
        stage.setLensScale(from.lensScale());
        if (stage.roll() != from.roll()) {
            stage.setRoll(from.roll());
        }
        if (stage.flip() != from.flip()) {
            stage.setFlip(from.flip());
        }
        if (stage.verticalFlip() != from.verticalFlip()) {
            stage.setVerticalFlip(from.verticalFlip());
        }
    }

    /** 弹窗接入画面。 */
    public void show(int side, String label, int sourceTile, Runnable onReady) {
        // A second call while a window is up does nothing, even for another side; switchSide or
        // hide() must be used first.
        if (showing || wm == null) {
            return;
        }
        curSide = side;
        sizePct = MirrorStage.floatSizePct(ctx, side);
        xPct = MirrorStage.floatXPct(ctx, side);
        yPct = MirrorStage.floatYPct(ctx, side);

        int w = widthFor(sizePct);
        int h = (int) (w / RATIO);

        root = new android.widget.FrameLayout(ctx);

        stage = new MirrorStage(ctx, null);
        // The stage takes no touches itself. The touch layer added later sits above it and
        // consumes every event.
        stage.setTouchable(false);
        stage.setTranslucent(true);
        stage.selectSide(side);
        stage.setCornerRadiusDp(10f);
        root.addView(stage, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

        hint = new TextView(ctx);
        hint.setText("正在接入画面…");
        hint.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        hint.setTextSize(12.5f);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // started pins the stage this call created, so the worker can later tell whether the
        // window it served is still the current one.
        MirrorStage started = stage;
        // Once the stage reports ready, the camera is started on a new thread, which keeps
        // startSource and cameraError off the main thread. Only the UI update is posted back.
        stage.setReady(st -> new Thread(() -> {
            boolean ok = started.startSource(side);
            String err = started.cameraError();
            main.post(() -> {
                // hide() nulls stage, so a result that arrives after the window closed only
                // releases the camera it started.
                if (stage != started) {
                    started.stopCamera();
                    return;
                }
                // On failure the hint stays visible and shows the camera error. A generic reason
                // is used when the error is null or empty.
                if (ok) {
                    hint.setVisibility(View.GONE);
                } else {
                    hint.setText("画面接入失败：" + (err == null || err.isEmpty() ? "未知原因" : err));
                }
            });
        }, "mirror-float-camera").start());

        View touch = new View(ctx);
        root.addView(touch, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        touch.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                // The start point is recorded even while locked; only moves and releases are
                // ignored then.
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    startX = lp.x;
                    startY = lp.y;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (locked) {
                        return true;
                    }
                    // Moves follow the finger in raw screen pixels without clamping, so the window
                    // can be dragged partly off screen until commitPosition clamps it on release.
                    lp.x = startX + (int) event.getRawX() - downX;
                    lp.y = startY + (int) event.getRawY() - downY;
                    try {
                        wm.updateViewLayout(root, lp);
                    } catch (Throwable ignored) {
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (locked) {
                        return true;
                    }
                    commitPosition();
                    return true;
                default:
                    return true;
            }
        });

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // leaves key input with the window behind, and FLAG_LAYOUT_NO_LIMITS lets this window
        // extend past the screen edges.
        lp = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With START|TOP gravity, lp.x and lp.y are offsets from the top-left corner, which is
        // what offsetX and offsetY compute.
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = offsetX(lp.width);
        lp.y = offsetY(lp.height);
        try {
            wm.addView(root, lp);
            showing = true;
        } catch (Throwable t) {
            // When the window manager rejects the view, the references are dropped so isShowing
            // stays false and a later show() can retry. A camera start that finishes afterwards
            // fails the stage check and stops its camera.
            stage = null;
            root = null;
            showing = false;
        }
    }

    public void setSizePct(int pct) {
        // The size is clamped to 15..60 percent and, unlike a drag, is not saved, so the next
        // loadSide or show() replaces it with the stored size.
        sizePct = Math.max(15, Math.min(60, pct));
        if (!showing || lp == null || root == null) {
            return;
        }
        int w = widthFor(sizePct);
        lp.width = w;
        lp.height = (int) (w / RATIO);
        lp.x = offsetX(lp.width);
        lp.y = offsetY(lp.height);
        try {
            wm.updateViewLayout(root, lp);
        } catch (Throwable ignored) {
        }
    }

    public void setPositionPct(int xPct, int yPct) {
        // Both values are clamped to 0..100 and applied at once, but are not saved.
        this.xPct = clampPct(xPct);
        this.yPct = clampPct(yPct);
        if (!showing || lp == null || root == null) {
            return;
        }
        lp.x = offsetX(lp.width);
        lp.y = offsetY(lp.height);
        try {
            wm.updateViewLayout(root, lp);
        } catch (Throwable ignored) {
        }
    }

    /** 拖拽松手 → 记占比。 */
    private void commitPosition() {
        // Clamps the dropped window fully onto the screen, then converts its position into
        // percentages of the free space. With screen 1920, window 576 and lp.x 215, maxX is 1344
        // and xPct becomes round(16.0), which is 16.
        if (lp == null || root == null) {
            return;
        }
        int sw = screenW();
        int sh = screenH();
        int maxX = Math.max(0, sw - lp.width);
        int maxY = Math.max(0, sh - lp.height);
        if (lp.x < 0) {
            lp.x = 0;
        }
        if (lp.x > maxX) {
            lp.x = maxX;
        }
        if (lp.y < 0) {
            lp.y = 0;
        }
        if (lp.y > maxY) {
            lp.y = maxY;
        }
        try {
            wm.updateViewLayout(root, lp);
        } catch (Throwable ignored) {
        }

        // When the window is at least as wide or tall as the screen there is no free space, so 50
        // is stored instead of dividing by zero.
        xPct = maxX <= 0 ? 50 : clampPct(Math.round(lp.x * 100f / maxX));
        yPct = maxY <= 0 ? 50 : clampPct(Math.round(lp.y * 100f / maxY));
        MirrorStage.setFloatXPct(ctx, curSide, xPct);
        MirrorStage.setFloatYPct(ctx, curSide, yPct);

        // An exception from the listener is swallowed, so it does not escape the touch handler.
        if (onMoved != null) {
            try {
                onMoved.onMoved(xPct, yPct);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The left edge sits xPct percent of the way across the free space: with screen 1920, width
     * 576 and xPct 16 it is round(1344 × 0.16), which is 215.
     */
    private int offsetX(int w) {
        return Math.round(Math.max(0, screenW() - w) * xPct / 100f);
    }

    private int offsetY(int h) {
        return Math.round(Math.max(0, screenH() - h) * yPct / 100f);
    }

    private int screenW() {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    private int screenH() {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public void setRenderQuality(int quality) {
        if (stage != null) {
            stage.setRenderQuality(quality);
        }
    }

    /**
     * The percentage width is capped at 80% of the screen, but the 200 dp floor is applied last
     * and wins. At density 1.5 the floor is 300 px, so 30% of 1920 gives 576 while 10% still gives
     * 300.
     */
    private int widthFor(int pct) {
        int sw = ctx.getResources().getDisplayMetrics().widthPixels;
        int byPct = Math.round(sw * pct / 100f);
        int byFloor = dp(200);
        int maxW = Math.round(sw * 0.8f);
        return Math.max(byFloor, Math.min(maxW, byPct));
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        if (stage != null) {
            stage.stopCamera();
        }
        if (root != null) {
            try {
                wm.removeView(root);
            } catch (Throwable ignored) {
            }
        }
        root = null;
        stage = null;
        hint = null;
    }

    public interface Moved {
        void onMoved(int xPct, int yPct);
    }

    /**
     * Rounds half up for positive values by adding 0.5 before the int cast.
     */
    private int dp(int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static int clampPct(int p) {
        if (p < 0) return 0;
        if (p > 100) return 100;
        return p;
    }

    public boolean isShowing() {
        return showing;
    }

    public int positionX() {
        return xPct;
    }

    public int positionY() {
        return yPct;
    }

    /** 锁定后不可拖动。 */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOnMoved(Moved l) {
        onMoved = l;
    }
}
