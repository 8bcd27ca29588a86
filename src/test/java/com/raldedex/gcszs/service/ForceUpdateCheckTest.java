/*
 * Runs a local config server over a temporary folder, points the app at it through a system
 * property, and starts KeepAliveService instances whose background check reads the served version
 * data. The tests cover one notification per newer version, and a minimum version above the
 * installed one. That minimum writes the forced-update gate and stops background starts until the
 * installed version reaches it. They also check that the mirror linkage and the status strip stay
 * off while blocked. Each started controller is kept so @After can destroy it before the server
 * closes. Waits are bounded sleep loops because the check runs off the main thread.
 */
package com.raldedex.gcszs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.floatball.StatusBarWidgetManager;
import com.raldedex.gcszs.mirror.MirrorConsent;
import com.raldedex.gcszs.mirror.MirrorLinkRules;
import com.raldedex.gcszs.ui.MirrorLinkService;
import com.raldedex.gcszs.ui.MirrorPageTest;
import com.raldedex.gcszs.ui.OtherStatusWidgetFragment;

import standin.car.CarState;
import standin.config.ConfigServer;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.function.BooleanSupplier;

/** The update check against the config server (the loopback stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateCheckTest {

    /**
     * A fresh folder per test; the server serves files from it, and JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigServer server;
    private final java.util.List<ServiceController<KeepAliveService>> started = new java.util.ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = ConfigServer.start(dir.getRoot());
        // Set before any service starts, so every check in the test reaches this server's URL.
        System.setProperty(ConfigServer.PROPERTY, server.url());
    }

    @After
    public void stop() {
        for (ServiceController<KeepAliveService> c : started) c.destroy();   // no poll threads left for later tests
        // Cleared so that later tests do not read the URL of a server that is about to close.
        System.clearProperty(ConfigServer.PROPERTY);
        server.close();
    }

    private static void await(BooleanSupplier done, int ms) throws InterruptedException {
        // Checks every 50 ms up to ms/50 times, so 10000 allows about 10 s and 1000 allows 20
        // checks. It returns quietly on timeout and leaves the following assertion to fail.
        for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    private Notification update() {
        // The notification posted under id 1235, treated here as the update notice; null when none
        // is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1235);
    }

    /**
     * Stopped-service names gathered across calls, because the shadow removes each intent as it is
     * read and a later check must still see an earlier stop.
     */
    private final java.util.List<String> stopped = new java.util.ArrayList<>();

    private boolean stopped(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        return stopped.contains(service.getName());
    }

    private KeepAliveService startKeepAlive() {
        // create() and then startCommand(0, 1) follow the service lifecycle; the controller is
        // kept so stop() can destroy it.
        started.add(Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1));
        return started.get(started.size() - 1).get();
    }

    @Test
    public void newerVersionNotifiesOncePerVersion() throws Exception {
        // Version 1.1 with an empty second field, the field the next test sets to 2.0 as its
        // minimum, so nothing blocks here.
        server.write("1.1", "", "https://update.example/app.apk", "修复锁车音效");
        startKeepAlive();
        await(() -> update() != null, 10000);
        assertEquals("攻城狮助手有新版本 v1.1",
                update().extras.getString(Notification.EXTRA_TITLE));
        app.getSystemService(NotificationManager.class).cancelAll();

        startKeepAlive();                                    // the same version again: no second one
        // Waiting for the second request shows that the check ran; the 1 s wait then gives a
        // notification time to appear before asserting that none did.
        await(() -> server.requests() == 2, 10000);
        await(() -> update() != null, 1000);
        assertNull(update());

        // A newer version notifies again, because the once-only rule holds per version.
        server.write("1.2", "", "", "");
        startKeepAlive();
        await(() -> update() != null, 10000);
        assertEquals("攻城狮助手有新版本 v1.2",
                update().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void minVersionAboveInstalledBlocksBackgroundStartsUntilUpdated() throws Exception {
        // Minimum 2.0, above the installed build, which makes the check write the gate.
        server.write("2.0", "2.0", "", "");
        startKeepAlive();
        await(() -> stopped(KeepAliveService.class), 10000);   // the gate is written first, then the background stops
        assertTrue(stopped(KeepAliveService.class));
        assertTrue(ForceUpdateGate.isBlocked(app));

        // Clearing the queue lets the boot broadcast and the static start helper be checked on
        // their own: neither may queue a service while blocked.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        KeepAliveService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(startKeepAlive()).isStoppedBySelf());   // a start that gets through stops at once

        // Raising the installed version name to the minimum lifts the gate with no other change.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        assertFalse(ForceUpdateGate.isBlocked(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // With the gate lifted, a boot starts the keep-alive service again.
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void whileBlockedNeitherTheStatusStripNorTheMirrorLinkageRuns() {
        // Grants overlay permission, so any window that is missing later cannot be put down to a
        // missing permission.
        ShadowSettings.setCanDrawOverlays(true);
        // Clears both singletons so this test builds fresh instances on the current application.
        ReflectionHelpers.setStaticField(StatusBarWidgetManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MirrorLinkService.class, "sInstance", null);
        CarState.clear();
        MirrorConsent.agree(app);
        app.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE).edit().putBoolean("mirror_page_on", true).commit();
        MirrorLinkRules.setOn(app, "turn_left", 0, true);
        MirrorLinkService.get(app).start();
        KeepAliveService.setStatusWidgetEnabled(app, true);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The window count before the gate; equality later shows that no mirror window was added.
        int windows = MirrorPageTest.views(wm).size();

        ForceUpdateGate.markUnavailable(app, "2.0");          // what the check does on a min_version above 1.0
        // Runs what the gate posts to the main thread, after which the linkage reports not
        // running.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MirrorLinkService.get(app).isRunning());
        MirrorLinkService.get(app).start();                    // as the mirror page does when opened
        CarState.set(1013, -1807745016, 30.0);
        CarState.set(1004, 950009900, 2);                      // left turn signal at 30 km/h
        // One second of main-looper time for the linkage to react to the signal, if it were
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(windows, MirrorPageTest.views(wm).size());

        // A bare activity hosts the status-page fragment; commitNow attaches it at once, so
        // requireView() works.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        OtherStatusWidgetFragment f = new OtherStatusWidgetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ServiceController<StatusWidgetHostService> host = Robolectric.buildService(StatusWidgetHostService.class).create();
        shadowOf(app).clearStartedServices();
        f.requireView().findViewById(R.id.other_status_bold_switch).performClick();   // a status-page change
        // The switch asks for the host service instead of showing the strip itself, so the test
        // delivers that intent to the host by hand.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(StatusWidgetHostService.class.getName(), asked.getComponent().getClassName());
        host.withIntent(asked).startCommand(0, 1);
        // Even once the host has handled the request, the strip stays hidden while blocked.
        assertFalse(StatusBarWidgetManager.getInstance(app).isShowing());

        ServiceController<KeepAliveAccessibilityService> acc = Robolectric.buildService(KeepAliveAccessibilityService.class).create();
        // Robolectric does not bind accessibility services, so the connect callback is called
        // directly before the switch is clicked again with that service connected.
        ReflectionHelpers.callInstanceMethod(acc.get(), "onServiceConnected");   // the system binds it
        f.requireView().findViewById(R.id.other_status_bold_switch).performClick();
        assertFalse(StatusBarWidgetManager.getInstance(app).isShowing());
        acc.destroy();
    }
}
