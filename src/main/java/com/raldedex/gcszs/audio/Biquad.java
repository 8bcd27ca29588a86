/*
 * Second-order filter shared by the high-pass and low-pass subclasses. The constructor turns
 * sample rate and cutoff into five coefficients normalized by a0, and process runs them over
 * 16-bit little-endian samples in place. Two state values are kept between calls, so consecutive
 * blocks are filtered as one stream. Call reset before feeding an unrelated stream.
 */
package com.raldedex.gcszs.audio;

/**
 * 二阶高通 / 低通（Butterworth，Q=0.707）共用的部分：对 16 位小端 PCM 原地滤波。
 *
 * <p>系数按 RBJ cookbook 计算并以 a0 归一，转置直接 II 型运行；状态跨块保留，{@link #reset()} 清零。</p>
 */
class Biquad {

    private static final double Q = 0.7071;

    private final float b0, b1, b2, a1, a2;
    private float z1, z2;

    Biquad(int sampleRate, float cutoffHz, boolean highPass) {
        // Example: a 16000 Hz rate with a 100 Hz cutoff gives w0 ≈ 0.0393 rad.
        double w0 = 2.0 * Math.PI * cutoffHz / sampleRate;
        double cos = Math.cos(w0);
        double alpha = Math.sin(w0) / (2.0 * Q);
        double a0 = 1.0 + alpha;
        // High-pass: (1+cos)/2, -(1+cos), (1+cos)/2; low-pass: (1-cos)/2, 1-cos, (1-cos)/2.
        double edge = highPass ? 1.0 + cos : 1.0 - cos;
        b0 = (float) (edge / 2.0 / a0);
        b1 = (float) ((highPass ? -edge : edge) / a0);
        b2 = (float) (edge / 2.0 / a0);
        a1 = (float) (-2.0 * cos / a0);
        a2 = (float) ((1.0 - alpha) / a0);
    }

    /** 原地处理 len 字节（末尾不足一个采样的奇数字节不动）。 */
    public void process(byte[] pcm, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            // Rebuilds the signed sample from the low byte, masked to stop sign extension, and the
            // high byte, which carries the sign.
            float x = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff));
            float y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            // The output is rounded and clipped to the 16-bit range before it is split back into
            // two bytes, so loud output saturates instead of wrapping around.
            int s = Math.max(-32768, Math.min(32767, Math.round(y)));
            pcm[i] = (byte) (s & 0xff);
            pcm[i + 1] = (byte) ((s >> 8) & 0xff);
        }
    }

    public void reset() {
        z1 = 0f;
        z2 = 0f;
    }
}
