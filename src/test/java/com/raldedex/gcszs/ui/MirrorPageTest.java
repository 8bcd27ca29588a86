/*
 * Exercises OtherMirrorFragment in a host activity with camera permission granted and overlays
 * allowed, and provides static helpers that the other UI tests import. The helpers search view
 * trees depth first, read Robolectric's window manager and dialogs, drain the main looper, and
 * imitate seek-bar drags. switchOn goes through the consent dialog when consent is missing. It
 * then calls the renderer's onSurfaceCreated by hand, because no GL thread runs here, and waits
 * until the stage has a camera source. The tests check that pose, quality, flip and source tile
 * are kept per side, that a stored vertical flip is cleared, and where the show button puts its
 * window.
 */
package com.raldedex.gcszs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.mirror.MirrorConsent;
import com.raldedex.gcszs.mirror.MirrorKeepOn;
import com.raldedex.gcszs.mirror.MirrorStage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The electronic mirror page: consent, the stage on the car's camera, per-side controls, show targets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class MirrorPageTest {

    private Application app;
    private ActivityController<AppCompatActivity> host;
    private View page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing the static instance keeps a MirrorLinkService from an earlier test out of this
        // one.
        ReflectionHelpers.setStaticField(MirrorLinkService.class, "sInstance", null);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        OtherMirrorFragment f = new OtherMirrorFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        page = f.requireView();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();   // stops the stage and gives the camera back
        MirrorLinkService.get(app).stop();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * string exactly, or null when none matches. contentEquals compares against the CharSequence,
     * so styled text matches by its characters.
     */
    public static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = byText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Every view of a type in a tree, in drawing order. */
    public static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        // A node is tested before its children, so a matching ViewGroup comes before its
        // descendants. The same list is filled and returned.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    static View inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one is dismissed, so a caller
        // that clicks the result fails with a NullPointerException.
        return d == null || !d.isShowing() ? null : byText(d.getWindow().getDecorView(), text);
    }

    public static List<View> views(WindowManager wm) {
        // These are the views added through this WindowManager, so differences in their count show
        // windows opened or closed.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Runs every task already due on the main looper without moving the clock.
     */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits up to 5 s for work on other threads, running what they post to the main thread meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        // Each round sleeps 20 ms and then idles, so callbacks that worker threads post to the
        // main thread run before the next check. 250 rounds is about 5 s.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Slides a bar as a finger would: the listener is told fromUser, then the finger lifts. */
    static void slide(View page, int id, int progress) {
        SeekBar bar = page.findViewById(id);
        // The listener is called by hand around setProgress, because setProgress alone reports
        // fromUser as false, and code that reacts only to user drags would not run.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    /**
     * Labels are searched only inside mirror_tabs, so the same text elsewhere on the page is not
     * clicked.
     */
    private void tab(String label) { byText(page.findViewById(R.id.mirror_tabs), label).performClick(); }

    /** Switch on, tick and accept the disclaimer; the GL thread's surface comes up; the camera opens. */
    private MirrorStage switchOn() {
        page.findViewById(R.id.mirror_switch).performClick();
        // The dialog appears only while no consent is stored; otherwise the switch turns the stage
        // on directly.
        if (!MirrorConsent.isAgreed(app)) {
            View accept = inDialog("同意并开启");
            // Accept stays disabled until the checkbox is ticked, and clicking it earlier stores
            // nothing.
            assertFalse(accept.isEnabled());
            accept.performClick();                            // not ticked: nothing happens
            assertFalse(MirrorConsent.isAgreed(app));
            ((CheckBox) byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "我已阅读并理解《电子后视镜功能免责声明与使用条款》，知悉本功能的性质及风险，同意开启。")).performClick();
            accept.performClick();
        }
        FrameLayout frame = page.findViewById(R.id.mirror_stage);
        MirrorStage stage = (MirrorStage) frame.getChildAt(0);
        stage.rendererImpl().onSurfaceCreated(null, null);    // what the GL thread does once the surface exists
        // The camera opens off the main thread. waitFor idles between checks so that its results
        // get posted back.
        waitFor(stage::hasSource);
        idle();
        return stage;
    }

    @Test
    public void switchStartsTheStageOnlyAfterConsentAndEachSideKeepsItsOwnPose() throws Exception {
        SwitchCompat sw = page.findViewById(R.id.mirror_switch);
        sw.performClick();
        inDialog("不同意/关闭功能").performClick();              // refusing turns the switch back off
        assertFalse(sw.isChecked());
        assertFalse(MirrorConsent.isAgreed(app));

        MirrorStage stage = switchOn();
        assertTrue(MirrorConsent.isAgreed(app));
        assertTrue(app.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE).getBoolean("mirror_page_on", false));
        assertTrue(stage.hasSource());
        assertFalse(stage.demoMode());                        // the car's camera, not the demo picture

        tab("左侧画面");
        // The bar runs from 0 to 1000 over -80 to 80 degrees, so 750 gives 40, which is checked
        // after the tab switch.
        slide(page, R.id.mirror_yaw_bar, 750);                // -80 + 160 × 0.75
        slide(page, R.id.mirror_quality_bar, 30);             // 20 + 30
        ((SwitchCompat) page.findViewById(R.id.mirror_flip_switch)).performClick();
        // The tile change waits for confirmation, so until the dialog is confirmed the stage still
        // shows the left side's default tile.
        byText(page.findViewById(R.id.mirror_src_row), "TILE_REAR").performClick();
        assertEquals(MirrorStage.defaultTileFor(MirrorStage.SIDE_LEFT), stage.sourceTile());  // asks first
        inDialog("确认切换").performClick();

        // The right side shows its defaults, which proves the left settings stayed on the left.
        // Back on the left, yaw 40, quality 50, flip off and tile 0 all return.
        tab("右侧画面");
        assertEquals(0f, stage.yaw(), 0.01f);
        assertEquals(MirrorStage.defaultTileFor(MirrorStage.SIDE_RIGHT), stage.sourceTile());
        tab("左侧画面");
        assertEquals(40f, stage.yaw(), 0.01f);
        assertEquals(50, stage.renderQuality());
        assertFalse(stage.flip());
        assertEquals(0, stage.sourceTile());
        // flipOf reads the stored left value, so the toggle was saved and not only applied to the
        // stage.
        assertFalse(MirrorStage.flipOf(app, MirrorStage.SIDE_LEFT));

        // Reset runs on the left side, where flip had been turned off. Afterwards flip is on
        // again, with yaw 0 and pitch 41.
        page.findViewById(R.id.mirror_reset).performClick();
        assertEquals(0f, stage.yaw(), 0.01f);
        assertEquals(41f, stage.pitch(), 0.01f);
        assertTrue(stage.flip());

        // A drag on the picture turns it; the page hears of it and shows the new yaw.
        long t = android.os.SystemClock.uptimeMillis();
        // A 100 px drag to the right over 40 ms. Stepping the looper 200 ms afterwards lets posted
        // updates reach the page before the yaw is read.
        stage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 50f, 0));
        stage.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200f, 50f, 0));
        stage.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200f, 50f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(stage.yaw() > 0f);
        // The label is expected in Locale.CHINA with no decimals, so a yaw of 12.6 shows as 13°.
        assertEquals(String.format(java.util.Locale.CHINA, "%.0f°", stage.yaw()),
                ((TextView) page.findViewById(R.id.mirror_yaw_value)).getText().toString());
    }

    @Test
    public void theFirstStageTurnsAnEarlierVerticalFlipOffOnBothSides() {
        // Both sides' stored vertical flips are set to true before the stage first starts.
        // Afterwards the right side's switch and the stored left value both read false.
        app.getSharedPreferences("electronic_mirror", Context.MODE_PRIVATE).edit()
                .putBoolean("electronic_mirror_left_vertical_flip", true)
                .putBoolean("electronic_mirror_right_vertical_flip", true).commit();
        switchOn();
        tab("右侧画面");
        assertFalse(((SwitchCompat) page.findViewById(R.id.mirror_vflip_switch)).isChecked());
        assertFalse(MirrorStage.verticalFlipOf(app, MirrorStage.SIDE_LEFT));
    }

    @Test
    public void showOpensTheFloatingWindowOrTheClusterWindowAndKeepOnIsPerSide() throws Exception {
        // A second display gives the cluster target a screen to open on, and its id builds a
        // context for that display below.
        int cluster = ShadowDisplayManager.addDisplay("w640dp-h240dp", "XDJAScreenProjection_1");
        switchOn();
        tab("左侧画面");
        TextView show = page.findViewById(R.id.mirror_show);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        int before = views(wm).size();                        // the page's own window
        show.performClick();
        // The one extra view on the default display is the floating window, and a second click
        // removes it.
        assertEquals(before + 1, views(wm).size());
        assertEquals("显示效果（开）", show.getText().toString());
        show.performClick();
        assertEquals(before, views(wm).size());

        // With the cluster target chosen, show opens its window through the cluster display's
        // window manager, and the default display stays at its count from before.
        page.findViewById(R.id.mirror_target_cluster).performClick();
        show.performClick();
        Context clusterCtx = app.createDisplayContext(
                ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(cluster));
        assertEquals(1, views((WindowManager) clusterCtx.getSystemService(Context.WINDOW_SERVICE)).size());
        assertEquals(before, views(wm).size());

        // Keep-on is set on the left tab, and the right side stays off, so it is stored per side.
        page.findViewById(R.id.mirror_keep_on).performClick();
        assertTrue(MirrorKeepOn.isOn(app, MirrorStage.SIDE_LEFT));
        assertFalse(MirrorKeepOn.isOn(app, MirrorStage.SIDE_RIGHT));
    }
}
