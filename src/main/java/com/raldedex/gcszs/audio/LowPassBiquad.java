/*
 * Low-pass form of Biquad: passing false selects the low-pass numerator, so DC passes while
 * high-frequency hiss is cut.
 */
package com.raldedex.gcszs.audio;

/** 二阶低通（Butterworth，Q=0.707）：对 16 位小端 PCM 原地滤波，去掉人声频段以上的嘶声，直流照常通过。 */
public class LowPassBiquad extends Biquad {

    public LowPassBiquad(int sampleRate, float cutoffHz) {
        super(sampleRate, cutoffHz, false);
    }
}
