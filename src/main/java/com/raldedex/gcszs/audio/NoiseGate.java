/*
 * Applies a noise gate in place to 16-bit little-endian PCM: it measures the level of each
 * sub-block and ramps gain toward fully open or fully muted. Settings are volatile fields read at
 * the start of each process call. The gate state (gain, hold counter and open flag) carries across
 * calls under the instance lock, so consecutive buffers of one stream need the same instance in
 * order. reset, which also runs on disable, returns the gate to open at unity gain.
 */
package com.raldedex.gcszs.audio;

/**
 * 噪声门（Noise Gate）：对 16 位小端 PCM 按子块（32ms）计算电平，
 * 低于阈值的部分压到静音，高于阈值的放行。
 *
 * <p><b>算法</b>：</p>
 * <ol>
 *   <li>子块 RMS → dBFS（满幅 0，最低 -90）。</li>
 *   <li><b>迟滞门</b>：门开着时电平高于 thresholdDb 保持打开；门关着时需高于
 *       thresholdDb + hysteresisDb（默认 4dB）才重新打开。</li>
 *   <li><b>保持</b>：门关上后增益不立即归 0，先保持打开 holdMs（默认 120ms）。</li>
 *   <li><b>增益平滑</b>：打开按 attackMs（默认 10ms）、关闭按 releaseMs（默认 40ms）
 *       逐采样线性插值。</li>
 * </ol>
 *
 * <p>阈值限制在 -80~-6dBFS。参数可跨线程写入（volatile）。</p>
 */
public final class NoiseGate {

    /** 子块长度 32ms。 */
    private static final long SUB_BLOCK_MS = 32L;

    private final int sampleRate;
    private final int subBlockSamples;

    // 参数（volatile，可跨线程修改）。
    private volatile float thresholdDb = -62f;   // 打开阈值（dBFS）
    private volatile float hysteresisDb = 4f;    // 门关着时重新打开需额外超过的 dB
    private volatile int holdMs = 120;            // 关门后保持打开的时长
    private volatile int attackMs = 10;
    private volatile int releaseMs = 40;
    private volatile boolean enabled = true;

    // 门状态（process 与 reset 持实例锁读写）。
    private float currentGain = 1f;
    private int holdRemainSamples = 0;   // >0 表示关门后仍在保持打开
    private boolean gateOpen = true;     // 迟滞门状态（初始打开）

    public NoiseGate(int sampleRate) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 16000;
        // Example: 16000 Hz gives 512 samples per sub-block and 48000 Hz gives 1536; rates below
        // 2000 Hz fall to the 64-sample floor.
        this.subBlockSamples = Math.max(64, this.sampleRate * ((int) SUB_BLOCK_MS) / 1000);
    }

    public void setEnabled(boolean on) {
        this.enabled = on;
        // Resetting on disable means a later enable starts open at full gain, not partway through
        // an old ramp.
        if (!on) reset();
    }

    /** 设定打开阈值（dBFS，负数）。越接近 0 越严（只放高电平声），越低越宽。 */
    public void setThresholdDb(float thresholdDb) {
        this.thresholdDb = clampDb(thresholdDb);
    }

    public void setHysteresisDb(float hysteresisDb) {
        this.hysteresisDb = Math.max(0f, Math.min(12f, hysteresisDb));
    }

    public void setHoldMs(int holdMs) {
        this.holdMs = Math.max(0, Math.min(500, holdMs));
    }

    public void setAttackMs(int attackMs) {
        this.attackMs = Math.max(1, Math.min(50, attackMs));
    }

    public void setReleaseMs(int releaseMs) {
        this.releaseMs = Math.max(1, Math.min(200, releaseMs));
    }

    /** RMS → dBFS。 */
    private static float toDb(double rms) {
        if (rms <= 0) return -90f;
        // Example: RMS 32768 gives 0 dBFS and RMS 328 about -40 dBFS; anything below -90 is
        // clamped.
        float db = (float) (20.0 * Math.log10(rms / 32768.0));
        return db < -90f ? -90f : db;
    }

    private static short sampleAt(byte[] b, int i) {
        // The high byte keeps its sign and the low byte is masked to unsigned; for example, bytes
        // 0x34 then 0x12 give 0x1234.
        return (short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xFF));
    }

    private static void writeSample(byte[] b, int i, int v) {
        // Clamped first so a value outside the 16-bit range saturates instead of wrapping.
        if (v > 32767) v = 32767; else if (v < -32768) v = -32768;
        b[2 * i] = (byte) (v & 0xFF);
        b[2 * i + 1] = (byte) ((v >> 8) & 0xFF);
    }

    /**
     * 过噪声门处理并就地<b>写回</b> buf。禁用时只计算整块 RMS，不改动 buf。
     *
     * @return 整块 RMS（dBFS）
     */
    public synchronized float process(byte[] buf, int len) {
        if (buf == null) return -90f;
        // An odd trailing byte is ignored.
        int n = Math.min(len, buf.length) / 2;
        if (n <= 0) return -90f;
        double total = 0;
        for (int i = 0; i < n; i++) {
            double s = sampleAt(buf, i);
            total += s * s;
        }
        // The whole-buffer level is measured before any gating, so the returned value describes
        // the input even when the gate is enabled.
        float blockDb = toDb(Math.sqrt(total / n));
        if (!enabled) return blockDb;

        float reopenDb = thresholdDb + hysteresisDb;
        // Example at 16000 Hz with defaults: hold is 1920 samples, attack 160 and release 640.
        int holdSamples = (int) ((long) holdMs * sampleRate / 1000L);
        int atkN = Math.max(1, attackMs * sampleRate / 1000);
        int relN = Math.max(1, releaseMs * sampleRate / 1000);

        for (int off = 0; off < n; off += subBlockSamples) {
            int blk = Math.min(subBlockSamples, n - off);
            double bs = 0;
            for (int i = 0; i < blk; i++) {
                double s = sampleAt(buf, off + i);
                bs += s * s;
            }
            float db = toDb(Math.sqrt(bs / blk));

            // 迟滞门：开着按阈值判断，关着需超过阈值 + 迟滞才重新打开。
            gateOpen = gateOpen ? db > thresholdDb : db > reopenDb;
            float target;
            if (gateOpen) {
                target = 1f;
                holdRemainSamples = holdSamples;       // 有声：重置保持计时
            } else if (holdRemainSamples > 0) {
                // The hold counts down in whole sub-blocks. With 1920 samples and 512-sample
                // blocks, the target stays 1 for four blocks after the gate closes.
                holdRemainSamples -= blk;              // 关门后保持期内仍打开
                target = 1f;
                if (holdRemainSamples < 0) holdRemainSamples = 0;
            } else {
                target = 0f;
            }

            // 增益已归零且目标为 0：整块直接写零。
            if (target == 0f && Math.abs(currentGain - 0f) < 1e-6f) {
                for (int i = 0; i < blk; i++) writeSample(buf, off + i, 0);
                continue;
            }
            // Gain already at the target of 1 leaves the samples untouched.
            if (Math.abs(currentGain - target) < 1e-6f) continue;

            float gain = currentGain;
            // The step is chosen once per sub-block by direction, so a ramp takes about atkN or
            // relN samples and can span sub-blocks. For example, a release of 640 with 512-sample
            // blocks leaves gain at 0.2 after one block and reaches 0 128 samples into the next.
            float step = 1f / (target > gain ? atkN : relN);
            for (int i = 0; i < blk; i++) {
                if (gain < target) { gain += step; if (gain > target) gain = target; }
                else if (gain > target) { gain -= step; if (gain < target) gain = target; }
                int idx = off + i;
                // Gain stays within 0 to 1, so the scaled value stays in the 16-bit range; the
                // cast truncates toward zero.
                int v = (int) (sampleAt(buf, idx) * gain);
                writeSample(buf, idx, v);
            }
            // Saving the final gain lets the next sub-block, or the next call, continue the ramp.
            currentGain = gain;
        }
        return blockDb;
    }

    private static float clampDb(float db) {
        if (db > -6f) return -6f;
        if (db < -80f) return -80f;
        return db;
    }

    public float getThresholdDb() { return thresholdDb; }

    public boolean isEnabled() { return enabled; }

    /**
     * Synchronized with process, so a reset never lands halfway through a buffer.
     */
    public synchronized void reset() {
        currentGain = 1f;
        holdRemainSamples = 0;
        gateOpen = true;   // 新段初始打开
    }
}
