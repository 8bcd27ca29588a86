/*
 * High-pass form of Biquad: passing true selects the high-pass numerator, which removes DC and low
 * rumble.
 */
package com.raldedex.gcszs.audio;

/** 二阶高通（Butterworth，Q=0.707）：对 16 位小端 PCM 原地滤波，去掉低频轰鸣与直流。 */
public class HighPassBiquad extends Biquad {

    public HighPassBiquad(int sampleRate, float cutoffHz) {
        super(sampleRate, cutoffHz, true);
    }
}
