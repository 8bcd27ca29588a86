// Stand-in for the car's vendor framework (not available off the car): the head unit's media device that
// audio/MusicDucker and debug/MediaTestReceiver reach by reflection. The current source is
// CarState.MEDIA_TYPE and each source's play state CarState.MEDIA_PLAY_STATE + mode
// (0 playing, 1 paused, 2 stopped); setters and controlMedia write there.
package android.hardware.bydauto.multimedia;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoMultimediaDevice {

    static final int ACTION_PLAY = 1;
    static final int ACTION_PAUSE = 2;
    static final int STATE_PLAYING = 0;
    static final int STATE_PAUSED = 1;

    /** The request that controlMedia takes; the app builds it from the device. */
    public class MediaControlParam {
    }

    private static BYDAutoMultimediaDevice instance;

    public static synchronized BYDAutoMultimediaDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoMultimediaDevice();
        return instance;
    }

    public int getMediaType() {
        return CarState.intOf(CarState.get(CarState.MEDIA_TYPE));
    }

    public int setMediaType(int mode) {
        CarState.set(CarState.MEDIA_TYPE, mode);
        return 0;
    }

    /** Play state of the current source. */
    public int getPlayState() {
        Number mode = CarState.get(CarState.MEDIA_TYPE);
        if (mode == null) return Integer.MIN_VALUE;
        return CarState.intOf(CarState.get(CarState.MEDIA_PLAY_STATE + mode.intValue()));
    }

    public int setPlayState(int mode, int state) {
        CarState.set(CarState.MEDIA_PLAY_STATE + mode, state);
        return 0;
    }

    /** Action 1 plays and 2 pauses the source mode; any other action changes nothing and answers -1. */
    public int controlMedia(int mode, int action, MediaControlParam param) {
        if (action == ACTION_PLAY) return setPlayState(mode, STATE_PLAYING);
        if (action == ACTION_PAUSE) return setPlayState(mode, STATE_PAUSED);
        return -1;
    }
}
