/*
 * Opens MainActivity, reaches the other tab and then the floating-icon page by their labels, and
 * toggles that page's switches and alpha slider. The page asks for KeepAliveService through start
 * requests, which Robolectric only queues. deliver therefore hands each such request to the one
 * created service, and every assertion follows a deliver call. ball then finds the resulting
 * overlay window among the WindowManager's views.
 */
package com.raldedex.gcszs.floatball;

import static com.raldedex.gcszs.ui.MirrorPageTest.byText;
import static com.raldedex.gcszs.ui.MirrorPageTest.idle;
import static com.raldedex.gcszs.ui.MirrorPageTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.service.KeepAliveService;
import com.raldedex.gcszs.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The floating-ball page drives the ball through KeepAliveService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class FloatBallPageTest {

    private Application app;
    private ActivityController<MainActivity> main;
    private ServiceController<KeepAliveService> keepAlive;
    private Thread.UncaughtExceptionHandler crashHandler;
    private View page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the overlay permission that a TYPE_APPLICATION_OVERLAY window needs.
        ShadowSettings.setCanDrawOverlays(true);
        // Clears the panel manager singleton so that each test starts without one left from an
        // earlier test.
        ReflectionHelpers.setStaticField(FloatPanelManager.class, "instance", null);
        // Saved here because creating KeepAliveService replaces the default handler; tearDown
        // restores it.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        keepAlive = Robolectric.buildService(KeepAliveService.class).create();
        View decor = main.get().getWindow().getDecorView();
        byText(decor, "其他功能").performClick();
        idle();
        byText(decor, "悬浮图标  ›").performClick();
        idle();
        // getRootView makes later lookups cover the whole window, not just the switch's parent.
        page = decor.findViewById(R.id.other_float_page_switch).getRootView();
    }

    @After
    public void tearDown() {
        keepAlive.destroy();
        main.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);   // KeepAliveService.onCreate replaced it
    }

    /** What the system does with the page's startForegroundService calls: hand them to the running service. */
    private void deliver() {
        Intent i;
        // Start ids begin at 2 and grow with each delivered request.
        int id = 2;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Only intents for KeepAliveService that carry an action are delivered; the rest are
            // drained and dropped.
            if (new ComponentName(app, KeepAliveService.class).equals(i.getComponent()) && i.getAction() != null) {
                keepAlive.get().onStartCommand(i, 0, id++);
            }
        }
        idle();
    }

    private View ball() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : views(wm)) {
            // The first window of overlay type is taken as the ball; null means none is shown.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        }
        return null;
    }

    @Test
    public void switchShowsTheBallEdgeHideTucksItAndTheAlphaSliderPreviewsThenSaves() {
        page.findViewById(R.id.other_float_page_switch).performClick();
        deliver();
        View ball = ball();
        assertNotNull(ball);
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // For example, on a 1280 px wide screen with a 100 px ball, x is 1230, leaving half the
        // ball off screen.
        assertEquals(screen - lp.width / 2, lp.x);              // edge-hide is on by default: half past the edge

        page.findViewById(R.id.other_float_edge_switch).performClick();
        deliver();
        // With edge-hide off, the ball sits 8 dp inside the edge: at density 1 with the same
        // numbers, x = 1280 - 100 - 8 = 1172.
        assertEquals(screen - lp.width - Math.round(8 * app.getResources().getDisplayMetrics().density), lp.x);

        SeekBar bar = page.findViewById(R.id.other_float_alpha_seek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(40);
        // The listener is called by hand with fromUser true, as a drag would call it; setProgress
        // alone reports the change as not from the user.
        l.onProgressChanged(bar, 40, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        deliver();
        // Progress 40 maps to alpha 0.4, while the stored setting stays 100 until tracking stops.
        assertEquals(0.4f, ball.getAlpha(), 0.001f);           // previewed live, not yet saved
        assertEquals(100, FloatBallSettings.alpha(app));
        l.onStopTrackingTouch(bar);
        deliver();
        assertEquals(40, FloatBallSettings.alpha(app));
        assertEquals("40%", ((TextView) page.findViewById(R.id.other_float_alpha_value)).getText().toString());

        page.findViewById(R.id.other_float_page_switch).performClick();
        deliver();
        // Turning the switch off again removes the overlay window.
        assertNull(ball());
    }
}
