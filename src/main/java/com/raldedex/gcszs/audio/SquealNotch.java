/*
 * Detects a sustained narrow tone in 16-bit little-endian mono PCM and removes it in place with up
 * to three biquad notch filters. Each process call windows the first 512 or fewer samples and
 * scans 161 candidate frequencies from 400 to 3600 Hz with Goertzel. The strongest candidate
 * counts only if it exceeds six times the background power. A peak seen in two consecutive blocks
 * within 60 Hz is confirmed, and attachNotch arms or refreshes a section for it. Armed sections
 * filter the whole buffer and, once they stop matching, count down HOLD_BLOCKS calls before being
 * cleared.
 */
package com.raldedex.gcszs.audio;

public class SquealNotch {

    private static final int FMIN = 400;
    private static final int FMAX = 3600;
    private static final int FSTEP = 20;
    private static final float RATIO = 6f;
    /**
     * If the windowed block's RMS is below this level (full scale is 1.0), detection is skipped,
     * so quiet blocks never confirm a tone.
     */
    private static final float MIN_RMS = 0.010f;
    /**
     * Quality factor of every notch; at 1000 Hz, Q 10 gives a -3 dB width of about f0/Q = 100 Hz.
     */
    private static final float Q = 10f;
    private static final int MAX_SECTIONS = 3;
    /**
     * Number of process calls a section survives without its tone being confirmed again.
     */
    private static final int HOLD_BLOCKS = 94;
    /**
     * Only this many leading frames of each buffer feed detection; filtering covers the whole
     * buffer.
     */
    private static final int BLOCK = 512;

    private final int sampleRate;
    private final float[] window = new float[BLOCK];
    private final float[] buf = new float[BLOCK];
    private final int[] candFreqs;

    /**
     * Per-section notch state, indexed alike: centre frequency, coefficients normalised by a0, the
     * transposed direct-form II delay pair z1/z2, and the remaining hold count, where 0 marks a
     * free section.
     */
    private final float[] nFreq = new float[MAX_SECTIONS];
    private final float[] nb0 = new float[MAX_SECTIONS];
    private final float[] nb1 = new float[MAX_SECTIONS];
    private final float[] nb2 = new float[MAX_SECTIONS];
    private final float[] na1 = new float[MAX_SECTIONS];
    private final float[] na2 = new float[MAX_SECTIONS];
    private final float[] z1 = new float[MAX_SECTIONS];
    private final float[] z2 = new float[MAX_SECTIONS];
    private final int[] hold = new int[MAX_SECTIONS];
    /**
     * stableFreq is the latest confirmed tone, stableCount the length of the current run of peaks
     * within 60 Hz of each other, and lastFreq the previous block's peak (0 when there was none).
     */
    private int stableFreq = 0, stableCount = 0, lastFreq = 0;

    public SquealNotch(int sampleRate) {
        this.sampleRate = sampleRate;
        // Hann window
        for (int i = 0; i < BLOCK; i++)
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (BLOCK - 1)));
        // (3600 - 400) / 20 + 1 = 161 candidates: 400, 420, ..., 3600 Hz.
        int n = (FMAX - FMIN) / FSTEP + 1;
        candFreqs = new int[n];
        for (int i = 0; i < n; i++) candFreqs[i] = FMIN + i * FSTEP;
        for (int s = 0; s < MAX_SECTIONS; s++) hold[s] = 0;
    }

    public int activeCount() {
        int c = 0;
        for (int s = 0; s < MAX_SECTIONS; s++) if (hold[s] > 0) c++;
        return c;
    }

    /**
     * Returns the tone confirmed in this block in Hz, or 0. buffer is rewritten only while some
     * section is armed. Fewer than 64 frames (128 bytes) returns 0 without touching buffer or the
     * hold counters. An odd trailing byte is ignored.
     */
    public int process(byte[] buffer, int byteLen) {
        int numFrames = byteLen / 2;
        if (numFrames < 64) return 0;
        int N = Math.min(numFrames, BLOCK);
        double sumSq = 0;
        for (int i = 0; i < N; i++) {
            // Little-endian decoding: the low byte is masked to 0..255 and the signed high byte is
            // shifted up, so the bytes 0x00, 0x80 decode to -32768, which is -1.0.
            int lo = buffer[i * 2] & 0xff, hi = buffer[i * 2 + 1] << 8;
            float s = (short) (hi | lo) / 32768.0f;
            float w = s * window[i];
            buf[i] = w;
            sumSq += (double) w * w;
        }
        float rms = (float) Math.sqrt(sumSq / N);

        int bestFreq = 0;
        double bestPow = 0, sumPow = 0;
        double[] powers = null;

        if (rms >= MIN_RMS) {
            int M = candFreqs.length;
            powers = new double[M];
            // Goertzel power at every candidate frequency
            for (int k = 0; k < M; k++) {
                double w = 2.0 * Math.PI * candFreqs[k] / sampleRate;
                double coeff = 2.0 * Math.cos(w), a = 0, b = 0;
                for (int i = 0; i < N; i++) { double c = buf[i] + coeff * a - b; b = a; a = c; }
                // Goertzel squared magnitude after N steps; rounding can make it slightly
                // negative, hence the clamp to 0.
                double pow = a * a + b * b - coeff * a * b;
                if (pow < 0) pow = 0;
                powers[k] = pow;
                sumPow += pow;
                if (pow > bestPow) { bestPow = pow; bestFreq = candFreqs[k]; }
            }
            // Peak must stand out against the mean of the bins away from it
            double localSum = 0; int localCnt = 0;
            for (int k = 0; k < powers.length; k++)
                if (Math.abs(k - (bestFreq - FMIN) / FSTEP) > 2)
                    { localSum += powers[k]; localCnt++; }
            double localMean = localCnt > 0 ? localSum / localCnt : 0;
            // Falls back to the mean of all bins when the surrounding bins are almost silent.
            double bg = localMean > 1e-9 ? localMean : sumPow / Math.max(1, powers.length);
            if (bestPow <= bg * RATIO) bestFreq = 0;
        }

        if (bestFreq > 0) {
            // A peak within 60 Hz of the last one extends the run; a jump or a block without a
            // peak restarts it, so a tone must appear in two consecutive blocks to be confirmed.
            if (lastFreq > 0 && Math.abs(bestFreq - lastFreq) <= FSTEP * 3) stableCount++;
            else stableCount = 1;
            lastFreq = bestFreq;
        } else { stableCount = 0; lastFreq = 0; }

        boolean confirmed = stableCount >= 2;
        int outputFreq = 0;
        if (confirmed) {
            outputFreq = stableFreq = bestFreq;
            attachNotch(bestFreq);
        }

        // Run the whole block through the active notch sections once if any is active
        for (int s = 0; s < MAX_SECTIONS; s++) {
            if (hold[s] <= 0) continue;
            for (int i = 0; i < numFrames; i++) {
                int lo = buffer[i * 2] & 0xff, hi = buffer[i * 2 + 1] << 8;
                float x = (short) (hi | lo) / 32768.0f;
                for (int q = 0; q < MAX_SECTIONS; q++) {
                    if (hold[q] <= 0) continue;
                    float xn = nb0[q] * x + z1[q];
                    z1[q] = nb1[q] * x - na1[q] * xn + z2[q];
                    z2[q] = nb2[q] * x - na2[q] * xn;
                    x = xn;
                }
                int samp = Math.max(-32768, Math.min(32767, (int) (x * 32768.0f)));
                buffer[i * 2] = (byte) (samp & 0xff);
                buffer[i * 2 + 1] = (byte) ((samp >> 8) & 0xff);
            }
            break;
        }

        // A section whose frequency is not within 60 Hz of this block's confirmed tone loses one
        // hold tick. At 0 its delay state is cleared, so a later reuse starts from silence. A
        // section attached in this call matches outputFreq and keeps its full hold.
        for (int s = 0; s < MAX_SECTIONS; s++) {
            if (hold[s] <= 0) continue;
            boolean match = Math.abs(nFreq[s] - outputFreq) <= FSTEP * 3 && outputFreq > 0;
            if (!match) {
                hold[s]--;
                if (hold[s] <= 0) { nFreq[s] = 0; z1[s] = 0; z2[s] = 0; }
            }
        }
        return outputFreq;
    }

    /**
     * Picks a slot and writes notch coefficients for freq. The slot's delay state is kept when its
     * frequency is unchanged and zeroed when it moves to a new frequency. Any freq of 0 or below
     * is ignored.
     */
    private void attachNotch(int freq) {
        if (freq <= 0) return;
        // Reuse a section near this frequency, else a free one, else the one closest to expiring
        int slot = -1;
        for (int s = 0; s < MAX_SECTIONS; s++) {
            if (hold[s] > 0 && Math.abs(nFreq[s] - freq) <= FSTEP * 3) { slot = s; break; }
        }
        if (slot < 0) for (int s = 0; s < MAX_SECTIONS; s++)
            if (hold[s] <= 0) { slot = s; break; }
        // When all three sections are armed and none is near freq, the one with the smallest hold
        // is taken over, the lowest index winning ties.
        if (slot < 0) {
            slot = 0; int minH = hold[0];
            for (int s = 1; s < MAX_SECTIONS; s++) if (hold[s] < minH) { minH = hold[s]; slot = s; }
        }
        // Biquad notch coefficients, normalised by a0
        double w0 = 2.0 * Math.PI * freq / sampleRate;
        double alpha = Math.sin(w0) / (2.0 * Q);
        double a0 = 1.0 + alpha;
        nb0[slot] = (float) (1.0 / a0);
        nb1[slot] = (float) (-2.0 * Math.cos(w0) / a0);
        nb2[slot] = (float) (1.0 / a0);
        na1[slot] = (float) (-2.0 * Math.cos(w0) / a0);
        na2[slot] = (float) ((1.0 - alpha) / a0);
        if (nFreq[slot] != freq) { nFreq[slot] = freq; z1[slot] = 0; z2[slot] = 0; }
        hold[slot] = HOLD_BLOCKS;
    }

    /**
     * Reports the last confirmed tone while the current run has two or more blocks, else 0;
     * sections still counting down their hold are not reflected.
     */
    public int detectedFreq() { return stableCount >= 2 ? stableFreq : 0; }
}
