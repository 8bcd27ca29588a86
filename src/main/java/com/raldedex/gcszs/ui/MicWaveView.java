/*
 * Scrolling line graph of microphone levels with a dB readout. addSample, setCurrentDb and
 * setClipping store a value and then call postInvalidate, so they may be called off the UI thread.
 * onDraw draws a snapshot of the stored samples over a dark background with three guide lines.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 麦克风实时电平波形。
 *
 * 横轴 = 采样时间，折线画在中线上下；左上角显示当前电平值，爆音时文字变红。
 *
 * 数据通过 {@link #addSample} 喂入，自绘走 onDraw。
 */
public class MicWaveView extends View {

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Holds at most maxSamples levels, oldest first. The copy-on-write list lets onDraw read it
     * while another thread appends or trims.
     */
    private final CopyOnWriteArrayList<Float> samples = new CopyOnWriteArrayList<>();
    private volatile int maxSamples = 240;

    /**
     * A value of -100 or below means no reading yet. clear() restores it, and onDraw then shows
     * dashes instead of a number.
     */
    private volatile float currentDb = -100f;
    private volatile boolean clipping = false;

    public MicWaveView(Context c) {
        this(c, null);
    }

    /** 供布局 XML 填充（子类 {@link WaveformView} 放在喊话页上）。 */
    public MicWaveView(Context c, AttributeSet attrs) {
        super(c, attrs);
        wavePaint.setColor(0xFF3BE0B0);
        wavePaint.setStrokeWidth(dp(3));
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);

        gridPaint.setColor(0xFF2A3A38);
        gridPaint.setStrokeWidth(1f);

        textPaint.setColor(0xFF88D8C8);
        textPaint.setTextSize(dp(14));
    }

    /** 喂入一个采样点（画到中线上下），超出 maxSamples 时丢弃最旧的点。 */
    public void addSample(float level) {
        // The new point is appended before the oldest points are dropped, so the list briefly
        // holds one point over the limit and is then trimmed from the front.
        samples.add(level);
        while (samples.size() > maxSamples) samples.remove(0);
        postInvalidate();
    }

    /** 更新左上角电平文字（dB）。 */
    public void setCurrentDb(float db) {
        currentDb = db;
        postInvalidate();
    }

    /** 爆音时电平文字变红。 */
    public void setClipping(boolean clip) {
        clipping = clip;
        postInvalidate();
    }

    public void clear() {
        samples.clear();
        currentDb = -100f;
        clipping = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        canvas.drawColor(0xFF101816); // 深色背景

        float midY = h / 2;
        canvas.drawLine(0, midY, w, midY, gridPaint);
        canvas.drawLine(0, dp(12), w, dp(12), gridPaint);
        canvas.drawLine(0, h - dp(12), w, h - dp(12), gridPaint);

        // 折线（满幅占半高的 90%，留余量不顶边）
        Float[] pts = samples.toArray(new Float[0]);
        int n = pts.length;
        if (n > 1) {
            // The step divides by maxSamples rather than n, so the spacing is fixed and a partial
            // buffer fills only the left part. With w 480 and 240 slots, points are 2 px apart and
            // 60 samples span 118 px.
            float step = w / (float) maxSamples;
            for (int i = 1; i < n; i++) {
                // A level of 1 reaches 90% of the half height above the middle line. With h 400,
                // midY is 200 and a level of 0.5 lands at y 110.
                canvas.drawLine((i - 1) * step, midY - pts[i - 1] * midY * 0.9f,
                        i * step, midY - pts[i] * midY * 0.9f, wavePaint);
            }
        } else {
            canvas.drawLine(0, midY, w, midY, wavePaint);
        }

        // 左上角：当前电平 dB（<= -100 视为无数据）
        String db;
        // Zero and above get an explicit plus sign, so 0 shows as +0.0 dB. Locale.US keeps the
        // decimal separator a dot.
        if (currentDb <= -100f) db = "电平: -- dB";
        else if (currentDb < 0f) db = String.format(java.util.Locale.US, "电平: %.1f dB", currentDb);
        else db = String.format(java.util.Locale.US, "电平: +%.1f dB", currentDb);
        // The color is set again on every frame because the shared textPaint keeps the last color
        // used, including the grey of the hint below.
        if (clipping) {
            db = db + "  [爆音!]";
            textPaint.setColor(0xFFFF5555);
        } else {
            textPaint.setColor(0xFF88D8C8);
        }
        canvas.drawText(db, dp(8), dp(20), textPaint);

        if (samples.isEmpty()) {
            textPaint.setColor(0xFF55776F);
            canvas.drawText("点击\"开始波形\"后对着麦克风说话", dp(8), h - dp(12), textPaint);
        }
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
