/*
 * Drives KeepAliveService against the CarState car model in half-second steps and checks its jobs.
 * These are lock detection from the armed flag and speed, the lock sound with its wake lock, and
 * the triggers that switch off the outside engine sound. They also cover the launch after shifting
 * into park and a door opening, the linkage-host watchdog, and the power hold with its countdown
 * overlay. Car values are set through CarState.set, and each write the app makes is recorded into
 * carWrites by a listener. poll() advances the main looper and then runs each live background
 * looper, since the service polls on its own threads. tearDown destroys the service and clears
 * process-wide singletons.
 */
package com.raldedex.gcszs.service;

import static com.raldedex.gcszs.ui.MirrorPageTest.all;
import static com.raldedex.gcszs.ui.MirrorPageTest.byText;
import static com.raldedex.gcszs.ui.MirrorPageTest.idle;
import static com.raldedex.gcszs.ui.MirrorPageTest.views;
import static com.raldedex.gcszs.ui.MirrorPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.audio.AccLockBridge;
import com.raldedex.gcszs.audio.AvasPlayer;
import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.audio.ChannelManager;
import com.raldedex.gcszs.audio.DriveTimer;
import com.raldedex.gcszs.linkage.LinkageEngine;
import com.raldedex.gcszs.linkage.LinkageVoiceRulesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.car.CarState;
import standin.config.ConfigServer;

/** KeepAliveService against the car stand-in, driven poll by poll. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobsTest {

    /**
     * Device and feature ids of the car values the tests read and write, passed as pairs to
     * CarState; P and D are the gear values the tests set.
     */
    private static final int BODY = 1001, ARM = 315621421, DRIVER_DOOR = 692060168, REAR_LEFT_DOOR = 692060172;
    private static final int SPEED_DEV = 1013, SPEED = -1807745016;
    private static final int GEAR_DEV = 1011, GEAR = 555745336, P = 1, D = 4;
    private static final int INSTRUMENT = 1007, DRIVER_BELT = 692060184;
    private static final int ENGINE = 1012, ENGINE_VOICE_STATE = 1223688202, ENGINE_VOICE_SET = 1043333152;

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final VehicleHailerApp app = (VehicleHailerApp) RuntimeEnvironment.getApplication();
    private ConfigServer server;
    private ServiceController<KeepAliveService> service;
    /**
     * Copy-on-write, because the listener may be called from the service's background threads
     * while the test reads the list.
     */
    private final List<String> carWrites = new CopyOnWriteArrayList<>();
    /** Threads of earlier tests' services that were never destroyed; awaitEnded waits for this test's own. */
    private final Set<Thread> earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());

    @Before
    public void setUp() throws Exception {
        CarState.clear();
        CarState.registerAutoService();
        ReflectionHelpers.setStaticField(ChannelManager.class, "sInstance", null);   // it keeps an earlier test's Context
        CarState.addListener((key, device, feature, value) -> carWrites.add(key + "=" + value));
        server = ConfigServer.start(dir.getRoot());           // no config.json: the check finds nothing
        System.setProperty(ConfigServer.PROPERTY, server.url());
        // Every test starts disarmed and stationary, so none begins partway into a lock.
        CarState.set(BODY, ARM, 0);
        CarState.set(SPEED_DEV, SPEED, 0.0);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never called start().
        if (service != null) service.destroy();
        // Stops the static delay controller, which outlives the service instance.
        AccDelayController.stop();
        ReflectionHelpers.setStaticField(AccHold.class, "sInst", null);   // a process singleton holding the old app
        System.clearProperty(ConfigServer.PROPERTY);
        server.close();
    }

    private KeepAliveService start() {
        service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Half a second: the service's 0.5 s polls and 1 s ticks, and what they post to the main thread. */
    private void poll() {
        // Advances the clock by 500 ms, running every main-thread message that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        for (Looper l : ShadowLooper.getAllLoopers()) {
            // The main looper was already advanced, and a looper whose thread has ended cannot be
            // idled.
            if (l == Looper.getMainLooper() || !l.getThread().isAlive()) continue;
            try {
                // Runs what is already queued on the background looper without moving the clock.
                shadowOf(l).idle();
            } catch (IllegalStateException quitMeanwhile) {
                // a poll that confirms a lock quits its own thread (see awaitEnded)
            }
        }
        // Runs whatever the background loopers posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tick that confirms a lock quits its poll thread and goes on working: wait until it is done. */
    private void awaitEnded(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads absent when this instance was built are awaited, so a same-named thread
            // left running by an earlier test cannot block the wait.
            if (threadName.equals(t.getName()) && !earlierThreads.contains(t)) waitFor(() -> !t.isAlive());
        }
        idle();
    }

    private void polls(int n) {
        for (int i = 0; i < n; i++) poll();
    }

    private String lockLog() throws Exception {
        File f = new File(app.getFilesDir(), "lock_sound_status.txt");
        // An empty string when there is no file, so contains() checks simply fail.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void foregroundNotificationAndLockDetectionPlaysTheLockSoundThenSleeps() throws Exception {
        // A lock sound lasting 1000 ms, short enough for playback to finish within the later
        // polls.
        LinkageVoiceRulesTest.addVoiceFile(app, "lock_1013", 1000);
        KeepAliveService.toggleLockPoll(app);                 // 锁车音效 on
        DriveTimer.elapsedSeconds(app);                       // a trip of 2 s so far
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        DriveTimer.elapsedSeconds(app);

        KeepAliveService s = start();
        // The service is expected to be in the foreground with its titled notification straight
        // after starting.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("攻城狮助手", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(s).isStoppedBySelf());
        poll();

        CarState.set(BODY, ARM, 1);
        polls(2);
        assertFalse(KeepAliveService.isLockSleepMode(app));   // two armed polls are not a lock yet
        poll();
        // The third straight armed poll confirms the lock.
        assertTrue(KeepAliveService.isLockSleepMode(app));
        awaitEnded("lock-poll");                            // the confirming tick ends the poll
        assertEquals(-999, app.getVoicePlayer().getPlayingVoiceId());   // the lock sound
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());     // kept while it plays

        polls(11);                                            // the 1 s sound ends, 4 s later the shutdown
        assertEquals(-1, app.getVoicePlayer().getPlayingVoiceId());
        // After the shutdown, the outside device feature that the platform helper names reads 0.
        assertEquals(0, CarState.get(CarPlatform.getOutsideDevice(app), CarPlatform.getOutsideFeatureId(app)));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());   // well before the 15 s fallback
        assertTrue(lockLog().contains("已进入静默"));
        assertEquals(0, DriveTimer.elapsedSeconds(app));      // locked while still: the trip is over
    }

    @Test
    public void armedOnlyLocksOnThreeStraightPollsAtWalkingSpeed() {
        start();
        poll();
        // Armed at speed 30: four polls, one more than a lock needs, still leave the car unlocked
        // because it is moving.
        CarState.set(SPEED_DEV, SPEED, 30.0);
        CarState.set(BODY, ARM, 1);
        polls(4);                                             // armed while driving: not a lock
        assertFalse(KeepAliveService.isLockSleepMode(app));
        // Disarmed and still, then an armed poll broken by a disarmed one: the blip resets the
        // count, so after it two armed polls fall short and the third locks.
        CarState.set(BODY, ARM, 0);
        CarState.set(SPEED_DEV, SPEED, 0.0);
        poll();
        CarState.set(BODY, ARM, 1);
        poll();
        CarState.set(BODY, ARM, 0);                           // a one-poll blip
        poll();
        CarState.set(BODY, ARM, 1);
        polls(2);
        assertFalse(KeepAliveService.isLockSleepMode(app));
        poll();
        assertTrue(KeepAliveService.isLockSleepMode(app));
    }

    @Test
    public void engineSoundStopsOnParkBeltOffAndDriverDoorOpen() throws Exception {
        CarState.set(GEAR_DEV, GEAR, D);
        CarState.set(INSTRUMENT, DRIVER_BELT, 1);
        CarState.set(BODY, DRIVER_DOOR, 0);
        CarState.set(ENGINE, ENGINE_VOICE_STATE, 1);          // the outside engine sound is on
        start();
        poll();

        // Shifting from D to P is the first trigger the log must record.
        CarState.set(GEAR_DEV, GEAR, P);
        poll();
        // The switch-off write may come from a background thread, so the test waits for the
        // recorded value 0 instead of checking once.
        waitFor(() -> carWrites.contains(CarState.key(ENGINE, ENGINE_VOICE_SET) + "=0"));
        CarState.set(ENGINE, ENGINE_VOICE_STATE, null);

        // The belt and then the driver door each make one more trigger, one poll apart.
        CarState.set(INSTRUMENT, DRIVER_BELT, 0);
        poll();
        CarState.set(BODY, DRIVER_DOOR, 1);
        poll();
        String log = lockLog();
        assertTrue(log.contains("关车外引擎音触发：档位 D → P"));
        assertTrue(log.contains("关车外引擎音触发：主驾安全带解开"));
        assertTrue(log.contains("关车外引擎音触发：主驾车门打开"));
    }

    @Test
    public void theEngineSoundPulseNeverRunsUnlessTheSoundReadsOn() {
        AvasPlayer avas = new AvasPlayer(app);
        assertEquals("skip(读状态失败)", avas.pulseEngineVoice(false, 0));   // no car value
        CarState.set(ENGINE, ENGINE_VOICE_STATE, 0);
        assertEquals("skip(state=0)", avas.pulseEngineVoice(false, 0));     // off is not switched on
        assertFalse(carWrites.toString(), carWrites.contains(CarState.key(ENGINE, ENGINE_VOICE_SET) + "=0"));   // a pulse starts with 0
    }

    @Test
    public void smartChargeLaunchesWhenADoorOpensAfterShiftingIntoPark() {
        // Both features switched on; the test only sets what the launch needs.
        KeepAliveService.toggleOpenCharge(app);
        KeepAliveService.toggleLockPoll(app);
        CarState.set(GEAR_DEV, GEAR, D);
        // Sets four door ids spaced 2 apart to closed; REAR_LEFT_DOOR equals DRIVER_DOOR + 4, so
        // it is the third of them.
        for (int door = 0; door < 4; door++) CarState.set(BODY, DRIVER_DOOR + 2 * door, 0);
        start();
        poll();
        CarState.set(BODY, REAR_LEFT_DOOR, 1);                // a door while in D: nothing
        poll();
        CarState.set(BODY, REAR_LEFT_DOOR, 0);
        poll();
        // Opening a door in D launched nothing.
        assertNull(launched());

        CarState.set(GEAR_DEV, GEAR, P);
        poll();
        CarState.set(BODY, REAR_LEFT_DOOR, 1);
        poll();
        // After shifting into P, the same door opening launches the package.
        Intent i = launched();
        assertNotNull(i);
        assertEquals("com.byd.smarttravel", i.getComponent().getPackageName());
    }

    private Intent launched() {
        // Drains the started-activity queue and returns the first intent for that package,
        // dropping any others on the way.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && "com.byd.smarttravel".equals(i.getComponent().getPackageName())) return i;
        }
        return null;
    }

    @Test
    public void watchdogRestartsTheLinkageHostOnlyWhenItsHeartbeatIsStale() throws Exception {
        File beat = new File(app.getFilesDir(), LinkageEngine.BEAT_FILE);
        Files.write(beat.toPath(), new byte[]{1});            // a fresh heartbeat
        start();
        shadowOf(app).clearStartedServices();
        // 62 half-second polls make 31 s, one 30-tick round plus a margin.
        polls(62);                                            // one watchdog round (30 ticks)
        assertFalse(wakes());

        // Back-dated by 25 s, the heartbeat counts as stale where the fresh one did not.
        assertTrue(beat.setLastModified(System.currentTimeMillis() - 25_000L));
        polls(62);
        assertTrue(wakes());
    }

    private boolean wakes() {
        boolean woke = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Only a start of the linkage host that carries the wake action counts, and the whole
            // queue is drained either way.
            woke |= LinkageHostService.class.getName().equals(i.getComponent().getClassName())
                    && "gcs.linkage.wake".equals(i.getAction());
        }
        return woke;
    }

    @Test
    public void lockHoldsTheCarsPowerWithACountdownUntilPowerOffIsTapped() throws Exception {
        // Switches the power hold on with a 10 s countdown through the remote features file.
        Files.write(new File(app.getFilesDir(), "remote_features.json").toPath(),
                "{\"acc_delay\":1,\"acc_delay_sec\":10}".getBytes("UTF-8"));
        start();
        poll();
        CarState.set(BODY, ARM, 1);
        // Three armed polls make a lock, which starts the hold.
        polls(3);
        awaitEnded("acc-delay-poll");

        assertTrue(AccLockBridge.isHeld(app, 0));
        View overlay = overlay();
        assertNotNull(overlay);
        assertTrue(texts(overlay).contains("10 秒"));
        // Three seconds of main-looper time bring the countdown from 10 to 7.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(texts(overlay).contains("7 秒"));

        byText(overlay, "立即下电").performClick();
        assertNull(overlay());
        // Tapping the button removes the overlay and releases the hold at once.
        assertFalse(AccLockBridge.isHeld(app, 0));
    }

    @Test
    public void withoutAnAnsweringCarTheHoldFailsWithAReason() {
        com.raldedex.gcszs.car.ShadowServiceManagerWithAdded.resetAdded();   // no car answering
        List<String> got = new ArrayList<>();
        AccHold.get(app).start(new AccHold.Listener() {
            @Override public void onAcquired(boolean ok, String reason) { got.add(ok + " " + reason); }
            @Override public void onTick(int remainSec) { got.add("tick"); }
            @Override public void onReleased(String reason) { got.add("released"); }
        }, 15);
        // Exactly one callback: start reports the failure at once, and no tick or release follows.
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("false 车端无应答"));
        assertFalse(AccHold.get(app).isHolding());
    }

    private View overlay() {
        for (View v : views((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))) {
            // The overlay is the window that holds the power-off button.
            if (byText(v, "立即下电") != null) return v;
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(v, TextView.class, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }
}
