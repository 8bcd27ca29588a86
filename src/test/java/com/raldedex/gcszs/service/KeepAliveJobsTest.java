package com.raldedex.gcszs.service;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.audio.AccLockBridge;
import com.raldedex.gcszs.linkage.LinkageEngine;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.car.CarState;
import standin.config.ConfigServer;

/** Job 11: KeepAliveService against the car stand-in, driven poll by poll. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobsTest {

    private static final int BODY = 1001, ARM = 315621421, DRIVER_DOOR = 692060168, REAR_LEFT_DOOR = 692060172;
    private static final int SPEED_DEV = 1013, SPEED = -1807745016;
    private static final int GEAR_DEV = 1011, GEAR = 555745336, P = 1, D = 4;
    private static final int INSTRUMENT = 1007, DRIVER_BELT = 692060184;
    private static final int ENGINE = 1012, ENGINE_VOICE_STATE = 1223688202, ENGINE_VOICE_SET = 1043333152;

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final VehicleHailerApp app = (VehicleHailerApp) RuntimeEnvironment.getApplication();
    private ConfigServer server;
    private ServiceController<KeepAliveService> service;
    private final List<String> carWrites = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        CarState.clear();
        CarState.registerAutoService();
        CarState.addListener((key, device, feature, value) -> carWrites.add(key + "=" + value));
        server = ConfigServer.start(dir.getRoot());           // no config.json: the check finds nothing
        System.setProperty(ConfigServer.PROPERTY, server.url());
        CarState.set(BODY, ARM, 0);
        CarState.set(SPEED_DEV, SPEED, 0.0);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        AccDelayController.stop();
        Field f = AccHold15.class.getDeclaredField("sInst");   // a process singleton holding the old app
        f.setAccessible(true);
        f.set(null, null);
        System.clearProperty(ConfigServer.PROPERTY);
        server.close();
    }

    private KeepAliveService start() {
        service = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        return service.get();
    }

    /** Half a second: the service's 0.5 s polls and 1 s ticks, and what they post to the main thread. */
    private void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l == Looper.getMainLooper() || !l.getThread().isAlive()) continue;
            try {
                shadowOf(l).idle();
            } catch (IllegalStateException quitMeanwhile) {
                // a poll that confirms a lock quits its own thread (see awaitEnded)
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tick that confirms a lock quits its poll thread and goes on working: wait until it is done. */
    private void awaitEnded(String threadName) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!threadName.equals(t.getName())) continue;
            for (int i = 0; i < 500 && t.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void polls(int n) {
        for (int i = 0; i < n; i++) poll();
    }

    private String lockLog() throws Exception {
        File f = new File(app.getFilesDir(), "lock_sound_status.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void foregroundNotificationAndLockDetectionPlaysTheLockSoundThenSleeps() throws Exception {
        File voices = new File(app.getExternalFilesDir(null), "voices");
        voices.mkdirs();
        File sound = new File(voices, "lock_1013.wav");
        try (FileOutputStream out = new FileOutputStream(sound)) { out.write(new byte[64]); }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        KeepAliveService.toggleLockPoll(app);                 // 锁车音效 on

        KeepAliveService s = start();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("攻城狮助手", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(s).isStoppedBySelf());
        poll();

        CarState.set(BODY, ARM, 1);
        polls(2);
        assertFalse(KeepAliveService.isLockSleepMode(app));   // two armed polls are not a lock yet
        poll();
        assertTrue(KeepAliveService.isLockSleepMode(app));
        awaitEnded("lock-poll");                            // the confirming tick ends the poll
        assertEquals(-999, app.getVoicePlayer().getPlayingVoiceId());   // the lock sound
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());     // kept while it plays

        polls(40);                                            // sound done, then the shutdown
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(lockLog().contains("已进入静默"));
    }

    @Test
    public void armedOnlyLocksOnThreeStraightPollsAtWalkingSpeed() {
        start();
        poll();
        CarState.set(SPEED_DEV, SPEED, 30.0);
        CarState.set(BODY, ARM, 1);
        polls(4);                                             // armed while driving: not a lock
        assertFalse(KeepAliveService.isLockSleepMode(app));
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

        CarState.set(GEAR_DEV, GEAR, P);
        poll();
        for (int i = 0; i < 100 && !carWrites.contains(CarState.key(ENGINE, ENGINE_VOICE_SET) + "=0"); i++) {
            Thread.sleep(20);
        }
        assertTrue(carWrites.contains(CarState.key(ENGINE, ENGINE_VOICE_SET) + "=0"));
        CarState.set(ENGINE, ENGINE_VOICE_STATE, null);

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
    public void smartChargeLaunchesWhenADoorOpensAfterShiftingIntoPark() {
        KeepAliveService.toggleOpenCharge(app);
        KeepAliveService.toggleLockPoll(app);
        CarState.set(GEAR_DEV, GEAR, D);
        for (int door = 0; door < 4; door++) CarState.set(BODY, DRIVER_DOOR + 2 * door, 0);
        start();
        poll();
        CarState.set(BODY, REAR_LEFT_DOOR, 1);                // a door while in D: nothing
        poll();
        CarState.set(BODY, REAR_LEFT_DOOR, 0);
        poll();
        assertNull(launched());

        CarState.set(GEAR_DEV, GEAR, P);
        poll();
        CarState.set(BODY, REAR_LEFT_DOOR, 1);
        poll();
        Intent i = launched();
        assertNotNull(i);
        assertEquals("com.byd.smarttravel", i.getComponent().getPackageName());
    }

    private Intent launched() {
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
        polls(62);                                            // one watchdog round (30 ticks)
        assertFalse(wakes());

        assertTrue(beat.setLastModified(System.currentTimeMillis() - 25_000L));
        polls(62);
        assertTrue(wakes());
    }

    private boolean wakes() {
        boolean woke = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            woke |= LinkageHostService.class.getName().equals(i.getComponent().getClassName())
                    && "gcs.linkage.wake".equals(i.getAction());
        }
        return woke;
    }

    @Test
    public void lockHoldsTheCarsPowerWithACountdownUntilPowerOffIsTapped() throws Exception {
        Files.write(new File(app.getFilesDir(), "remote_features.json").toPath(),
                "{\"acc_delay\":1,\"acc_delay_sec\":10}".getBytes("UTF-8"));
        start();
        poll();
        CarState.set(BODY, ARM, 1);
        polls(3);
        awaitEnded("acc-delay-poll");

        assertTrue(AccLockBridge.isHeld(app, 0));
        View overlay = overlay();
        assertNotNull(overlay);
        assertTrue(texts(overlay).contains("10 秒"));
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(texts(overlay).contains("7 秒"));

        button(overlay, "立即下电").performClick();
        assertNull(overlay());
        assertFalse(AccLockBridge.isHeld(app, 0));
    }

    @Test
    public void withoutAnAnsweringCarTheHoldFailsWithAReason() {
        com.raldedex.gcszs.car.ShadowServiceManagerWithAdded.resetAdded();   // no car answering
        List<String> got = new ArrayList<>();
        AccHold15.get(app).start(new AccHold15.Listener() {
            @Override public void onAcquired(boolean ok, String reason) { got.add(ok + " " + reason); }
            @Override public void onTick(int remainSec) { got.add("tick"); }
            @Override public void onReleased(String reason) { got.add("released"); }
        }, 15);
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("false 车端无应答"));
        assertFalse(AccHold15.get(app).isHolding());
    }

    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (button(v, "立即下电") != null) return v;
        }
        return null;
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
