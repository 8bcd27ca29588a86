/*
 * FrameLayout whose height is always computed from the width it is given and a width-to-height
 * ratio, so its children lay out inside a fixed-aspect box.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 锁定宽高比的 FrameLayout。
 *
 * <p>{@code ratio = width / height},默认 1.55;高度由宽度(去掉左右 padding)除以 ratio 再加上下 padding 得出。
 * 外部可用 {@link #setRatio} 修改比例。
 */
public class RatioFrameLayout extends FrameLayout {

    private float ratio = 1.55f;

    public RatioFrameLayout(Context c)                                  { super(c); }
    public RatioFrameLayout(Context c, AttributeSet a)                  { super(c, a); }
    public RatioFrameLayout(Context c, AttributeSet a, int defStyleAttr) { super(c, a, defStyleAttr); }

    /** 设置新的宽高比;仅在比例为正且有变化时重新布局。 */
    public void setRatio(float r) {
        // The negated test also rejects NaN, which fails every comparison, as well as zero and
        // negative values.
        if (!(r > 0)) return;
        if (r == ratio) return;
        ratio = r;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width there is nothing to derive the height from.
        if (wMode == MeasureSpec.UNSPECIFIED) {
            /* 宽度未指定时走父类默认测量 */
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int usable = Math.max(0, wSize - getPaddingLeft() - getPaddingRight());
        // The result is truncated; e.g. a width of 330 with no padding gives 330 / 1.55 = 212.9,
        // so the height is 212.
        int h = (int) (usable / ratio) + getPaddingTop() + getPaddingBottom();
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, hSpec);
    }

    public float ratio() { return ratio; }
}
