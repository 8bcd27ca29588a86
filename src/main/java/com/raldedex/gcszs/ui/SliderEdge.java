/*
 * Widens a SeekBar's horizontal padding to at least half of its thumb's intrinsic width, for one
 * bar or for every SeekBar in a view tree. The work is posted to the bar's queue and never shrinks
 * padding that is already large enough.
 */
package com.raldedex.gcszs.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * 滑块两端内缩的工具。
 *
 * <p>给 SeekBar 的左右 padding 至少留出半个 thumb 宽,使 progress=0/max 时 thumb 不贴到边缘。
 *
 * <p>在 {@code post()} 中执行,此时 thumb 已可取到。
 */
public final class SliderEdge {

    private SliderEdge() { }

    public static void insetThumb(SeekBar bar) {
        if (bar == null) return;
        bar.post(new Runnable() {
            @Override public void run() {
                Drawable thumb = bar.getThumb();
                if (thumb == null) return;
                // Example: a 48 px thumb gives half = 24, so 16 px padding grows to 24 while 32 px
                // padding is kept.
                int half = thumb.getIntrinsicWidth() / 2;
                if (half <= 0) return;
                int left = Math.max(bar.getPaddingLeft(), half);
                int right = Math.max(bar.getPaddingRight(), half);
                // Skipping an unchanged setPadding avoids a needless layout request.
                if (bar.getPaddingLeft() == left && bar.getPaddingRight() == right) return;
                bar.setPadding(left, bar.getPaddingTop(), right, bar.getPaddingBottom());
            }
        });
    }

    /** 递归给 view 树里所有 SeekBar 都加 inset(用于整个 fragment root)。 */
    public static void insetAll(View v) {
        if (v == null) return;
        if (v instanceof SeekBar) {
            insetThumb((SeekBar) v);
            // A SeekBar is a leaf here; its children are not searched.
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) insetAll(g.getChildAt(i));
        }
    }
}
