/*
 * Builds the settings page for the floating ball, with a master switch, an edge-hide switch and an
 * opacity slider, all tied to KeepAliveService's static calls and FloatBallSettings. onCreateView
 * wires the listeners and then calls syncState, which also runs on every onResume; it copies
 * stored state into the widgets while the suppress flag stops the listeners from writing it
 * straight back. While the slider is dragged, a debounced runnable applies the opacity live
 * without saving it. Releasing the thumb cancels that runnable, then saves and applies the final
 * value. Each service call uses the application context and is skipped when the fragment is
 * detached.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.floatball.FloatBallSettings;
import com.raldedex.gcszs.floatball.FloatPanelManager;
import com.raldedex.gcszs.service.KeepAliveService;

/**
 * 「其他页 → 悬浮图标」。
 *
 * <p>控制悬浮球：总开关、透明度 % 滑条、边缘贴边隐身开关，
 * 全部走 {@link KeepAliveService} 的 static API(applyFloatBall / applyFloatBallAlpha 等)。
 */
public class OtherFloatIconFragment extends Fragment {

    private SwitchCompat floatSwitch;
    private SwitchCompat edgeSwitch;
    private SeekBar      alphaSeek;
    private TextView     alphaValue;

    /**
     * True only while syncState sets widgets from code; every listener returns early on it, so
     * restoring state never re-saves or re-applies it.
     */
    private boolean suppress;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the progress when it runs rather than capturing a value, so only the latest position
     * is applied; this path applies live but never saves.
     */
    private final Runnable alphaApplyRunnable = () -> {
        if (alphaSeek != null) applyAlphaLive(alphaSeek.getProgress());
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
        View v = inflater.inflate(R.layout.fragment_other_float, container, false);

        floatSwitch = v.findViewById(R.id.other_float_page_switch);
        if (floatSwitch != null) {
            floatSwitch.setOnCheckedChangeListener((b, checked) -> {
                if (suppress) return;
                apply(checked);
            });
        }

        edgeSwitch = v.findViewById(R.id.other_float_edge_switch);
        if (edgeSwitch != null) {
            edgeSwitch.setOnCheckedChangeListener((b, checked) -> {
                if (suppress) return;
                applyEdge(checked);
            });
        }

        alphaSeek  = v.findViewById(R.id.other_float_alpha_seek);
        alphaValue = v.findViewById(R.id.other_float_alpha_value);

        // Pads every SeekBar in the inflated tree so the thumb is not clipped at 0% or 100%.
        SliderEdge.insetAll(v);

        if (alphaSeek != null) {
            alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                    if (alphaValue != null) {
                        // The label updates before the fromUser/suppress check, so it also follows
                        // progress set from code in syncState.
                        alphaValue.setText(p + "%");
                    }
                    if (!fromUser || suppress) return;
                    // Cancel-then-repost is a debounce: changes at 0, 20 and 40 ms produce a
                    // single apply at about 100 ms, 60 ms after the last change.
                    uiHandler.removeCallbacks(alphaApplyRunnable);
                    uiHandler.postDelayed(alphaApplyRunnable, 60);
                }
                @Override public void onStartTrackingTouch(SeekBar sb) { }
                @Override public void onStopTrackingTouch(SeekBar sb) {
                    if (suppress) return;
                    // The pending live apply is dropped because applyAlpha both saves and applies
                    // the final value.
                    uiHandler.removeCallbacks(alphaApplyRunnable);
                    applyAlpha(sb.getProgress());
                }
            });
        }

        syncState();
        return v;
    }

    @Override public void onPause() {
        // Cancelling here stops a delayed apply from firing once the page is no longer in front.
        uiHandler.removeCallbacks(alphaApplyRunnable);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // Re-reads stored state so the widgets match it whenever the page comes back.
        syncState();
    }

    /**
     * Returns null while the fragment is not attached; every caller returns early on null.
     */
    private Context ctx() {
        Context c = getContext();
        return c == null ? null : c.getApplicationContext();
    }

    private void syncState() {
        Context ctx = ctx();
        if (ctx == null) return;
        // The finally block clears suppress even if a read throws, so the listeners are not left
        // muted.
        suppress = true;
        try {
            if (floatSwitch != null) {
                floatSwitch.setChecked(KeepAliveService.isFloatBallEnabled(ctx));
            }
            if (edgeSwitch != null) {
                edgeSwitch.setChecked(KeepAliveService.isFloatBallEdgeHideEnabled(ctx));
            }
            if (alphaSeek != null) {
                // The stored alpha is used directly as the slider progress and shown as a percent.
                int a = FloatBallSettings.alpha(ctx);
                alphaSeek.setProgress(a);
                if (alphaValue != null) alphaValue.setText(a + "%");
            }
        } finally {
            suppress = false;
        }
    }

    private void applyAlpha(int value) {
        Context ctx = ctx();
        if (ctx == null) return;
        FloatBallSettings.saveAlpha(ctx, value);
        applyAlphaLive(value);
        // Zero is still saved and applied; the toast only tells the user the ball is now
        // invisible.
        if (value <= 0) {
            Toast.makeText(ctx, "悬浮球已调到全透明（看不见但还占着位置），往上拉一点就能重新出现", Toast.LENGTH_SHORT).show();
        }
    }

    private void applyAlphaLive(int value) {
        Context ctx = ctx();
        if (ctx == null) return;
        KeepAliveService.applyFloatBallAlpha(ctx, value);
    }

    private void applyEdge(boolean enable) {
        Context ctx = ctx();
        if (ctx == null) return;
        try {
            KeepAliveService.setFloatBallEdgeHideEnabled(ctx, enable);
            KeepAliveService.applyFloatBall(ctx);
            if (edgeSwitch != null) edgeSwitch.setChecked(enable);
        } catch (Throwable ignored) { }
    }

    private void apply(boolean enable) {
        Context ctx = ctx();
        if (ctx == null) return;
        try {
            KeepAliveService.setFloatBallEnabled(ctx, enable);
            KeepAliveService.applyFloatBall(ctx);
            // The enable setting is saved and applied first; the warning only appears when
            // FloatPanelManager reports canShow() false.
            if (enable && !FloatPanelManager.getInstance(ctx).canShow()) {
                Toast.makeText(ctx, "已开启，但还没有悬浮窗权限，请到系统设置里给攻城狮助手开启悬浮窗权限",
                        Toast.LENGTH_LONG).show();
            }
            if (floatSwitch != null) floatSwitch.setChecked(enable);
        } catch (Throwable ignored) { }
    }
}
