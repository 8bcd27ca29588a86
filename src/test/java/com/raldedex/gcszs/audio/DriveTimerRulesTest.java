package com.raldedex.gcszs.audio;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The drive time the keep-alive ticks each second and the status widget shows. */
@RunWith(RobolectricTestRunner.class)
public class DriveTimerRulesTest {

    @Test
    public void countsTickedSecondsAndSkipsGaps() {
        Context c = RuntimeEnvironment.getApplication();
        DriveTimer.elapsedSeconds(c);                 // first tick only starts the count
        for (int i = 0; i < 65; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            DriveTimer.elapsedSeconds(c);
        }
        assertEquals("01:05", DriveTimer.format(DriveTimer.elapsedSeconds(c)));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));   // ticker stopped / process dead
        assertEquals(65, DriveTimer.elapsedSeconds(c));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(66, DriveTimer.elapsedSeconds(c));
        assertEquals("1:02:05", DriveTimer.format(3725));
    }
}
