/*
 * Sends op commands to MediaTestReceiver as explicit broadcasts and compares the toast it shows
 * with values set in, or read back from, CarState. freshCar clears the car after each test so
 * values do not carry over.
 */
package com.raldedex.gcszs.debug;

import static com.raldedex.gcszs.ui.MirrorPageTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.car.CarState;

/** The media test receiver's op commands, by broadcast with an explicit component, answered from the car. */
@RunWith(RobolectricTestRunner.class)
public class MediaTestReceiverTest {

    @After
    public void freshCar() {
        CarState.clear();
    }

    @Test
    public void opsAnswerFromTheCarInTheirToast() {
        // Device 1001 with value 3; the expected text shows the feature id in both decimal and
        // hex.
        CarState.set(1001, 0x11f00018, 3);
        assertEquals("SDK: dev=1001 fid=" + 0x11f00018 + " (0x11F00018) int=3 double=3.0",
                send(new Intent().putExtra("op", "readfid").putExtra("dev", 1001).putExtra("fid", 0x11f00018)));

        CarState.set(CarState.MEDIA_TYPE, 2);
        // The play state key is MEDIA_PLAY_STATE offset by the media type, here 2.
        CarState.set(CarState.MEDIA_PLAY_STATE + 2, 1);
        assertEquals("SDK: playState=1 mediaType=2", send(new Intent().putExtra("op", "state")));

        assertEquals("SDK: controlMedia(2,1) ret=0 now=0",
                send(new Intent().putExtra("op", "cmedia").putExtra("mode", 2).putExtra("action", 1)));
        // The toast's now=0 matches the play state of type 2 read straight from the car.
        assertEquals(0, CarState.get(CarState.MEDIA_PLAY_STATE + 2));

        assertEquals("SDK: unknown op=bogus", send(new Intent().putExtra("op", "bogus")));
    }

    /** Broadcasts to the receiver as `am broadcast -n` would, and waits for its toast. */
    private static String send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Reset first so that the toast count waitFor checks belongs to this broadcast only.
        ShadowToast.reset();
        app.sendBroadcast(intent.setClassName(app, MediaTestReceiver.class.getName()));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }
}
