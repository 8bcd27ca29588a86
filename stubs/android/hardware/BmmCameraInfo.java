// Stand-in for android.hardware.BmmCameraInfo, the car's camera directory in its vendor framework
// (only on the car). It answers for the cameras mirror/MirrorFeed opens through mirror/EmAvmBridge, the
// two panoramic streams: each name has a numeric id and a default preview size. Only the members
// EmAvmBridge calls are here.
package android.hardware;

import java.util.Arrays;
import java.util.List;

public final class BmmCameraInfo {

    /** The cameras by id: the id of a name is its position here. */
    private static final List<String> NAMES = Arrays.asList("pano_h", "pano_l");

    /**
     * Default preview size of each camera, in id order: strips of four square tiles (rear, left,
     * right, front, as mirror/MirrorPrefs.TILE_ORDER reads them). The stand-in's own choice:
     * pano_l is MirrorFeed's own fallback size, 256 px a tile; pano_h has twice that.
     */
    private static final int[][] SIZES = {{2048, 512}, {1024, 256}};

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
