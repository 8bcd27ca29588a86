/*
 * Drives a surround-view mirror on top of the GL view. Each side's parameters (flips, yaw, pitch,
 * roll, scale, lens) live in the Cfg returned by cfg(side). Setters clamp values, change that Cfg
 * in place and request a render, and saveCurrent writes them out through MirrorPrefs. The picture
 * comes from a MirrorFeed camera lease attached to the SurfaceTexture handed over by
 * setSourceReady, or from a bundled demo panorama when the camera cannot start. A main-looper
 * watchdog restarts a stalled camera stream, and static helpers read and write window, cluster and
 * quality percentages with no live view.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.raldedex.gcszs.mirror.MirrorPrefs.Cfg;

/**
 * 环视画面舞台：在 {@link MirrorGlView} 之上管理各视角参数（翻转/偏航/俯角/翻滚/缩放/镜头）、
 * 渲染品质、浮窗与仪表画中画位置的持久化，以及画面通道（经 {@link MirrorFeed} 的相机流，
 * 或 demo 全景兜底）与断流看门狗。
 */
public class MirrorStage extends MirrorGlView {

    /**
     * Side indices select both the layout and the preference set: RIGHT reads the right prefs,
     * FRONT and REAR read the left prefs' front and rear entries, and any other value falls back
     * to the left entry.
     */
    public static final int SIDE_LEFT = 0, SIDE_RIGHT = 1, SIDE_FRONT = 2, SIDE_REAR = 3;

    /**
     * Clamp bounds used by setYaw, setPitch, setViewScale and setLensScale; for example,
     * setPitch(90) stores 75 and setLensScale(0.1) stores 0.6.
     */
    public static final float YAW_MIN = -80f, YAW_MAX = 80f;
    public static final float PITCH_MIN = 0f, PITCH_MAX = 75f;
    public static final float VIEW_MIN = 0.75f, VIEW_MAX = 1.45f;
    public static final float LENS_MIN = 0.6f, LENS_MAX = 2.0f;

    /**
     * The listener is passed to the superclass as a method reference, and Ready is posted to the
     * view's thread once a texture exists.
     */
    public interface ParamListener { void onParamsChanged(); }
    public interface Ready { void onTextureReady(SurfaceTexture st); }

    /**
     * leftPrefs also holds the front and rear flips and the per-side quality, while rightPrefs is
     * only written for the right side's flips.
     */
    private final MirrorPrefs leftPrefs;
    private final MirrorPrefs rightPrefs;
    private final Context appCtx;
    /**
     * Bound to the main looper, so watchdog ticks run on the main thread whichever thread started
     * the camera.
     */
    private final Handler watchdog;

    /** 画面通道：相机流（默认）或内置 demo 全景（相机不可用时的兜底）。 */
    private volatile boolean demo;
    /**
     * Set by the setSourceReady callback and null until then, so startCamera, startSource and
     * attachToSession return false before the surface is ready.
     */
    private volatile SurfaceTexture texture;
    /**
     * Only values of 0 or more are released by stopCamera, together with the matching slot.
     */
    private volatile int session = -1; // 本舞台持有的 session（无则 -1）
    private volatile int slot = -1;

    /**
     * 看门狗：每 {@link #WATCHDOG_PERIOD_MS} 检查最近帧时间戳；运行中连续 {@link #STALL_MS} 无新帧，
     * 或开流后 {@link #FIRST_FRAME_TIMEOUT_MS} 内仍无首帧，则自动重连一次（startCamera）；
     * 两次重连至少间隔 {@link #RETRY_COOLDOWN_MS}，连续健康 {@link #RETRY_RENEW_MS} 后才允许下一次重连。
     */
    private static final long WATCHDOG_PERIOD_MS = 500L, STALL_MS = 500L, RETRY_RENEW_MS = 5000L,
            FIRST_FRAME_TIMEOUT_MS = 2500L, RETRY_COOLDOWN_MS = 2000L;
    /**
     * watchdogOn gates both the rescheduling and the restart thread, and retried blocks further
     * restarts until health renews it.
     */
    private volatile boolean watchdogOn, retried;
    /**
     * All three are uptimeMillis values; streamStartMs restarts the first-frame timeout on every
     * start and every retry.
     */
    private volatile long streamStartMs, lastHealthyMs, lastRetryMs;

    /** 距上帧 &lt;200ms 视为画面健康。 */
    private static final long FRESH_MS = 200L;

    /**
     * Example: the last frame arrived at 10000 and a tick runs at 10600, so 600 ≥ 500 counts as
     * stalled. If retried is false and the last retry was at least 2000 ms ago, the tick marks
     * retried, restarts the first-frame clock and launches a restart.
     */
    private final Runnable watchdogTick = new Runnable() { @Override public void run() {
        if (!watchdogOn) return;
        // A non-positive f is treated as no frame yet received.
        long now = SystemClock.uptimeMillis(), f = lastFrameMillis();
        if (f > 0 && now - f < FRESH_MS) {                                  // 刚来帧=健康
            // lastHealthyMs records the first fresh tick after a start or retry, and only those
            // reset it. retried therefore clears on a fresh tick at least 5000 ms after that first
            // one.
            if (lastHealthyMs == 0) lastHealthyMs = now;
            if (now - lastHealthyMs >= RETRY_RENEW_MS) retried = false;     // 连续健康满才放开下次重连
        }
        // Before any frame has arrived, the stall is measured from stream start against the 2500
        // ms first-frame timeout.
        boolean stalled = f > 0 ? now - f >= STALL_MS : now - streamStartMs >= FIRST_FRAME_TIMEOUT_MS;
        if (stalled && !retried && now - lastRetryMs >= RETRY_COOLDOWN_MS) {
            retried = true; lastRetryMs = now; streamStartMs = now; lastHealthyMs = 0;
            Log.i("CardashMirror", "画面 0.5 秒无新帧，自动重连一次（last=" + f + "）");
            // The restart runs off the main thread and checks watchdogOn again in case stopCamera
            // ran in between. A successful startCamera goes through startWatchdog, which resets
            // retried but not lastRetryMs, so the 2000 ms cooldown still spaces restarts. If
            // acquire fails, the watchdog stays off because stopCamera already stopped it.
            new Thread(() -> { if (watchdogOn) startCamera(); }, "mirror-watchdog-restart").start();
        }
        // stopWatchdog also removes any pending tick, so the loop ends on either path.
        if (watchdogOn) watchdog.postDelayed(this, WATCHDOG_PERIOD_MS);
    }};

    public MirrorStage(Context context, ParamListener listener) {
        // The left prefs are constructed with true and the right prefs with false, matching the
        // side mapping used by the static readers.
        this(context, new MirrorPrefs(context, true), new MirrorPrefs(context, false), listener);
    }

    public MirrorStage(Context context) {
        this(context, new MirrorPrefs(context, true), new MirrorPrefs(context, false), null);
    }

    private MirrorStage(Context context, MirrorPrefs left, MirrorPrefs right, ParamListener listener) {
        // applyFlips runs before reloadPrefs so the flip flags it migrates or fills in already
        // exist when prefs reload. The ready callback reads the field once into a local, so a
        // concurrent setReady(null) cannot null it between the check and the post.
        super(context, left, right, null, listener == null ? null : listener::onParamsChanged);
        leftPrefs = left;
        rightPrefs = right;
        appCtx = context.getApplicationContext();
        watchdog = new Handler(Looper.getMainLooper());
        applyFlips(left, right);
        reloadPrefs();
        setInteractive(true);
        setSourceReady(st -> { texture = st; Ready r = ready; if (r != null) post(() -> r.onTextureReady(st)); });
    }

    /** 翻转标志迁移与初始化：左=开、右=开、前=关、后=开（纵向均关）；已写入即不动。 */
    private void applyFlips(MirrorPrefs left, MirrorPrefs right) {
        // Migrations run before the init-if-missing calls, so the defaults only fill flags that
        // are still absent afterwards.
        left.migrateVerticalFlipDefault();
        right.migrateVerticalFlipDefault();
        MirrorPrefs.migrateHorizontalFlipDefaults(left, right);
        left.initFlipsIfMissing(true, false);
        right.initFlipsIfMissing(true, false);
        left.initFrontFlipsIfMissing(false, false);
        left.initRearFlipsIfMissing(true, false);
    }

    /* ── 左右/纵向翻转 ── */

    /** 当前布局视角的左右翻转。 */
    public boolean flip() {
        Cfg c = cfg(currentSide());
        // Returns false when the current side has no Cfg.
        return c != null && c.flip;
    }

    /** 无活 GL 预览读取：指定视角的左右翻转。 */
    public static boolean flipOf(Context context, int side) {
        // Each call builds fresh MirrorPrefs and loads from storage, so unsaved live edits on a
        // running stage are not seen here.
        MirrorPrefs l = new MirrorPrefs(context, true), r = new MirrorPrefs(context, false);
        return (side == SIDE_RIGHT ? r.load() : side == SIDE_FRONT ? l.loadFront()
                : side == SIDE_REAR ? l.loadRear() : l.load()).flip;
    }

    /** 设置当前布局左右翻转（实时预览 + 写入偏好）。 */
    public void setFlip(boolean v) {
        int side = currentSide();
        Cfg c = cfg(side);
        if (c == null) return;
        // The current vertical flip is passed back unchanged so that the paired write does not
        // overwrite it. Unlike yaw and the other parameters, flips are persisted immediately.
        boolean vf = c.verticalFlip;
        c.flip = v;
        if (side == SIDE_RIGHT) rightPrefs.setFlips(v, vf); else if (side == SIDE_FRONT) leftPrefs.setFrontFlips(v, vf); else if (side == SIDE_REAR) leftPrefs.setRearFlips(v, vf); else leftPrefs.setFlips(v, vf);
        requestRender();
    }

    /** 当前布局视角的纵向翻转。 */
    public boolean verticalFlip() {
        Cfg c = cfg(currentSide());
        return c != null && c.verticalFlip;
    }

    /** 无活 GL 预览读取：指定视角的纵向翻转。 */
    public static boolean verticalFlipOf(Context context, int side) {
        MirrorPrefs l = new MirrorPrefs(context, true), r = new MirrorPrefs(context, false);
        return (side == SIDE_RIGHT ? r.load() : side == SIDE_FRONT ? l.loadFront()
                : side == SIDE_REAR ? l.loadRear() : l.load()).verticalFlip;
    }

    /** 设置当前布局纵向翻转（实时预览 + 写入偏好）。 */
    public void setVerticalFlip(boolean v) {
        int side = currentSide();
        Cfg c = cfg(side);
        if (c == null) return;
        // Mirrors setFlip: the horizontal flip is kept and both flags are written at once for the
        // current side.
        boolean f = c.flip;
        c.verticalFlip = v;
        if (side == SIDE_RIGHT) rightPrefs.setFlips(f, v); else if (side == SIDE_FRONT) leftPrefs.setFrontFlips(f, v); else if (side == SIDE_REAR) leftPrefs.setRearFlips(f, v); else leftPrefs.setFlips(f, v);
        requestRender();
    }

    /* ── 视角选择：0左/1右/2前/3后 ── */

    /** 当前布局视角（0左 1右 2前 3后）。 */
    public int currentSide() { return layoutSide(); }

    /** 切到指定视角，并套用该视角的渲染品质。 */
    public void selectSide(int s) {
        // Switches the layout first, then applies that side's stored quality; the log line is
        // written only when the side has a Cfg.
        setLayout(0, s);
        setQuality(leftPrefs.qualityPctFor(s));
        Cfg c = cfg(s);
        if (c != null) Log.i("CardashMirror", "selectSide=" + s
                + " tile=" + c.tileIndex + " pitch=" + c.pitchDeg + " yaw=" + c.yawDeg + " elev=" + c.elevationDeg
                + " fov=" + c.leftFovDeg + "/" + c.rightFovDeg + " flip=" + c.flip + " vflip=" + c.verticalFlip + " scale=" + c.viewScale + " lens=" + c.lensScale);
    }

    /* ── 源切换 ── */

    /** 设置当前布局视角的拼图格。 */
    public void selectTile(int index) {
        setTile(layoutSide(), index);
    }

    /** 设置当前布局视角的源拼图格。 */
    public void selectSource(int index) {
        setSourceTile(layoutSide(), index);
    }

    /** 当前布局视角的源拼图格（无配置时为 0）。 */
    public int sourceTile() {
        Cfg c = cfg(currentSide());
        return c == null ? 0 : c.tileIndex;
    }

    /** 保存当前布局视角的参数并写盘。 */
    public void saveCurrent() {
        // Persists the side's Cfg first, then flushes all prefs to storage.
        saveSide(layoutSide());
        flushAll();
    }

    /* ── 视角参数（按当前布局视角读写；全部实时预览） ── */

    /** 当前布局水平偏航 [-80°, 80°]。 */
    public float yaw() { Cfg c = cfg(currentSide()); return c == null ? 0f : c.yawDeg; }
    /**
     * Yaw and the other parameter setters only change the live Cfg; saveCurrent or commit is
     * needed to persist them. For example, setYaw(-120) stores -80.
     */
    public void setYaw(float v) { Cfg c = cfg(currentSide()); if (c == null) return; c.yawDeg = clamp(v, YAW_MIN, YAW_MAX); requestRender(); }

    /** 当前布局俯角 [0°, 75°]（0° = 平视）。 */
    public float pitch() { Cfg c = cfg(currentSide()); return c == null ? 0f : c.pitchDeg; }
    public void setPitch(float v) { Cfg c = cfg(currentSide()); if (c == null) return; c.pitchDeg = clamp(v, PITCH_MIN, PITCH_MAX); requestRender(); }

    /** 当前布局翻滚°（归一到 [0,360)）。 */
    public float roll() { Cfg c = cfg(currentSide()); return c == null ? 0f : c.rollDeg; }
    /**
     * Example: setRoll(-30) stores 330 through normDeg.
     */
    public void setRoll(float v) { Cfg c = cfg(currentSide()); if (c == null) return; c.rollDeg = normDeg(v); requestRender(); }
    /** 无活 GL 预览读取：指定视角的翻滚。 */
    public static float rollOf(Context ctx, int side) {
        MirrorPrefs l = new MirrorPrefs(ctx, true), r = new MirrorPrefs(ctx, false);
        return (side == SIDE_RIGHT ? r.load() : side == SIDE_FRONT ? l.loadFront()
                : side == SIDE_REAR ? l.loadRear() : l.load()).rollDeg;
    }

    /** 当前布局缩放（1.0 = 默认视野）。 */
    public float viewScale() { Cfg c = cfg(currentSide()); return c == null ? 1f : c.viewScale; }
    public void setViewScale(float v) { Cfg c = cfg(currentSide()); if (c == null) return; c.viewScale = clamp(v, VIEW_MIN, VIEW_MAX); requestRender(); }

    /** 当前布局镜头缩放（1.0 = 默认）。 */
    public float lensScale() { Cfg c = cfg(currentSide()); return c == null ? 1f : c.lensScale; }
    public void setLensScale(float v) { Cfg c = cfg(currentSide()); if (c == null) return; c.lensScale = clamp(v, LENS_MIN, LENS_MAX); requestRender(); }

    /** 同 {@link #saveCurrent()}。 */
    public void commit() { saveCurrent(); }

    /* ── 渲染品质（[20,100]%，每视角独立） ── */

    /** 设置当前布局品质（夹到 20–100）：即时生效并存档。 */
    public void setRenderQuality(int pct) {
        // Example: 150 becomes 100 and 5 becomes 20; the value is stored for the side before it is
        // applied to the renderer.
        int p = Math.max(20, Math.min(100, pct));
        leftPrefs.setQualityPctFor(currentSide(), p);
        setQuality(p);
    }
    /** 当前布局品质。 */
    public int renderQuality() { return leftPrefs.qualityPctFor(currentSide()); }

    /** 浮窗画面尺寸%。 */
    public static int floatSizePct(Context ctx) { return new MirrorPrefs(ctx, true).floatSizePct(); }
    /**
     * Every static helper opens a new left (true) MirrorPrefs, so all window, cluster and quality
     * values share that store.
     */
    public static void setFloatSizePct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setFloatSizePct(pct); }
    /** 浮窗水平位%。 */
    public static int floatXPct(Context ctx) { return new MirrorPrefs(ctx, true).floatXPct(); }
    public static void setFloatXPct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setFloatXPct(pct); }
    /** 浮窗垂直位%。 */
    public static int floatYPct(Context ctx) { return new MirrorPrefs(ctx, true).floatYPct(); }
    public static void setFloatYPct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setFloatYPct(pct); }

    /** 渲染质量%（静态读，无活 GL 也可用）。 */
    public static int qualityPct(Context ctx) { return new MirrorPrefs(ctx, true).qualityPct(); }
    public static void setQualityPct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setQualityPct(pct); }
    /** 单视角渲染质量%。 */
    public static int qualityPct(Context ctx, int side) { return new MirrorPrefs(ctx, true).qualityPctFor(side); }
    public static void setQualityPct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setQualityPctFor(side, pct); }

    /* ── 仪表盘画中画尺寸/位置（静态读写持久化） ── */

    public static int clusterSizePct(Context ctx) { return new MirrorPrefs(ctx, true).clusterMirrorSizePct(); }
    public static void setClusterSizePct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setClusterMirrorSizePct(pct); }
    public static int clusterXPct(Context ctx) { return new MirrorPrefs(ctx, true).clusterMirrorXPct(); }
    public static void setClusterXPct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setClusterMirrorXPct(pct); }
    public static int clusterYPct(Context ctx) { return new MirrorPrefs(ctx, true).clusterMirrorYPct(); }
    public static void setClusterYPct(Context ctx, int pct) { new MirrorPrefs(ctx, true).setClusterMirrorYPct(pct); }

    /* ── 每视角浮窗尺寸/位置 ── */

    /** 指定视角的浮窗尺寸%。 */
    public static int floatSizePct(Context ctx, int side) { return new MirrorPrefs(ctx, true).floatSizePctFor(side); }
    public static void setFloatSizePct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setFloatSizePctFor(side, pct); }
    /** 指定视角的浮窗水平位%。 */
    public static int floatXPct(Context ctx, int side) { return new MirrorPrefs(ctx, true).floatXPctFor(side); }
    public static void setFloatXPct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setFloatXPctFor(side, pct); }
    /** 指定视角的浮窗垂直位%。 */
    public static int floatYPct(Context ctx, int side) { return new MirrorPrefs(ctx, true).floatYPctFor(side); }
    public static void setFloatYPct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setFloatYPctFor(side, pct); }

    /** 指定视角的仪表画中画尺寸/位置%。 */
    public static int clusterSizePct(Context ctx, int side) { return new MirrorPrefs(ctx, true).clusterMirrorSizePctFor(side); }
    public static void setClusterSizePct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setClusterMirrorSizePctFor(side, pct); }
    public static int clusterXPct(Context ctx, int side) { return new MirrorPrefs(ctx, true).clusterMirrorXPctFor(side); }
    public static void setClusterXPct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setClusterMirrorXPctFor(side, pct); }
    public static int clusterYPct(Context ctx, int side) { return new MirrorPrefs(ctx, true).clusterMirrorYPctFor(side); }
    public static void setClusterYPct(Context ctx, int side, int pct) { new MirrorPrefs(ctx, true).setClusterMirrorYPctFor(side, pct); }

    /* ── 别名 ── */

    public void setCornerRadiusDp(float dp) { setCornerDp(dp); }
    public void setTouchable(boolean on) { setInteractive(on); }

    /** 透明控件：关=不透明底；开=透明底，并置于顶层。 */
    public void setTranslucent(boolean on) {
        // Turning translucency off only restores the opaque surface; the z-order is left as it
        // was.
        setOpaqueSurface(!on);
        if (on) setZOrderOnTop(true);
    }

    /** 挂到已有 session：把画面接到本控件纹理并启动该 session；本舞台不持有该 session（stopCamera 不释放它）。 */
    public boolean attachToSession(int sessionId, int tile) {
        // The volatile field is read once into a local so that the null check and later use see
        // the same texture.
        SurfaceTexture texture = this.texture;
        if (texture == null || sessionId < 0) return false;
        // A lease from an earlier startCamera is released and its watchdog stopped first, before
        // this texture is attached, since the lease may be on the same session.
        stopCamera();
        // When the session's camera reports a non-positive size, the buffer falls back to 1024x256.
        int cam = EmAvmBridge.INSTANCE.cameraOf(sessionId);
        int gw = EmAvmBridge.INSTANCE.defaultWidth(cam), gh = EmAvmBridge.INSTANCE.defaultHeight(cam);
        if (gw <= 0) gw = 1024;
        if (gh <= 0) gh = 256;
        try { texture.setDefaultBufferSize(gw, gh); } catch (Throwable ignored) {}
        // If attaching fails, the earlier lease is already released, so the stage is left with no
        // source.
        if (!EmAvmBridge.INSTANCE.attachTexture(sessionId, texture, tile)) return false;
        EmAvmBridge.INSTANCE.start(sessionId, tile);
        // session stays -1 here, so hasSource reports false for an attached session unless demo is
        // set.
        session = -1;
        rendererImpl().attachSource(texture, gw, gh);
        return true;
    }

    /** 脱挂 session。 */
    public void detachFromSession(int sessionId, int tile) {
        SurfaceTexture texture = this.texture;
        if (texture == null || sessionId < 0) return;
        // Only detaches the texture; session, slot and the watchdog are left untouched.
        EmAvmBridge.INSTANCE.detachTexture(sessionId, texture, tile);
    }

    /** 重置当前布局的视角参数与左右翻转，并保存。 */
    public void resetCurrent() {
        Cfg c = cfg(currentSide());
        if (c == null) return;
        int s = currentSide();
        {
            c.yawDeg = 0f; c.elevationDeg = 0f;
            c.rollDeg = 0f;
            // The front side resets to a 26° pitch and every other side to
            // MirrorPrefs.DEFAULT_PITCH.
            c.pitchDeg = s == SIDE_FRONT ? 26f : MirrorPrefs.DEFAULT_PITCH;
            c.viewScale = 1f; c.lensScale = 1f;
            // setFlip persists both flip flags straight away, and saveCurrent below writes the
            // remaining reset values.
            setFlip(s != SIDE_FRONT);  // 前=关，其余=开
        }
        requestRender();
        saveCurrent();
    }

    /* ── 画面通道：相机流（默认）/ demo 全景兜底 ── */

    /** 启动 demo 全景兜底。 */
    public boolean startDemo(int side) {
        Bitmap p = DemoFrames.panorama(appCtx);
        // When no panorama is available, demo stays as it was and the caller gets false.
        if (p == null) return false;
        demo = true;
        rendererImpl().attachDemo(p);
        return true;
    }

    public boolean startSource(int side) {
        // demo is cleared first, then the camera is tried and the demo is used as fallback.
        // Without a texture, neither is started.
        demo = false;
        if (texture == null) return false;
        if (startCamera()) return true;
        return startDemo(side);
    }

    public boolean cameraGranted() { return EmAvmBridge.INSTANCE.hasPermission(appCtx); }

    public String cameraError() { return EmAvmBridge.INSTANCE.getLastError(); }

    /** 经 {@link MirrorFeed} 申请相机流并接到本控件纹理，随后启动看门狗。 */
    public boolean startCamera() {
        SurfaceTexture texture = this.texture;
        if (texture == null) return false;
        // Releases any earlier lease first, so the stage holds at most one lease at a time.
        stopCamera();
        MirrorFeed.Lease lease = MirrorFeed.INSTANCE.acquire(appCtx, texture);
        if (lease == null) return false;
        session = lease.session;
        slot = lease.slot;
        // The renderer uses the lease's own width and height rather than the fallback sizes used
        // in attachToSession.
        rendererImpl().attachSource(texture, lease.w, lease.h);
        startWatchdog();
        return true;
    }

    public void stopCamera() {
        stopWatchdog();
        demo = false;
        // The fields are copied and cleared before the release call, so concurrent readers already
        // see -1 while the release is in progress.
        int s = session, sl = slot;
        session = -1;
        slot = -1;
        if (s < 0) return;
        MirrorFeed.INSTANCE.release(s, texture, sl);
    }

    /** 启动看门狗，见 {@link #WATCHDOG_PERIOD_MS} 注。 */
    private void startWatchdog() {
        watchdogOn = true;
        retried = false;
        // Resetting these values makes the first-frame timeout and the retry allowance count from
        // this start.
        streamStartMs = SystemClock.uptimeMillis();
        lastHealthyMs = 0;
        // Any pending tick is removed before posting, so repeated starts keep a single tick loop.
        watchdog.removeCallbacks(watchdogTick);
        watchdog.postDelayed(watchdogTick, WATCHDOG_PERIOD_MS);
    }

    private void stopWatchdog() {
        watchdogOn = false;
        watchdog.removeCallbacks(watchdogTick);
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
    /** 各视角默认拼图格：前=3、后=0、左=1、其余=2。 */
    public static int defaultTileFor(int side) {
        if (side == SIDE_FRONT) return MirrorPrefs.TILE_FRONT;
        if (side == SIDE_REAR) return MirrorPrefs.TILE_REAR;
        if (side == SIDE_LEFT) return MirrorPrefs.TILE_LEFT;
        return MirrorPrefs.TILE_RIGHT;
    }
    /** 角度归一至 [0,360)。 */
    static float normDeg(float d) { float r = d % 360f; return r < 0f ? r + 360f : r; }

    /* ── getters ── */

    public boolean demoMode() { return demo; }
    /**
     * True when the demo is active or when this stage owns a camera session.
     */
    public boolean hasSource() { return demo || session >= 0; }
    /** 本舞台持有的 session（无则 -1）。 */
    public int sessionId() { return session; }

    /**
     * Volatile because it is written by callers and read inside the texture-ready callback.
     */
    private volatile Ready ready;
    public void setReady(Ready r) { ready = r; }
}
