/*
 * Boots the app under Robolectric the way a device host would, in this order: it registers the
 * car's auto service, starts a local config server and publishes its URL in a system property,
 * broadcasts BOOT_COMPLETED, and launches the resolved launcher activity. It then clicks through
 * the tabs and each clickable entry of the other page. After each step it idles the main looper
 * and calls startRequestedServices, which drains the queued start requests and runs them through
 * the ServiceControllers kept in running, so a service started twice is created once. Each page is
 * saved as a PNG under target/start.
 */
package com.raldedex.gcszs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.config.ConfigServer;
import standin.car.CarState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The README's start: runs the app under Robolectric the way the system would, doing the host's part only.
 * Registers the car stand-in, delivers BOOT_COMPLETED to the manifest's receivers, launches the launcher
 * activity, starts each service the app asked for, and saves a screenshot of each page under target/start/.
 *
 * <p>Not matched by surefire's default test names, so plain {@code mvn test} skips it; run it with
 * {@code mvn -B test -Dtest=StartApp}.</p>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Application app;
    private ConfigServer config;
    private int startId;
    /**
     * Keyed by service class name, so each service has one controller for the whole run.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        out.mkdirs();
        CarState.registerAutoService();
        say("car: autoservice binder and auto service registered (car state: standin.car.CarState)");
        config = ConfigServer.start(new File(out, "config"));
        // Set before the boot broadcast, so app code started from then on can find the server.
        System.setProperty(ConfigServer.PROPERTY, config.url());
        say("config server: " + config.url() + " (serves target/start/config/config.json if a run writes one)");

        say("boot: BOOT_COMPLETED to the manifest's receivers");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        startRequestedServices();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first activity that resolves MAIN/LAUNCHER in the app's own package; get(0)
        // throws if there is none.
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        say("launcher: " + ri.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> cls =
                (Class<? extends FragmentActivity>) Class.forName(ri.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out for the first screenshot.
        FragmentActivity main = Robolectric.buildActivity(cls, launch).setup().get();
        idle();
        startRequestedServices();

        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shot(main, "1-shout");
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();   // the "other" tab
        idle();
        shot(main, "2-other");
        List<View> entries = new ArrayList<>();
        clickables(page(main).requireView(), entries);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).performClick();
            idle();
            // Files are named 3-<fragment>, 4-<fragment> and so on, in the order the entries were
            // found.
            shot(main, (3 + i) + "-" + page(main).getClass().getSimpleName());
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
            // The list is rebuilt after going back so that index i picks an entry from the views
            // now on screen; this assumes the entries come back in the same order.
            entries.clear();
            clickables(page(main).requireView(), entries);
        }
        startRequestedServices();
        say("running services: " + running.keySet());
        say("config server: " + config.requests() + " request(s) for config.json");
        config.close();
    }

    /** The host's part: each service the app asked to start is created (once) and given its start command. */
    private void startRequestedServices() {
        // Started activities are only logged, never launched.
        for (Intent a; (a = shadowOf(app).getNextStartedActivity()) != null; ) say("activity requested: " + a);
        Intent i;
        // At most 50 requests are handled per call, so services that keep asking for starts cannot
        // keep this loop going forever.
        for (int n = 0; n < 50 && (i = shadowOf(app).getNextStartedService()) != null; n++) {
            String name = i.getComponent().getClassName();
            ServiceController<?> c = running.get(name);
            String what = c == null ? "service created and started: " : "service start command: ";
            try {
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), i).create();
                    running.put(name, c);
                } else {
                    c.withIntent(i);
                }
                // startId grows across all calls, giving each start command a new id.
                c.startCommand(0, ++startId);
                say(what + name + (i.getAction() == null ? "" : " action=" + i.getAction()));
            } catch (Throwable t) {
                say("service " + name + " failed: " + t);
            }
            // Runs what the service posted, which may queue further start requests for this same
            // loop.
            idle();
        }
    }

    /** The page shown in the main screen's tab content. */
    public static Fragment page(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
    }

    /** The views that react to a tap (the other page's entries carry no ids). */
    public static void clickables(View v, List<View> into) {
        // Depth-first with each parent before its children, so the list follows the view tree.
        if (v.hasOnClickListeners()) into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickables(((ViewGroup) v).getChildAt(i), into);
        }
    }

    private void shot(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        // createBitmap throws if the decor has zero width or height; the native graphics mode
        // makes the drawn pixels real.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        File f = new File(out, name + ".png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        say("screenshot: " + f.getPath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String s) {
        System.out.println("[start] " + s);
    }
}
