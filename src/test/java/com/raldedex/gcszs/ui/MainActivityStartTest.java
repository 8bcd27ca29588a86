/*
 * Drives MainActivity through Robolectric to check what each kind of launch does. The launcher
 * test drains the main looper after setup and compares the started services as a set, so their
 * order does not matter. It then walks both tabs and each sub page of the other-features page,
 * going back after each one. assertShown checks which fragment is current and visible. The
 * silent-autostart test checks that a home intent arrives between 900 and 1100 ms, and that
 * stopping the activity clears the static sFront flag.
 */
package com.raldedex.gcszs.ui;

import static com.raldedex.gcszs.StartApp.clickables;
import static com.raldedex.gcszs.StartApp.page;
import static com.raldedex.gcszs.service.BootAutostartTest.startedServices;
import static com.raldedex.gcszs.ui.MirrorPageTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.raldedex.gcszs.service.KeepAliveService;
import com.raldedex.gcszs.service.LinkageHostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The launcher opens the app's pages and starts the keep-alive service and the linkage host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class MainActivityStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensEveryPageAndStartsTheServices() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        assertEquals(Set.of(KeepAliveService.class.getName(), LinkageHostService.class.getName()),
                new HashSet<>(startedServices(app)));
        assertTrue(MainActivity.sFront);
        assertShown(a, MicTalkFragment.class);

        // The tab strip is reached by position, as the first child of the content root's first
        // child, so a change in the activity's layout breaks this cast chain.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        idle();
        assertShown(a, OtherFeaturesFragment.class);
        List<Class<?>> subPages = List.of(OtherFloatIconFragment.class, OtherStatusWidgetFragment.class, OtherMirrorFragment.class);
        for (int i = 0; i < subPages.size(); i++) {
            // Entries are collected afresh from the current page's view each round, and index i
            // must match the order of subPages.
            List<View> entries = new ArrayList<>();
            clickables(page(a).requireView(), entries);
            entries.get(i).performClick();
            idle();
            assertShown(a, subPages.get(i));
            a.getOnBackPressedDispatcher().onBackPressed();
            idle();
            assertShown(a, OtherFeaturesFragment.class);
        }
        tabs.getChildAt(0).performClick();
        idle();
        assertShown(a, MicTalkFragment.class);

        // Two seconds is past the silent launch's delay, so no started activity here shows that a
        // normal launch never sends the user home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("a user's launch stays in front", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void silentAutostartGoesHomeAfterAboutOneSecond() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("autostart_silent", true)).setup();
        // Stepping 900 ms and then 200 ms brackets the delay: nothing is started by 900 ms, and a
        // home intent is started by 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        c.pause().stop();
        assertFalse(MainActivity.sFront);
    }

    /**
     * Checks both the class of the current page and that its view is actually shown, so an
     * attached but hidden fragment fails.
     */
    private static void assertShown(MainActivity a, Class<?> cls) {
        Fragment f = page(a);
        assertEquals(cls, f.getClass());
        assertTrue(f.requireView().isShown());
    }
}
