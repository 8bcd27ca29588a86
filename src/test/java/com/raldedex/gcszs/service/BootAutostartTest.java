/*
 * Sends the boot-completed broadcast through the app's receiver and checks what that starts. Two
 * services are expected on every boot; the main screen is expected only when a launch plan file
 * exists, and again only once the stored launch time is more than 30 s old. Each test first resets
 * a static front flag and the shadow process list, because both outlive a single test in the same
 * process. Started services and activities are read by draining Robolectric's shadow queues, so
 * each read consumes the intents it returns.
 */
package com.raldedex.gcszs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.raldedex.gcszs.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** BOOT_COMPLETED through the manifest's BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BootAutostartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void atBoot() {
        // nothing of the app in front yet (an earlier test's main screen may have left its flag set)
        MainActivity.sFront = false;
        // Empties the shadow's running-process list so no process of the app is reported while the
        // boot is handled.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    }

    private void boot() {
        // setPackage limits delivery to this app's own receivers; idling the main looper then runs
        // the receiver and whatever it posts, so checks after boot() see its effects.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> startedServices(Application app) {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent from the shadow queue, so a second
        // call of this method sees only services started after the first.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    @Test
    public void bootStartsKeepAliveAndTheLinkageHostButNoScreenWithoutThePlan() {
        boot();
        List<String> started = startedServices(app);
        assertTrue(started.contains(KeepAliveService.class.getName()));
        assertTrue(started.contains(LinkageHostService.class.getName()));
        // Without the plan file in the files directory, the boot queues no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePlanLaunchesTheMainScreenSilentlyAtMostOnceIn30s() throws Exception {
        // A plan asking for a launch, written before the broadcast so the receiver finds it.
        Files.write(new File(app.getFilesDir(), "remote_autostart_plan.json").toPath(),
                "{\"launch\":1}".getBytes("UTF-8"));
        boot();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("autostart_silent", false));

        boot();                                               // a second boot broadcast right after
        assertNull(shadowOf(app).getNextStartedActivity());

        // Back-dates the stored launch time by 31 s, one second past the 30 s window, so the next
        // boot launches again; commit() writes synchronously, so the receiver reads the new value.
        app.getSharedPreferences("vehicle_hailer_prefs", 0).edit()
                .putLong("autostart_launch_ts", System.currentTimeMillis() - 31_000L).commit();
        boot();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBootLogShowsTheLatestBootOnceItPasses64KB() {
        // Fills the log with 70 KB, above 64 KB, before booting; the boot entry must still be
        // readable afterwards, so the log keeps its newest lines.
        BootDiag.log(app, "x".repeat(70 * 1024));
        boot();
        assertTrue(BootDiag.read(app).contains("收到开机广播 action=" + Intent.ACTION_BOOT_COMPLETED));
    }
}
