/*
 * Sorts a 4x4 column-major video transform into coarse kinds by thresholding a few elements, yet
 * always outputs the identity matrix. Baseline keeps a copy of the latest matrix and its kind
 * under its own lock. It returns a message only when the kind changes, so callers can log
 * transitions.
 */
package com.raldedex.gcszs.mirror;

import java.util.Locale;

/**
 * 4x4 列主序视频形变矩阵的诊断分类器。
 *
 * <p>纯数学、零 Android 依赖。识别表：
 * <pre>
 *   旋转 90 : |m[1]|&gt;.15 或 |m[4]|&gt;.15
 *   旋转 180: m[0]&lt;-.15 且 m[5]&lt;-.15
 *   水平翻转: m[0]&lt;-.15        垂直翻转: m[5]&lt;-.15
 *   裁切/变焦: |m[0]-1|&gt;.05 或 |m[5]-1|&gt;.05 或 |m[12]|&gt;.02 或 |m[13]|&gt;.02
 *   恒等    : 其余
 * </pre>
 *
 * <p>输出始终为恒等矩阵；{@link Baseline} 只记录最新矩阵与类别，类别变化时给出提示串。
 */
final class MirrorTransform {

    private MirrorTransform() {
    }

    static final String IDENTITY = "identity";
    static final String ROT90 = "rot90";
    static final String ROT180 = "rot180";
    static final String HFLIP = "hflip";
    static final String VFLIP = "vflip";
    static final String CROP = "crop";

    /**
     * 分类 4x4 列主序矩阵；null 或长度不足 16 时返回 "invalid"。
     * 关键元素：m[0]/m[5] 对角缩放，m[1]/m[4] 交叉项，m[12]/m[13] 平移。
     */
    static String classify(float[] m) {
        // The order of checks matters: cross terms win first, so a matrix with m[1]=0.5 and a
        // negative diagonal still yields rot90. For example, m[0]=m[5]=-1 gives rot180, and
        // m[0]=0.9 gives |0.9-1|=0.1 > 0.05, which is crop.
        if (m == null || m.length < 16) return "invalid";
        // 交叉项大即旋转 90
        if (Math.abs(m[1]) > 0.15f || Math.abs(m[4]) > 0.15f) return ROT90;
        boolean mx = m[0] < -0.15f;   // X 反向 → 水平翻转
        boolean my = m[5] < -0.15f;   // Y 反向 → 垂直翻转
        if (mx && my) return ROT180;
        if (mx) return HFLIP;
        if (my) return VFLIP;
        // 对角元偏 1 / 平移非零 → 裁切/变焦
        boolean scaled = Math.abs(m[0] - 1f) > 0.05f || Math.abs(m[5] - 1f) > 0.05f;
        boolean translated = Math.abs(m[12]) > 0.02f || Math.abs(m[13]) > 0.02f;
        if (scaled || translated) return CROP;
        return IDENTITY;
    }

    /** 归一输出：始终写入恒等矩阵。 */
    static void normalize(float[] m, float[] out) {
        // The input matrix is ignored, and out needs at least 16 elements.
        setKind(IDENTITY, out);
    }

    /** 写入恒等矩阵（kind 目前不影响结果）。 */
    static void setKind(String kind, float[] out) {
        // Clears all 16 slots before the diagonal is set, so no earlier contents survive.
        for (int i = 0; i < 16; i++) {
            out[i] = 0f;
        }
        out[15] = 1f;
        out[10] = 1f;
        out[5] = 1f;
        out[0] = 1f;
    }

    /** 恒等形变矩阵。 */
    static float[] identity() {
        float[] m = new float[16];
        setKind(IDENTITY, m);
        return m;
    }

    static String brief(float[] m) {
        if (m == null || m.length < 16) return "null";
        // Prints the first two columns and the x/y translation.
        return String.format(Locale.US, "[%.2f %.2f %.2f %.2f | %.2f %.2f %.2f %.2f | t=%.2f,%.2f]",
                m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[12], m[13]);
    }

    /**
     * 基线：记住最新矩阵与最新分类；分类与上次不同时 {@link #offer} 返回提示串。
     */
    static final class Baseline {
        private float[] latest;
        private String lastKind;
        private Clock clock = System::currentTimeMillis;

        Baseline() {
        }

        synchronized void setClock(Clock clock) {
            // A null clock is ignored, so the field always keeps a clock.
            if (clock != null) this.clock = clock;
        }

        /**
         * 登记一次矩阵。分类与上次相同时返回 null，否则返回提示串。
         */
        synchronized String offer(float[] m) {
            String kind = classify(m);
            // A copy is stored so that later changes to the caller's array do not alter it; a null
            // matrix is classified as invalid and clears latest.
            latest = m == null ? null : m.clone();
            // The first offer after construction or a reset always returns a message, because
            // lastKind is still null.
            if (kind.equals(lastKind)) return null;
            lastKind = kind;
            return "车机给 " + kind + "（采用）";
        }

        synchronized void resetForSession() {
            lastKind = null;
            latest = null;
        }

        synchronized void copyTo(float[] out) {
            // Without a recorded matrix of at least 16 elements, the output falls back to
            // identity.
            if (latest != null && latest.length >= 16) {
                System.arraycopy(latest, 0, out, 0, 16);
            } else {
                setKind(IDENTITY, out);
            }
        }

        synchronized String kind() {
            return lastKind == null ? IDENTITY : lastKind;
        }

        /** 始终 false。 */
        synchronized boolean isLocked() {
            return false;
        }

        /** 状态行：identity 或 "车机rot180" 等。 */
        synchronized String describe() {
            // Reports identity both when nothing has been recorded yet and when the last kind was
            // identity.
            if (lastKind == null || IDENTITY.equals(lastKind)) return IDENTITY;
            return "车机" + lastKind;
        }

        synchronized void reset() {
            lastKind = null;
            latest = null;
        }
    }

    interface Clock {
        long now();
    }
}
