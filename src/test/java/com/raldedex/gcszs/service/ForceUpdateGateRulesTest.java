package com.raldedex.gcszs.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The forced-update gate: blocked below the stored minimum, free at or above it, nothing else unblocks. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateGateRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String versionName) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    @Test
    public void blockedBelowTheKeptMinimumWhateverElseHappensUntilTheInstalledVersionReachesIt() {
        install("1.0");
        ForceUpdateGate.markUnavailable(app, "1.2");
        ForceUpdateGate.markUnavailable(app, "1.0");          // a lower minimum later does not loosen it
        app.getSharedPreferences("vehicle_hailer_prefs", 0).edit().clear().commit();
        KeepAliveService.toggleKeepAlive(app);
        ShadowSystemClock.advanceBy(Duration.ofDays(400));
        assertTrue(ForceUpdateGate.isBlocked(app));
        shadowOf(app).clearStartedServices();
        new ReviveReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedService());

        install("1.10");                                     // parts compare as numbers
        assertFalse(ForceUpdateGate.isBlocked(app));
        install("1.1.9");                                    // going back to an old build blocks again
        assertTrue(ForceUpdateGate.isBlocked(app));
    }
}
