/*
 * Draws one live mirror view with OpenGL ES 2, using the Cfg of the chosen side: the Renderer
 * either corrects one tile of the camera strip that arrives through an external SurfaceTexture, or
 * projects a demo panorama bitmap. The four Cfg objects are filled by reloadPrefs and edited in
 * place by setters and touch gestures, while the GL thread reads them in onDrawFrame. Rendering
 * runs only when dirty, so every change and every camera frame calls requestRender.
 * onSurfaceCreated builds the SurfaceTexture and hands it out through SourceReady, and camera
 * frames are drawn only once attachSource receives that same texture.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.raldedex.gcszs.mirror.MirrorPrefs.Cfg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 电子后视镜 GL 画面：把车外摄像头的外部纹理（环视拼图，4 格）经 {@link FishEyeShader}
 * 按当前视角的 {@link Cfg}（旋转矩阵 / FOV / 缩放 / 镜头 / 翻转）矫正成针孔画面；
 * 相机不可用时把 {@link DemoFrames} 的演示全景按同一投影画出。
 *
 * <p>四个视角（0左 1右 2前 3后）的参数各一份，常驻内存、可实时修改；单指拖动改偏航/俯角，
 * 双指缩放改视野（仅 {@link #setInteractive(boolean) 可交互} 时），每次改动都回调一次。</p>
 */
public class MirrorGlView extends GLSurfaceView {

    /** 画面源纹理就绪（GL 线程上建好 SurfaceTexture 后回调，调用线程为 GL 线程）。 */
    public interface SourceReady { void onSourceReady(SurfaceTexture st); }

    /** 环视拼图格数（后/左/右/前，见 {@link MirrorPrefs#TILE_ORDER}）。 */
    private static final int TILE_COUNT = 4;
    /** 等距鱼眼：180° 视场恰好铺满格高，焦距 = 0.5 / (π/2)。 */
    private static final float FISHEYE_FOCAL = (float) (1.0 / Math.PI);

    /**
     * Left, front and rear views are all stored in leftPrefs; rightPrefs holds only the right
     * view, matching the order reloadPrefs loads them in.
     */
    private final MirrorPrefs leftPrefs;
    private final MirrorPrefs rightPrefs;
    /**
     * Runs after each pinch or drag edit, on the thread that delivers touch events; may be null.
     */
    private final Runnable onChange;
    private final Renderer renderer = new Renderer();

    /** 0左 1右 2前 3后；GL 线程读、主线程写（浮点字段，读到新旧值都无妨）。 */
    private volatile Cfg[] cfgs = new Cfg[4];
    /**
     * Index into cfgs for the view being drawn and edited; setLayout keeps it within 0–3.
     */
    private volatile int side = MirrorStage.SIDE_REAR;
    private volatile int qualityPct = 100;
    private volatile float cornerDp;
    /**
     * Read by the GL thread as the clear alpha, so a translucent surface shows through outside the
     * rounded corners.
     */
    private volatile boolean opaque = true;
    private boolean interactive;

    /**
     * Current camera texture of this view; replaced on each new EGL context and released on
     * detach.
     */
    private volatile SurfaceTexture surfaceTexture;
    private volatile SourceReady sourceReady;
    private volatile long lastFrameMs;

    /**
     * Fed every touch event before the drag logic, so it tracks second fingers and reports
     * pinches.
     */
    private final ScaleGestureDetector scaler;
    /** 已交给 holder 的绘制缓冲尺寸（-1 = 跟随布局），相同就不再重设。 */
    private int bufW = -1, bufH = -1;
    private float lastX, lastY;
    private boolean dragging;

    /**
     * @param unused   调用方传 null；参数变化回调直接在触摸线程（主线程）上调
     * @param onChange 手势改了视角参数后调用；可为 null
     */
    public MirrorGlView(Context context, MirrorPrefs left, MirrorPrefs right,
                        Handler unused, Runnable onChange) {
        super(context);
        leftPrefs = left;
        rightPrefs = right;
        this.onChange = onChange;
        // Alpha is always in the config, because setOpaqueSurface may be called after the renderer
        // is set, when the config can no longer change; only the holder format and clear alpha do.
        setEGLContextClientVersion(2);
        // No depth or stencil buffer: each frame is a single full-screen quad.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, which is why every setter, every gesture and
        // every new camera frame calls it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                Cfg c = cfg(side);
                if (c == null) return false;
                // Spreading the fingers zooms in, i.e. a narrower view.
                c.viewScale = MirrorPrefs.clamp(c.viewScale / d.getScaleFactor(),
                        MirrorStage.VIEW_MIN, MirrorStage.VIEW_MAX);
                // Example: viewScale 1.0 with a scale factor of 1.25 becomes 0.8, which shrinks
                // both FOV tangents and so narrows the picture; the result is clamped to the view
                // range before the redraw and callback.
                changed();
                return true;
            }
        });
    }

    /* ── 视角参数 ── */

    /** 视角 side（0–3）的活参数；越界返回 null。 */
    public Cfg cfg(int side) {
        // Reads the volatile array once, so a concurrent reloadPrefs cannot swap it between the
        // bounds check and the index. All four entries are null until reloadPrefs runs, so drawing
        // and gestures do nothing before then.
        Cfg[] a = cfgs;
        return side >= 0 && side < a.length ? a[side] : null;
    }

    /** 当前布局显示的视角。 */
    public int layoutSide() { return side; }

    /** 设置布局与其视角；布局 0 = 单画面（唯一布局）。 */
    public void setLayout(int layout, int side) {
        if (side < 0 || side > 3) return;
        this.side = side;
        requestRender();
    }

    /** 渲染品质 20–100%：按比例缩小绘制缓冲，由系统放大到控件大小。 */
    public void setQuality(int pct) {
        // Example: 10 becomes 20 and 150 becomes 100; before layout the width and height are 0, so
        // the buffer stays at layout size.
        qualityPct = Math.max(20, Math.min(100, pct));
        applyQuality(getWidth(), getHeight());
    }

    /** 选拼图格作视角：格号与姿态一起换成该格的出厂值（见 {@link MirrorPrefs#applyTileTo}）。 */
    public void setTile(int side, int tile) {
        Cfg c = cfg(side);
        if (c == null) return;
        // validTile gets the current tile index along with the requested one, and the Cfg is
        // rewritten in place, so the next frame uses the new values.
        MirrorPrefs.applyTileTo(c, MirrorPrefs.validTile(tile, c.tileIndex));
        requestRender();
    }

    /** 只换源拼图格，姿态保留（源选错时纠正用）。 */
    public void setSourceTile(int side, int index) {
        Cfg c = cfg(side);
        if (c == null) return;
        c.tileIndex = MirrorPrefs.validTile(index, c.tileIndex);
        requestRender();
    }

    /** 把视角 side 的姿态写入偏好（翻转另有专门的写法，窗口位置不在此列）。 */
    public void saveSide(int side) {
        Cfg c = cfg(side);
        if (c == null) return;
        // Routing must match the array order in reloadPrefs, or a saved view would be read back
        // into another side; any side other than right, front or rear goes to leftPrefs.save.
        if (side == MirrorStage.SIDE_RIGHT) rightPrefs.save(c);
        else if (side == MirrorStage.SIDE_FRONT) leftPrefs.saveFront(c);
        else if (side == MirrorStage.SIDE_REAR) leftPrefs.saveRear(c);
        else leftPrefs.save(c);
    }

    /** 同步落盘。 */
    public void flushAll() {
        leftPrefs.flush();
        rightPrefs.flush();
    }

    /** 从偏好重读四个视角（前/后镜存于左侧偏好）。 */
    public void reloadPrefs() {
        // Replaces the whole array with fresh Cfg objects, so unsaved gesture edits are dropped
        // and later edits go into the new objects.
        cfgs = new Cfg[] { leftPrefs.load(), rightPrefs.load(), leftPrefs.loadFront(), leftPrefs.loadRear() };
        requestRender();
    }

    /** 是否响应触摸手势。 */
    public void setInteractive(boolean on) { interactive = on; }

    /** 画面源纹理就绪回调；纹理已建好时立即回调一次。 */
    public void setSourceReady(SourceReady r) {
        // A texture that already exists is delivered at once on the calling thread, not the GL
        // thread; each later onSurfaceCreated delivers its new texture to the listener as well.
        sourceReady = r;
        SurfaceTexture st = surfaceTexture;
        if (r != null && st != null) r.onSourceReady(st);
    }

    /** 画面圆角（dp），0 = 直角。 */
    public void setCornerDp(float dp) {
        cornerDp = Math.max(0f, dp);
        requestRender();
    }

    /** 不透明底（true）或透明底（false，圆角外透出下层）。 */
    public void setOpaqueSurface(boolean on) {
        opaque = on;
        getHolder().setFormat(on ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
        requestRender();
    }

    public Renderer rendererImpl() { return renderer; }

    /** 最近一帧相机画面到达的时间（uptimeMillis）；未来过帧为 0。 */
    public long lastFrameMillis() { return lastFrameMs; }

    /* ── 尺寸 / 手势 ── */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyQuality(w, h);
    }

    private void applyQuality(int w, int h) {
        // At 100% the buffer follows the layout; below it, a smaller fixed buffer is scaled up by
        // the compositor. Example: 1000x600 at 50% draws 500x300.
        boolean full = qualityPct >= 100 || w <= 0 || h <= 0;
        // Example: at 20% a 3-pixel-wide view gives 0, which Math.max raises to 1.
        int bw = full ? -1 : Math.max(1, w * qualityPct / 100), bh = full ? -1 : Math.max(1, h * qualityPct / 100);
        // Returns early when the size matches what was last given to the holder, so repeated calls
        // leave the holder alone.
        if (bw == bufW && bh == bufH) return;
        bufW = bw;
        bufH = bh;
        if (full) getHolder().setSizeFromLayout(); else getHolder().setFixedSize(bw, bh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!interactive) return super.onTouchEvent(e);
        scaler.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                dragging = true;
                // Returning true on down is what makes the view receive the following move and up
                // events.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into a pinch; dragging resumes only on a new
                // down.
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored after a second finger goes down and while a pinch is in
                // progress.
                if (!dragging || scaler.isInProgress()) return true;
                drag(e.getX() - lastX, e.getY() - lastY);
                lastX = e.getX();
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** 单指拖动：画面跟手，水平改偏航、垂直改俯角，灵敏度 = 当前水平视场 / 控件宽。 */
    private void drag(float dx, float dy) {
        Cfg c = cfg(side);
        int w = getWidth();
        // Nothing to do before reloadPrefs, before layout, or for a zero move.
        if (c == null || w <= 0 || (dx == 0f && dy == 0f)) return;
        float fovDeg = (float) Math.toDegrees(Math.atan(c.leftFovTan() * c.viewScale)
                + Math.atan(c.rightFovTan() * c.viewScale));
        // Example: tangents of 1 and 1 at viewScale 1 give 45° + 45° = 90°; on a 900-px-wide view
        // that is 0.1° per pixel, so a 100-px drag to the right changes yaw by −10° when not
        // flipped.
        float degPerPx = fovDeg / w;
        // A mirrored picture moves the other way under the finger.
        float sx = c.flip ? 1f : -1f;
        c.yawDeg = MirrorPrefs.clamp(c.yawDeg + sx * dx * degPerPx, MirrorStage.YAW_MIN, MirrorStage.YAW_MAX);
        // Pitch takes the opposite sign of the vertical delta, and both angles are clamped to the
        // MirrorStage limits.
        c.pitchDeg = MirrorPrefs.clamp(c.pitchDeg - dy * degPerPx, MirrorStage.PITCH_MIN, MirrorStage.PITCH_MAX);
        changed();
    }

    private void changed() {
        requestRender();
        if (onChange != null) onChange.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The GL thread has ended once super returns, so the texture it fed is released here.
        super.onDetachedFromWindow();
        SurfaceTexture st = surfaceTexture;
        surfaceTexture = null;
        // The field is cleared first, so a later onSurfaceCreated finds nothing to release a
        // second time.
        if (st != null) st.release();
    }

    /* ── 渲染 ── */

    /**
     * 演示全景（等距柱状）的片元着色器：输出像素到视线的针孔投影与 {@link FishEyeShader#FRAGMENT} 相同，
     * 视线按经纬度采样全景图，经度零点为全景正中，uBaseYaw 按源格给出朝向。
     */
    static final String DEMO_FRAGMENT =
            "precision mediump float;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "uniform mat3 uRotation;\n"
                    + "uniform vec2 uFovTan;\n"
                    + "uniform vec2 uOutputSize;\n"
                    + "uniform float uViewScale;\n"
                    + "uniform float uSourceFlip;\n"
                    + "uniform float uSourceVFlip;\n"
                    + "uniform float uCornerRadius;\n"
                    + "uniform float uOutputAspect;\n"
                    + "uniform float uBaseYaw;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main(){\n"
                    + "  if(uCornerRadius>0.0001){\n"
                    + "    float ry=uCornerRadius;\n"
                    + "    float rx=uCornerRadius/max(uOutputAspect,0.0001);\n"
                    + "    vec2 edge=min(vTexCoord,vec2(1.0)-vTexCoord);\n"
                    + "    if(edge.x<rx&&edge.y<ry){\n"
                    + "      vec2 t=vec2((rx-edge.x)/rx,(ry-edge.y)/ry);\n"
                    + "      if(length(t)>1.0) discard;\n"
                    + "    }\n"
                    + "  }\n"
                    + "  vec2 outUv=vTexCoord;\n"
                    + "  if(uSourceFlip>0.5) outUv.x=1.0-outUv.x;\n"
                    + "  vec2 pixel=vec2(outUv.x,1.0-outUv.y)*uOutputSize-0.5;\n"
                    + "  float tanL=uFovTan.x*uViewScale;\n"
                    + "  float tanR=uFovTan.y*uViewScale;\n"
                    + "  float focal=max(uOutputSize.x-1.0,1.0)/max(tanL+tanR,0.0001);\n"
                    + "  vec3 d=normalize(uRotation*vec3(pixel.x/focal-tanL,(pixel.y-(uOutputSize.y-1.0)*0.5)/focal,1.0));\n"
                    + "  float lon=atan(d.x,d.z)+uBaseYaw;\n"
                    + "  float lat=asin(clamp(d.y,-1.0,1.0));\n"
                    + "  float v=0.5+lat/3.14159265;\n"
                    + "  if(uSourceVFlip>0.5) v=1.0-v;\n"
                    + "  gl_FragColor=vec4(texture2D(uTexture,vec2(fract(lon/6.2831853+0.5),v)).rgb,1.0);\n"
                    + "}";

    /** GL 线程上的渲染器；attach* 可在任意线程调用。 */
    public final class Renderer implements GLSurfaceView.Renderer {
        private final FloatBuffer quad;
        /**
         * Texture transform of the latest camera frame as SurfaceTexture reports it; normalize
         * turns it into texMatrix, which is the value the shader gets.
         */
        private final float[] rawMatrix = new float[16];
        private final float[] texMatrix = MirrorTransform.identity();
        /**
         * Reset per camera session in attachSource; offer returns a note that is logged when it is
         * non-null.
         */
        private final MirrorTransform.Baseline baseline = new MirrorTransform.Baseline();
        /**
         * GL names of the current EGL context; 0 means not created or, for programs, failed to
         * build, and the draw methods then skip drawing. viewW and viewH are the drawing buffer
         * size, which quality may make smaller than the view.
         */
        private int oesTex, demoTex, camProgram, demoProgram, viewW, viewH;

        /** 接上的相机源纹理与其尺寸（整条拼图）；null = 尚未接上相机。 */
        private volatile SurfaceTexture source;
        /**
         * Raised to at least 1 by attachSource, so the tile width and the intrinsics division
         * never divide by zero.
         */
        private volatile int srcW, srcH;
        /** 非 null = 画演示全景；attachSource 清掉。 */
        private volatile Bitmap demoBitmap;
        /** GL 线程已上传的演示图；与 demoBitmap 不同即需重传。 */
        private Bitmap uploaded;

        Renderer() {
            // Triangle strip over the whole view: x, y, u, v with v = 0 at the bottom, the
            // orientation FishEyeShader expects of vTexCoord.
            float[] v = { -1f, -1f, 0f, 0f,   1f, -1f, 1f, 0f,   -1f, 1f, 0f, 1f,   1f, 1f, 1f, 1f };
            // A direct buffer in native byte order, as glVertexAttribPointer needs for client-side
            // arrays: 16 floats take 64 bytes.
            quad = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(v).position(0);
        }

        /** 接上相机流：st 为本控件的源纹理，w×h 为整条拼图尺寸。 */
        public void attachSource(SurfaceTexture st, int w, int h) {
            baseline.resetForSession();
            srcW = Math.max(1, w);
            srcH = Math.max(1, h);
            source = st;
            // Clearing the demo bitmap is what switches onDrawFrame back to the camera path.
            demoBitmap = null;
            requestRender();
        }

        /** 改画演示全景（相机不可用时）。 */
        public void attachDemo(Bitmap b) {
            // A null bitmap is ignored; the camera source stays attached, but the demo takes
            // precedence while it is set.
            if (b == null) return;
            demoBitmap = b;
            requestRender();
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new EGL context: every GL name from an earlier one is gone.
            uploaded = null;
            // With demoTex at 0, onDrawFrame uploads the demo bitmap again into a newly generated
            // texture.
            demoTex = 0;
            int[] t = new int[1];
            GLES20.glGenTextures(1, t, 0);
            oesTex = t[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex);
            texParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            camProgram = program(FishEyeShader.VERTEX, FishEyeShader.FRAGMENT);
            demoProgram = program(FishEyeShader.VERTEX, DEMO_FRAGMENT);

            SurfaceTexture old = surfaceTexture;
            // The texture from the previous context is released; source may still point at it, so
            // camera drawing pauses until attachSource receives the new one.
            if (old != null) old.release();
            SurfaceTexture st = new SurfaceTexture(oesTex);
            st.setOnFrameAvailableListener(s -> {
                // Each camera frame records its arrival time and asks for a redraw; in when-dirty
                // mode this is what paces the camera picture.
                lastFrameMs = SystemClock.uptimeMillis();
                requestRender();
            });
            surfaceTexture = st;
            SourceReady r = sourceReady;
            if (r != null) r.onSourceReady(st);
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            viewW = width;
            viewH = height;
            // width and height are the drawing buffer size, which follows the fixed size set by
            // applyQuality.
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClearColor(0f, 0f, 0f, opaque ? 1f : 0f);
            // The clear happens before any early return, so a frame with no config or size still
            // shows an empty background.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            Cfg c = cfg(side);
            SurfaceTexture st = surfaceTexture;
            if (c == null || viewW <= 0 || viewH <= 0) return;
            Bitmap b = demoBitmap;
            if (b != null) {
                if (b.isRecycled()) return;
                // The upload runs only when the bitmap object changes or the texture was lost with
                // an earlier context.
                if (b != uploaded || demoTex == 0) upload(b);
                drawDemo(c);
            } else if (st != null && st == source) {
                // Only this view's own texture of this EGL context is drawn; one from an earlier
                // surface is released and waits for a new attachSource.
                st.updateTexImage();
                // The transform is read after updateTexImage, so it belongs to the frame just
                // latched.
                st.getTransformMatrix(rawMatrix);
                String note = baseline.offer(rawMatrix);
                if (note != null) MirrorLog.i("Gl", note);
                MirrorTransform.normalize(rawMatrix, texMatrix);
                drawCamera(c);
            }
        }

        private void drawCamera(Cfg c) {
            if (camProgram == 0) return;
            GLES20.glUseProgram(camProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex);
            common(camProgram, c);
            GLES20.glUniformMatrix4fv(loc(camProgram, "uTexMatrix"), 1, false, texMatrix, 0);
            // The fisheye circle spans the tile height; u is scaled by the tile's aspect so the
            // circle stays round. Example: a 2048x512 strip has 512x512 tiles, so fu = fv.
            float tileW = srcW / (float) TILE_COUNT;
            float fv = FISHEYE_FOCAL * c.lensScale;
            // Example with a 2560x720 strip and lensScale 1: tiles are 640 wide, fv ≈ 0.318 and fu
            // ≈ 0.318 × 720 / 640 ≈ 0.358.
            GLES20.glUniform4f(loc(camProgram, "uIntrinsics"), fv * srcH / tileW, fv, 0.5f, 0.5f);
            GLES20.glUniform1f(loc(camProgram, "uTileIndex"), MirrorPrefs.tileSlot(c.tileIndex));
            GLES20.glUniform1f(loc(camProgram, "uTileCount"), TILE_COUNT);
            GLES20.glUniform1f(loc(camProgram, "uWarn"), 0f);
            GLES20.glUniform1f(loc(camProgram, "uWarnFill"), 0f);
            quadDraw(camProgram);
        }

        private void drawDemo(Cfg c) {
            if (demoProgram == 0 || demoTex == 0) return;
            GLES20.glUseProgram(demoProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, demoTex);
            common(demoProgram, c);
            // Tile numbers line up with baseYawDegForTile: rear 0 → 180°, left 1 → 270°, right 2 →
            // 90°, front 3 → 0°, so the demo looks where the chosen source camera would.
            GLES20.glUniform1f(loc(demoProgram, "uBaseYaw"),
                    (float) Math.toRadians(DemoFrames.baseYawDegForTile(c.tileIndex)));
            quadDraw(demoProgram);
        }

        /** 两个着色器共有的投影参数。 */
        private void common(int p, Cfg c) {
            // Sampler unit 0 matches the glActiveTexture(GL_TEXTURE0) call in both draw methods.
            GLES20.glUniform1i(loc(p, "uTexture"), 0);
            GLES20.glUniformMatrix3fv(loc(p, "uRotation"), 1, false, c.rotationMatrix(), 0);
            GLES20.glUniform2f(loc(p, "uFovTan"), c.leftFovTan(), c.rightFovTan());
            GLES20.glUniform2f(loc(p, "uOutputSize"), viewW, viewH);
            GLES20.glUniform1f(loc(p, "uViewScale"), c.viewScale);
            GLES20.glUniform1f(loc(p, "uSourceFlip"), c.flip ? 1f : 0f);
            GLES20.glUniform1f(loc(p, "uSourceVFlip"), c.verticalFlip ? 1f : 0f);
            // The shader takes the radius as a fraction of the height. The drawing buffer may be
            // smaller than the view (quality), so the view height converts dp.
            float h = Math.max(1, getHeight());
            float r = cornerDp * getResources().getDisplayMetrics().density / h;
            // Example: 16 dp at density 2 on a 640-px-high view gives 32 / 640 = 0.05; the cap of
            // 0.5 keeps the radius at most half the height.
            GLES20.glUniform1f(loc(p, "uCornerRadius"), Math.min(0.5f, r));
            // The aspect lets the shader divide the radius for x, so corners stay circular in
            // pixels.
            GLES20.glUniform1f(loc(p, "uOutputAspect"), viewW / (float) viewH);
        }

        private void quadDraw(int p) {
            int aPos = GLES20.glGetAttribLocation(p, "aPosition");
            int aTex = GLES20.glGetAttribLocation(p, "aTexCoord");
            quad.position(0);
            // A 16-byte stride is one vertex of four floats; position 0 selects x, y and position
            // 2 selects u, v.
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(aPos);
            quad.position(2);
            GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(aTex);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private void upload(Bitmap b) {
            if (demoTex == 0) {
                int[] t = new int[1];
                GLES20.glGenTextures(1, t, 0);
                demoTex = t[0];
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, demoTex);
            texParams(GLES20.GL_TEXTURE_2D);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
            uploaded = b;
        }

        private void texParams(int target) {
            // Clamp, not repeat: GLES 2 allows nothing else for external and non-power-of-two
            // textures. The demo shader wraps longitude itself with fract.
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        private int loc(int p, String name) { return GLES20.glGetUniformLocation(p, name); }

        /** 编译链接；失败记日志并返回 0（该路画面不画）。 */
        private int program(String vs, String fs) {
            int v = shader(GLES20.GL_VERTEX_SHADER, vs), f = shader(GLES20.GL_FRAGMENT_SHADER, fs);
            if (v == 0 || f == 0) return 0;
            int p = GLES20.glCreateProgram();
            GLES20.glAttachShader(p, v);
            GLES20.glAttachShader(p, f);
            GLES20.glLinkProgram(p);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) {
                MirrorLog.w("Gl", "着色器链接失败：" + GLES20.glGetProgramInfoLog(p));
                GLES20.glDeleteProgram(p);
                return 0;
            }
            return p;
        }

        private int shader(int type, String src) {
            int s = GLES20.glCreateShader(type);
            GLES20.glShaderSource(s, src);
            GLES20.glCompileShader(s);
            int[] ok = new int[1];
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
            if (ok[0] == 0) {
                MirrorLog.w("Gl", "着色器编译失败：" + GLES20.glGetShaderInfoLog(s));
                GLES20.glDeleteShader(s);
                return 0;
            }
            return s;
        }
    }
}
