// Stand-in for android.hardware.BmmCameraInfo, the car's camera directory in its vendor framework
// (bmmcamera.jar, only on the car). It answers for the cameras mirror/EmAvmBridge names: each name has
// a numeric id and a default preview size. Only the members EmAvmBridge calls are here.
package android.hardware;

import java.util.Arrays;
import java.util.List;

public final class BmmCameraInfo {

    /** The cameras by id: the id of a name is its position here. */
    private static final List<String> NAMES = Arrays.asList(
            "rear", "front", "left", "right", "pano_h", "pano_l", "apa", "byd_apa", "dms");

    /**
     * Default preview size of each camera, in id order. The two panoramic streams are strips of four
     * square fisheye tiles (rear, left, right, front): pano_h at 512 px a tile, pano_l at 256.
     */
    private static final int[][] SIZES = {
            {1280, 720}, {1280, 720}, {1280, 720}, {1280, 720},
            {2048, 512}, {1024, 256},
            {1280, 960}, {1280, 960}, {1280, 800}
    };

    private BmmCameraInfo() {}

    /** The id of a camera name, or -1 if this car has no such camera. */
    public static int getCameraId(String name) {
        return NAMES.indexOf(name);
    }

    /** Default preview width of camera id; 0 for an unknown id. */
    public static int getDefaultPreviewWidth(int camera) {
        return camera >= 0 && camera < SIZES.length ? SIZES[camera][0] : 0;
    }

    public static int getDefaultPreviewHeight(int camera) {
        return camera >= 0 && camera < SIZES.length ? SIZES[camera][1] : 0;
    }
}
