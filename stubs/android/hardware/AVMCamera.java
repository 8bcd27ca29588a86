// Stand-in for android.hardware.AVMCamera, the car's surround-view camera in its vendor framework
// (only on the car). mirror/EmAvmBridge reaches it by reflection; only the members it calls on the
// app's paths are here (open, textures, preview start/stop, frame callback, close). One open camera
// per id is shared by every opener, as the bridge expects. While previewing, the camera draws frames
// into every texture it was given: a plain picture, one solid tile per camera of the strip with its
// name, so that the texture's frame-available callback runs as it does on the car; a frame callback,
// if one is set, gets a plain frame of bytes each time. What each camera is doing
// is kept in the car's state (standin.car.CarState) under the named keys "avm.camera.<id>.open" (1),
// ".preview" (1 or 0) and ".textures" (how many it draws into); a closed camera holds none.
package android.hardware;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import standin.car.CarState;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AVMCamera {

    /** Open cameras by id; open(id) hands out the same object until it is closed. */
    private static final Map<Integer, AVMCamera> OPEN = new HashMap<>();

    /** Frame period while previewing (about 15 frames a second; the stand-in's own choice). */
    private static final long FRAME_MS = 66L;

    /** Tiles of a panoramic strip, left to right (BmmCameraInfo), and the colour each is drawn in. */
    private static final String[] TILE_NAMES = {"REAR", "LEFT", "RIGHT", "FRONT"};
    private static final int[] TILE_COLORS = {0xFF2E5E8C, 0xFF3C8C4A, 0xFF8C6A2E, 0xFF7A3C8C};

    private final int id;
    private final int width, height;
    /** Textures given to this camera. */
    private final Set<SurfaceTexture> textures = new LinkedHashSet<>();
    private final Map<SurfaceTexture, Surface> surfaces = new HashMap<>();
    /** The one frame callback; a later setPreviewCallback replaces it. */
    private IPreviewCallback previewCallback;
    private boolean previewing;
    private boolean closed;
    private Thread pump;

    private AVMCamera(int cameraId) {
        width = BmmCameraInfo.getDefaultPreviewWidth(cameraId);
        height = BmmCameraInfo.getDefaultPreviewHeight(cameraId);
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("no camera " + cameraId);
        id = cameraId;
        publish();
    }

    /** Opens camera id, or returns the camera already open under it. */
    public static AVMCamera open(int cameraId) {
        synchronized (OPEN) {
            AVMCamera c = OPEN.get(cameraId);
            if (c == null) {
                c = new AVMCamera(cameraId);
                OPEN.put(cameraId, c);
            }
            return c;
        }
    }

    /** Adds a texture to draw frames into, under display index. */
    public synchronized void addTexture(SurfaceTexture st, int index) {
        textures.add(st);
        publish();
    }

    /** Sizes an added texture's buffers to this camera's frames. */
    public synchronized void setTexture(SurfaceTexture st, int index) {
        st.setDefaultBufferSize(width, height);
    }

    /** Stops drawing into a texture. */
    public synchronized void rmTexture(SurfaceTexture st, int index) {
        if (!textures.remove(st)) return;
        Surface s = surfaces.remove(st);
        if (s != null) s.release();
        publish();
    }

    /** Raw frames: (camera id, bytes, width, height, format, display index, byte count, timestamp ms). */
    public interface IPreviewCallback {
        void onPreview(int camera, byte[] data, int width, int height, int format, int index, int size, long timestamp);
    }

    public synchronized void setPreviewCallback(IPreviewCallback cb) {
        previewCallback = cb;
    }

    public synchronized boolean isPreview() {
        return previewing;
    }

    public synchronized void startPreview() {
        if (previewing) return;
        previewing = true;
        publish();
        pump = new Thread(this::pumpFrames, "avm-camera-" + id);
        pump.setDaemon(true);
        pump.start();
    }

    public void stopPreview() {
        Thread t;
        synchronized (this) {
            previewing = false;
            t = pump;
            pump = null;
            notifyAll();
            if (!closed) publish();
        }
        if (t != null && t != Thread.currentThread()) {
            try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Stops the preview, lets go of every texture and frees the id for the next open. */
    public void close() {
        stopPreview();
        synchronized (this) {
            closed = true;
            for (Surface s : surfaces.values()) s.release();
            surfaces.clear();
            textures.clear();
            publish();
        }
        synchronized (OPEN) {
            if (OPEN.get(id) == this) OPEN.remove(id);
        }
    }

    /** Writes this camera's state to the car's state; a closed camera clears its keys. */
    private void publish() {
        String k = "avm.camera." + id + ".";
        CarState.set(k + "open", closed ? null : 1);
        CarState.set(k + "preview", closed ? null : previewing ? 1 : 0);
        CarState.set(k + "textures", closed ? null : textures.size());
    }

    private void pumpFrames() {
        Paint fill = new Paint();
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        synchronized (this) {
            while (previewing) {
                // A copy, because a texture that fails is dropped from the map.
                for (SurfaceTexture st : textures.toArray(new SurfaceTexture[0])) drawFrame(st, fill, text);
                // A plain NV21-sized frame of zeros (format 17) for the frame callback.
                if (previewCallback != null) previewCallback.onPreview(id, new byte[width * height * 3 / 2],
                        width, height, 17, 0, width * height * 3 / 2, System.currentTimeMillis());
                try { wait(FRAME_MS); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** One frame: the panoramic strip, four tiles side by side. */
    private void drawFrame(SurfaceTexture st, Paint fill, Paint text) {
        try {
            Surface s = surfaces.get(st);
            if (s == null) {
                s = new Surface(st);
                surfaces.put(st, s);
            }
            Canvas c = s.lockCanvas(null);
            try {
                float tw = width / (float) TILE_NAMES.length;
                text.setTextSize(height / 6f);
                for (int i = 0; i < TILE_NAMES.length; i++) {
                    fill.setColor(TILE_COLORS[i]);
                    c.drawRect(i * tw, 0, (i + 1) * tw, height, fill);
                    c.drawText(TILE_NAMES[i], i * tw + tw / 2, height / 2f, text);
                }
            } finally {
                s.unlockCanvasAndPost(c);
            }
        } catch (RuntimeException e) {
            // A texture released by its owner before rmTexture gets no more frames.
            Surface s = surfaces.remove(st);
            if (s != null) s.release();
            textures.remove(st);
            publish();
        }
    }
}
