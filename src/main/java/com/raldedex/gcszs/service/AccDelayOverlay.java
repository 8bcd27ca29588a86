/*
 * Shows a centered floating window with a per-second countdown and two buttons, and reports
 * through Callback how it closed. show builds the view tree, adds it through WindowManager and
 * schedules tick on the main looper. tick lowers remainSec each second and calls dismiss(true)
 * when the count reaches zero. The cancel button and close() call dismiss(false); the other button
 * calls dismiss(true). view also serves as the "currently shown" flag: show ignores calls while it
 * is set, and dismiss and tick do nothing once it is cleared.
 */
package com.raldedex.gcszs.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 延迟下电倒计时浮窗。
 *
 * <p>倒计时归零或用户点 立即下电 都视为"下电"；用户点 取消 才视为打断。</p>
 */
public final class AccDelayOverlay {
    private static final String TAG = "AccDelayOverlay";

    /** 关闭回调：用户取消 → confirmed=false；用户主动确认或倒计时归零 → true。 */
    public interface Callback { void onClosed(boolean confirmed); }

    private final Context ctx;
    private final Callback cb;
    /**
     * Handler bound to the main looper, so tick and its text updates run on the main thread
     * whichever thread called show.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private View view;
    private TextView countdownTv;
    /**
     * Seconds still displayed; show sets it and only tick lowers it.
     */
    private int remainSec;

    public AccDelayOverlay(Context ctx, Callback cb) {
        // Keeps the application context rather than the caller's, and all overlay views are built
        // from it.
        this.ctx = ctx.getApplicationContext();
        this.cb  = cb;
    }

    /** 显示倒计时浮窗。已显示则忽略。winSec 小于 1 时按 1 处理。 */
    public void show(int winSec) {
        if (view != null) return;
        // Clamps the request, so winSec=-5 shows "1 秒" and confirms after a single tick.
        remainSec = Math.max(1, winSec);
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager nothing is shown and no callback fires. view stays null, so a
        // later show can try again.
        if (wm == null) return;

        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        int pad = dp(18);
        c.setPadding(pad, pad, pad, pad);
        c.setBackgroundColor(0xE6161616);

        TextView title = new TextView(ctx);
        title.setText("攻城狮助手");
        title.setTextColor(0xFFF4C842);
        title.setTextSize(17f);
        title.setGravity(Gravity.CENTER);
        c.addView(title);

        TextView hint = new TextView(ctx);
        hint.setText("延迟下电 播放锁车音效");
        hint.setTextColor(0xFFBBBBBB);
        hint.setTextSize(13f);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(4), 0, dp(12));
        c.addView(hint);

        countdownTv = new TextView(ctx);
        countdownTv.setText(remainSec + " 秒");
        countdownTv.setTextColor(0xFFFFFFFF);
        countdownTv.setTextSize(42f);
        countdownTv.setTypeface(Typeface.DEFAULT_BOLD);
        countdownTv.setGravity(Gravity.CENTER);
        c.addView(countdownTv);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        Button cancel = new Button(ctx);
        cancel.setText("取消");
        cancel.setAllCaps(false);
        cancel.setTextColor(0xFFAAAAAA);
        cancel.setBackgroundColor(0xFF2A2A2A);
        cancel.setOnClickListener(v -> dismiss(false));
        // Zero width with weight 1 on both buttons splits the row equally between them.
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(0, dp(46), 1f);
        row.addView(cancel, lpA);

        Button ok = new Button(ctx);
        ok.setText("立即下电");
        ok.setAllCaps(false);
        ok.setTextColor(0xFF121212);
        ok.setBackgroundColor(0xFFF4C842);
        ok.setOnClickListener(v -> dismiss(true));
        LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(0, dp(46), 1f);
        row.addView(ok, lpB);

        c.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // TYPE_APPLICATION_OVERLAY draws above other apps. FLAG_NOT_FOCUSABLE leaves key focus
        // with the window behind, while the buttons still take touches.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        lp.x = 0; lp.y = 0;

        // view is assigned only after addView succeeds, so a failed add leaves the object ready
        // for another show. The first tick is one second out, so the starting value stays visible
        // for a full second.
        try {
            wm.addView(c, lp);
            view = c;
            Log.i(TAG, "overlay shown, " + remainSec + "s countdown start");
            ui.postDelayed(tick, 1000);
        } catch (Throwable t) {
            Log.e(TAG, "addView FAIL: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            view = null;
            // A failed add reports the overlay as not confirmed, which is the same signal as a
            // user cancel.
            cb.onClosed(false);
        }
    }

    /** confirmed=true=主动确认或倒计时归零（视为下电）；confirmed=false=用户取消（打断）。 */
    public void dismiss(boolean confirmed) {
        // The pending tick is removed first, even when nothing is shown, so a queued tick cannot
        // fire after removal.
        ui.removeCallbacks(tick);
        View v = view;
        // A second dismiss, such as a button tap arriving after the final tick, returns here, so
        // the callback runs once per shown overlay.
        if (v == null) return;
        // A failed removeView is only logged; the state is still reset and the callback still
        // runs.
        try { wm.removeView(v); } catch (Throwable t) {
            Log.w(TAG, "removeView: " + t);
        }
        view = null;
        Log.i(TAG, "overlay dismissed confirmed=" + confirmed);
        if (cb != null) cb.onClosed(confirmed);
    }

    public void close() { dismiss(false); }

    /**
     * Trace for winSec=3: show displays "3 秒". Ticks at 1 s and 2 s show "2 秒" and "1 秒". The tick
     * at 3 s shows "0 秒" and calls dismiss(true), so the callback arrives about winSec seconds
     * after show.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Guards against a tick that was already queued when the overlay went away.
            if (view == null) return;
            remainSec--;
            if (remainSec <= 0) {
                countdownTv.setText("0 秒");
                dismiss(true);
                return;
            }
            countdownTv.setText(remainSec + " 秒");
            ui.postDelayed(tick, 1000);
        }
    };

    /**
     * Converts density-independent units to pixels; at density 2.0, dp(18) gives 36 px.
     */
    private int dp(int v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
