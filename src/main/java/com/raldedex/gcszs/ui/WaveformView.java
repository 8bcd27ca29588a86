/*
 * Scrolls a mic level trace at a fixed pace. setAmplitude may be called from any thread and only
 * writes the volatile amplitude and the dB text. The tick Runnable, posted on the view's thread
 * between startLoop and stopPlayback, samples that amplitude, draws it and decays it.
 */
package com.raldedex.gcszs.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 喊话页的电平波形（R.id.mic_waveform）：在 {@link MicWaveView} 的折线上按固定节拍滚动。
 *
 * <p>{@link #setAmplitude} 收到的是"平均振幅×3"（MIC_LEVEL 广播 / 录音线程）；{@link #startLoop()} 后每
 * {@link #TICK_MS} 把最新振幅以正负交替画到中线上下，没有新电平时逐拍衰减；{@link #stopPlayback()} 停止并清空。</p>
 */
public class WaveformView extends MicWaveView {

    private static final long TICK_MS = 40L;
    /** 无新电平时每拍保留的比例。 */
    private static final float DECAY = 0.85f;

    private volatile float amplitude = 0f;
    private boolean looping = false;
    private boolean upward = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!looping) return;
            // Clamped so that a clipped input still draws at the full height of 1.
            float level = Math.min(1f, amplitude);
            addSample(upward ? level : -level);
            upward = !upward;
            amplitude *= DECAY;
            postDelayed(this, TICK_MS);
        }
    };

    public WaveformView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    /** 更新当前振幅（任意线程）；满幅（≥1）时电平文字标红。 */
    public void setAmplitude(float amp) {
        amplitude = Math.max(0f, amp);
        // amp = 平均振幅/满幅×3，换回 dBFS 显示
        setCurrentDb(amp > 0f ? (float) (20.0 * Math.log10(amp / 3.0)) : -100f);
        setClipping(amp >= 1f);
    }

    /** 开始按节拍滚动波形（重复调用无副作用）。 */
    public void startLoop() {
        // Without this guard a second tick would be posted, doubling the scroll rate.
        if (looping) return;
        looping = true;
        post(tick);
    }

    /** 停止滚动并清空波形。 */
    public void stopPlayback() {
        looping = false;
        removeCallbacks(tick);
        amplitude = 0f;
        clear();
    }
}
