/*
 * Runs LinkageHostService with one saved rule for the event door_1_open and drives time by hand.
 * Each tick advances the main looper one second, runs the engine's own looper, then runs what the
 * engine posted back. The door state lives in CarState under BODY and LEFT_FRONT_DOOR. Playback
 * ends are collected through the VoicePlayer's listeners, and the outside channel is read back
 * from the car. The engine is a process singleton, so tearDown stops it and clears its instance.
 */
package com.raldedex.gcszs.linkage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.engine.VoicePlayer;
import com.raldedex.gcszs.service.ForceUpdateGate;
import com.raldedex.gcszs.service.LinkageHostService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.car.CarState;

/** Car-event voice rules: LinkageHostService hosts LinkageEngine, which plays through the app's VoicePlayer. */
@RunWith(RobolectricTestRunner.class)
public class LinkageVoiceRulesTest {

    /**
     * The device and feature id that the door_1_open event reads.
     */
    private static final int BODY = 1001, LEFT_FRONT_DOOR = 692060168;   // read by event door_1_open
    private static final int VOICE = 7;

    private VehicleHailerApp app;
    private VoicePlayer player;
    private Looper engineLooper;
    /**
     * Voice ids reported by the playback listener, one entry per completion, in order.
     */
    private final List<Integer> completed = new ArrayList<>();
    private int channelClosedCalls;

    @Before
    public void setUp() throws Exception {
        app = (VehicleHailerApp) RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();
        // The door starts shut so that the baseline sample taken in startHost sees no rise.
        CarState.set(BODY, LEFT_FRONT_DOOR, 0);
        addVoiceFile(app, String.valueOf(VOICE), 500);
        player = app.getVoicePlayer();
        player.addPlaybackListener(completed::add);
        player.addOutsideChannelClosedListener(() -> channelClosedCalls++);
        player.suppressBuiltinEngineStopOnce();   // leaves no engine-sound thread behind the one outside play
    }

    @After
    public void tearDown() {
        LinkageEngine.get(app).stop();
        // the engine is a process singleton holding its context; each test has a new application
        ReflectionHelpers.setStaticField(LinkageEngine.class, "sInstance", null);
    }

    /** A downloaded voice file as the app finds it (voices/<name>.wav), playing for the given time. */
    public static void addVoiceFile(Context c, String name, int ms) throws IOException {
        File dir = new File(c.getExternalFilesDir(null), "voices");
        dir.mkdirs();
        File f = new File(dir, name + ".wav");
        // The file holds 64 zero bytes. ShadowMediaPlayer answers for its path with the given
        // duration, so a 500 ms voice ends within one tick.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[64]); }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private void startHost(boolean repeat, boolean inside) {
        List<LinkageRule> rules = new ArrayList<>();
        // Rule id 1, the event, voice 7, then the repeat and inside flags as passed.
        rules.add(new LinkageRule(1L, "door_1_open", VOICE, repeat, inside, true));
        LinkageRuleStore.save(app, rules);
        Robolectric.buildService(LinkageHostService.class, new Intent(app, LinkageHostService.class))
                .create().startCommand(0, 1);
        // The engine runs on its own looper thread named linkage-engine, which is idled explicitly
        // in tick. A live thread with that name is remembered here.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if ("linkage-engine".equals(l.getThread().getName()) && l.getThread().isAlive()) engineLooper = l;
        }
        tick();   // first sample is only the baseline
    }

    /** One second: the engine's poll and what it posts to the main thread. */
    private void tick() {
        // The order matters: the clock advances first so the engine's poll becomes due, the engine
        // looper runs it, and the main looper then runs what the poll posted there.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        shadowOf(engineLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int outsideChannel() {
        // Reads the outside channel at the device and feature that CarPlatform gives for this app.
        // Integer.MIN_VALUE is read back when the channel was never written, which the
        // master-switch test relies on.
        return CarState.readInt(CarPlatform.getOutsideDevice(app), CarPlatform.getOutsideFeatureId(app));
    }

    @Test
    public void anEnabledRulePlaysItsVoiceOnceWhenItsEventRises() {
        startHost(false, false);   // outside
        // The heartbeat's age follows the BEAT_FILE, which the watchdog test below ages by setting
        // the file's modification time.
        assertTrue("heartbeat the watchdog checks", LinkageEngine.beatAgeMs(app) < 20_000L);
        tick();
        assertEquals(-1, player.getPlayingVoiceId());   // door still shut: nothing

        CarState.set(BODY, LEFT_FRONT_DOOR, 1);
        tick();
        // The rise from 0 to 1 is picked up on the first tick after the change.
        assertEquals(VOICE, player.getPlayingVoiceId());
        assertEquals(1, outsideChannel());               // outside channel open while it plays

        tick();
        tick();                                           // door stays open: no second play
        assertEquals(List.of(VOICE), completed);
        assertEquals(-1, player.getPlayingVoiceId());
        // Once the 500 ms voice has played, the outside channel reads 0 again and the closed
        // listener has run exactly once.
        assertEquals(0, outsideChannel());               // closed after the voice ...
        assertEquals(1, channelClosedCalls);             // ... and its listeners told
    }

    @Test
    public void aRepeatRulePlaysAgainWhileItsEventHoldsAndStopsWhenItFalls() {
        startHost(true, true);
        CarState.set(BODY, LEFT_FRONT_DOOR, 1);
        tick();
        tick();
        tick();
        // Three ticks of 500 ms voices leave room for at least two completed plays while the door
        // stays open.
        assertTrue("replayed after each completion: " + completed, completed.size() >= 2);
        assertEquals(VOICE, player.getPlayingVoiceId());

        CarState.set(BODY, LEFT_FRONT_DOOR, 0);
        tick();
        // Counted one tick after the door shuts, so a play already under way may finish before
        // this count.
        int plays = completed.size();
        tick();
        tick();
        assertEquals(-1, player.getPlayingVoiceId());
        assertEquals(plays, completed.size());
    }

    @Test
    public void theMasterSwitchOffPlaysNothing() {
        LinkageRuleStore.setMasterEnabled(app, false);
        startHost(false, false);
        CarState.set(BODY, LEFT_FRONT_DOOR, 1);
        tick();
        tick();
        assertEquals(-1, player.getPlayingVoiceId());
        assertTrue(completed.isEmpty());
        // MIN_VALUE shows the outside channel feature was never written.
        assertEquals(Integer.MIN_VALUE, outsideChannel());   // channel never touched
    }

    @Test
    public void theWatchdogsWakeRestartsAnEngineWhoseHeartbeatStopped() {
        startHost(false, true);
        // Backdates the heartbeat file by 60 s, past the 20 s age the assertions allow.
        new File(app.getFilesDir(), LinkageEngine.BEAT_FILE).setLastModified(System.currentTimeMillis() - 60_000L);
        // A fresh host started with the gcs.linkage.wake action plays the part of the watchdog's
        // wake.
        Robolectric.buildService(LinkageHostService.class, new Intent("gcs.linkage.wake"))
                .create().startCommand(0, 1);
        assertTrue(LinkageEngine.get(app).isRunning());
        assertTrue(LinkageEngine.beatAgeMs(app) < 20_000L);
    }

    @Test
    public void aForcedUpdateKeepsTheHostFromStartingTheEngine() {
        // With the gate marked unavailable for version 999.0, starting the host leaves the engine
        // stopped.
        ForceUpdateGate.markUnavailable(app, "999.0");
        Robolectric.buildService(LinkageHostService.class, new Intent(app, LinkageHostService.class))
                .create().startCommand(0, 1);
        assertFalse(LinkageEngine.get(app).isRunning());
    }
}
