package com.raldedex.gcszs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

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

import java.util.function.BooleanSupplier;

/** Job 13: the update check against the config server (the loopback stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateCheckTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigServer server;
    private final java.util.List<ServiceController<KeepAliveService>> started = new java.util.ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = ConfigServer.start(dir.getRoot());
        System.setProperty(ConfigServer.PROPERTY, server.url());
    }

    @After
    public void stop() {
        for (ServiceController<KeepAliveService> c : started) c.destroy();   // no poll threads left for later tests
        System.clearProperty(ConfigServer.PROPERTY);
        server.close();
    }

    private static void await(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    private Notification update() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1235);
    }

    private final java.util.List<String> stopped = new java.util.ArrayList<>();

    private boolean stopped(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        return stopped.contains(service.getName());
    }

    private KeepAliveService startKeepAlive() {
        started.add(Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1));
        return started.get(started.size() - 1).get();
    }

    @Test
    public void newerVersionNotifiesOncePerVersion() throws Exception {
        server.write("1.1", "", "https://update.example/app.apk", "修复锁车音效");
        startKeepAlive();
        await(() -> update() != null, 10000);
        assertEquals("攻城狮助手有新版本 v1.1",
                update().extras.getString(Notification.EXTRA_TITLE));
        app.getSystemService(NotificationManager.class).cancelAll();

        startKeepAlive();                                    // the same version again: no second one
        await(() -> server.requests() == 2, 10000);
        await(() -> update() != null, 1000);
        assertNull(update());

        server.write("1.2", "", "", "");
        startKeepAlive();
        await(() -> update() != null, 10000);
        assertEquals("攻城狮助手有新版本 v1.2",
                update().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void minVersionAboveInstalledBlocksBackgroundStartsUntilUpdated() throws Exception {
        server.write("2.0", "2.0", "", "");
        startKeepAlive();
        await(() -> stopped(KeepAliveService.class), 10000);   // the gate is written first, then the background stops
        assertTrue(stopped(KeepAliveService.class));
        assertTrue(ForceUpdateGate.isBlocked(app));

        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        KeepAliveService.start(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(startKeepAlive()).isStoppedBySelf());   // a start that gets through stops at once

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        assertFalse(ForceUpdateGate.isBlocked(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
