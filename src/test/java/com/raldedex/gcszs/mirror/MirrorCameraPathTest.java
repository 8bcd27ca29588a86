package com.raldedex.gcszs.mirror;

import static com.raldedex.gcszs.ui.MirrorPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.BmmCameraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.car.CarState;

import java.util.concurrent.atomic.AtomicInteger;

/** The camera path: stages lease the shared stream of MirrorFeed on the surround-view camera. */
@RunWith(RobolectricTestRunner.class)
public class MirrorCameraPathTest {

    /** A stage whose GL surface came up, as the GL thread (absent under Robolectric) would do it. */
    private static MirrorStage stageWithSurface(Context ctx) {
        MirrorStage s = new MirrorStage(ctx);
        s.rendererImpl().onSurfaceCreated(null, null);
        return s;
    }

    @Test
    public void leasesShareTheHighPanoStreamSizedByThatCameraUntilTheLastReleases() {
        Context ctx = RuntimeEnvironment.getApplication();
        MirrorStage stage = stageWithSurface(ctx);
        assertTrue(stage.startCamera());
        int pano = BmmCameraInfo.getCameraId("pano_h");
        assertEquals(pano, EmAvmBridge.INSTANCE.cameraOf(stage.sessionId()));
        String cam = "avm.camera." + pano + ".";
        assertEquals(1, CarState.get(cam + "preview"));

        // A second user (a floating window's stage) joins the same session, sized by pano_h.
        SurfaceTexture other = new SurfaceTexture(0);
        MirrorFeed.Lease lease = MirrorFeed.INSTANCE.acquire(ctx, other);
        assertEquals(stage.sessionId(), lease.session);
        assertEquals(BmmCameraInfo.getDefaultPreviewWidth(pano), lease.w);
        assertEquals(BmmCameraInfo.getDefaultPreviewHeight(pano), lease.h);
        assertEquals(2, CarState.get(cam + "textures"));

        // Frames drawn by the camera reach the stage's texture.
        waitFor(() -> stage.lastFrameMillis() > 0);

        MirrorFeed.INSTANCE.release(lease.session, other, lease.slot);
        assertEquals(1, CarState.get(cam + "preview"));
        assertEquals(1, CarState.get(cam + "textures"));
        stage.stopCamera();
        assertNull(CarState.get(cam + "open"));  // the last release stopped and closed it
    }

    @Test
    public void framesStillReachAHandleAfterAnotherOnTheSameCameraCloses() {
        Context ctx = RuntimeEnvironment.getApplication();
        EmAvmBridge bridge = EmAvmBridge.INSTANCE;
        int first = bridge.openByName(ctx, "pano_h"), second = bridge.openByName(ctx, "pano_h");
        AtomicInteger frames = new AtomicInteger();
        bridge.setFrameListener(first, (data, w, h, format, ts) -> frames.incrementAndGet());
        bridge.setFrameListener(second, (data, w, h, format, ts) -> { });   // the camera keeps this callback
        bridge.close(second);
        assertTrue(bridge.start(first, 0));
        waitFor(() -> frames.get() > 0);
        bridge.stop(first);
        bridge.close(first);
    }
}
