/*
 * The floating ball: one round overlay window (application overlay type) at the right edge of the
 * screen, drawn at the saved alpha. With edge-hide on it tucks half of itself past the edge;
 * otherwise it sits fully on screen a small margin from the edge. Without overlay permission
 * nothing is added.
 */
package com.raldedex.gcszs.floatball;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.raldedex.gcszs.service.KeepAliveService;

/**
 * 悬浮球窗口（2038）：透明度取自 {@link FloatBallSettings}，贴边隐身时半个球藏到屏幕右缘外。
 */
public class FloatPanelManager {

    private static final String TAG = "GCS_FLOAT";
    private static final float BALL_DP = 48f;        // 球直径
    private static final float EDGE_MARGIN_DP = 8f;  // 不隐身时与屏幕边缘的间距

    private static FloatPanelManager instance;
    private final Context context;
    private final WindowManager wm;

    /** Both null while the ball is not on screen. */
    private View ball;
    private WindowManager.LayoutParams lp;

    private FloatPanelManager(Context c) {
        context = c.getApplicationContext();
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized FloatPanelManager getInstance(Context c) {
        if (instance == null) instance = new FloatPanelManager(c);
        return instance;
    }

    /** 是否有悬浮窗权限 */
    public boolean canShow() {
        return Settings.canDrawOverlays(context);
    }

    /** 添加悬浮球；已显示或无权限时不做事。 */
    public synchronized void show() {
        if (ball != null) return;
        if (!canShow()) {
            Log.e(TAG, "无悬浮窗权限，悬浮球不显示");
            return;
        }
        int size = px(BALL_DP);
        View v = new View(context);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0xFF1E88E5);
        d.setStroke(px(2f), 0xFFFFFFFF);
        v.setBackground(d);
        v.setAlpha(FloatBallSettings.alpha(context) / 100f);
        // FLAG_LAYOUT_NO_LIMITS lets the window reach past the screen edge when tucked.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = edgeX(size);
        p.y = context.getResources().getDisplayMetrics().heightPixels / 3;
        try {
            wm.addView(v, p);
            ball = v;
            lp = p;
        } catch (Throwable t) {
            Log.e(TAG, "悬浮球添加失败: " + t);
        }
    }

    public synchronized void hide() {
        if (ball != null) {
            try { wm.removeView(ball); } catch (Throwable ignored) { }
        }
        ball = null;
        lp = null;
    }

    /** 实时改透明度（不保存，0~100 已由 KeepAliveService.applyFloatBallAlpha 夹好）；未显示时不做事。 */
    public synchronized void applyAlphaLive(int percent) {
        if (ball == null) return;
        ball.setAlpha(percent / 100f);
    }

    /** 按当前贴边隐身开关重新摆放悬浮球；未显示时不做事。 */
    public synchronized void applyEdgeHideSetting() {
        if (ball == null || lp == null) return;
        lp.x = edgeX(lp.width);
        try { wm.updateViewLayout(ball, lp); } catch (Throwable ignored) { }
    }

    // 隐身：左缘在屏宽 - 半径，半个球在屏外；否则整球在屏内，右侧留边距
    private int edgeX(int size) {
        int w = context.getResources().getDisplayMetrics().widthPixels;
        return KeepAliveService.isFloatBallEdgeHideEnabled(context)
                ? w - size / 2
                : w - size - px(EDGE_MARGIN_DP);
    }

    private int px(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
