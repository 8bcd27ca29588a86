/*
 * Checks that mirror windows follow car events through the rules chosen in the rules dialog. setUp
 * resets CarState and the MirrorLinkService singleton, records consent and turns the page switch
 * on before opening OtherMirrorFragment. It then counts the window manager's views so that
 * windows() reports only windows added later. Each test clicks through the dialog first, then sets
 * car values in CarState and advances the main looper by at least 600 ms so the service can react
 * before the window count is read. tearDown destroys the host and stops the service, so neither
 * carries into the next test.
 */
package com.raldedex.gcszs.ui;

import static com.raldedex.gcszs.ui.MirrorPageTest.all;
import static com.raldedex.gcszs.ui.MirrorPageTest.byText;
import static com.raldedex.gcszs.ui.MirrorPageTest.inDialog;
import static com.raldedex.gcszs.ui.MirrorPageTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.mirror.MirrorConsent;
import com.raldedex.gcszs.mirror.MirrorLinkRules;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.car.CarState;

/** Mirror linkage: the rules dialog from the page, and MirrorLinkService showing windows on car events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class MirrorLinkageTest {

    /**
     * Device and feature ids under which CarState holds the turn signal and the speed. The tests
     * write 2 to the turn feature as a left signal and 1 as off.
     */
    private static final int DEV_LIGHT = 1004, FID_TURN = 950009900;
    private static final int DEV_SPEED = 1013, FID_SPEED = -1807745016;
    /**
     * Side index given to MirrorLinkRules; the right side is queried as 1 after its tile switch is
     * turned off.
     */
    private static final int LEFT = 0;

    private Application app;
    private ActivityController<AppCompatActivity> host;
    private View page;
    private WindowManager wm;
    private int baseline;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing the static instance gives each test a fresh MirrorLinkService rather than one
        // left by an earlier test in the same process.
        ReflectionHelpers.setStaticField(MirrorLinkService.class, "sInstance", null);
        // Consent and the page switch are in place before the fragment opens, so neither one keeps
        // the page from starting the service.
        MirrorConsent.agree(app);
        pageSwitch(true);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        OtherMirrorFragment f = new OtherMirrorFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        page = f.requireView();
        wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The baseline holds views that were already there, such as the host activity's own
        // window.
        baseline = views(wm).size();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
        MirrorLinkService.get(app).stop();
    }

    private void pageSwitch(boolean on) {
        // commit writes synchronously, so the next poll already sees the new value.
        app.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE).edit().putBoolean("mirror_page_on", on).commit();
    }

    private static void poll(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private int windows() { return views(wm).size() - baseline; }

    /** Left side: left turn signal between 10 and 60 km/h, brake from 40 %; right side off. */
    private void setRulesInTheDialog() {
        // The master switch is the first SwitchCompat in the rules dialog. Toggling it twice shows
        // the value is saved at once and leaves it on.
        page.findViewById(R.id.mirror_link_settings).performClick();
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SwitchCompat master = all(list, SwitchCompat.class, new ArrayList<>()).get(0);
        master.performClick();                               // off, saved at once ...
        assertFalse(MirrorLinkRules.masterEnabled(app));
        master.performClick();                               // ... and on again
        // Tiles in SIDES order (front, rear, left, right), each with its own switch.
        all(list, Switch.class, new ArrayList<>()).get(3).performClick();
        assertFalse(MirrorLinkRules.sideEnabled(app, 1));

        ((View) byText(list, "左侧画面").getParent().getParent()).performClick();
        View side = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        byText(side, "左转向").performClick();
        byText(side, "刹车").performClick();
        List<SeekBar> bars = all(side, SeekBar.class, new ArrayList<>());   // brake, min speed, max speed
        // The three bars are found in drawing order. Their progress is stored as percent and km/h,
        // as the asserts in the first test confirm.
        bars.get(0).setProgress(40);
        bars.get(1).setProgress(10);
        bars.get(2).setProgress(60);
        // inDialog searches the latest dialog, which is the side dialog, so this confirms the
        // side. Finishing the list dialog follows.
        inDialog("确定").performClick();
        byText(list, "完成").performClick();
    }

    @Test
    public void aRuleSetInTheDialogShowsTheSideOnItsCarEventWithinTheSpeedBandAndHidesAfterTheHold() {
        setRulesInTheDialog();
        assertTrue(MirrorLinkRules.isOn(app, "turn_left", LEFT));
        assertTrue(MirrorLinkRules.isOn(app, "brake", LEFT));
        assertEquals(40, MirrorLinkRules.brakePct(app, LEFT));
        assertEquals(10, MirrorLinkRules.speedMinKmh(app, LEFT));
        assertEquals(60, MirrorLinkRules.speedMaxKmh(app, LEFT));
        assertTrue(MirrorLinkService.get(app).isRunning());   // the page started it

        // Speed is set before the signal so the first poll sees both. 80 km/h is above the 60 km/h
        // maximum, so no window opens.
        CarState.set(DEV_SPEED, FID_SPEED, 80.0);
        CarState.set(DEV_LIGHT, FID_TURN, 2);                 // left signal, but too fast
        poll(600);
        assertEquals(0, windows());

        // 30 km/h lies inside the 10 to 60 band, so the same left signal now opens one window.
        CarState.set(DEV_SPEED, FID_SPEED, 30.0);
        poll(600);
        assertEquals(1, windows());

        // At 2 s the window is still held, and by 4 s the hold has run out and it is gone.
        CarState.set(DEV_LIGHT, FID_TURN, 1);                 // signal off: held for 3 s
        poll(2000);
        assertEquals(1, windows());
        poll(2000);
        assertEquals(0, windows());

        // Another feature on the speed device carries the brake level. 50 meets the 40 threshold,
        // and the window still shows at 100 km/h, outside the band.
        CarState.set(DEV_SPEED, 874512400, 50);               // brake at 50 % ≥ 40 %: any speed
        CarState.set(DEV_SPEED, FID_SPEED, 100.0);
        poll(600);
        assertEquals(1, windows());
    }

    @Test
    public void nothingShowsWithThePageSwitchOffWithoutConsentOrWithTheRemoteGateClosed() throws Exception {
        setRulesInTheDialog();
        CarState.set(DEV_SPEED, FID_SPEED, 30.0);
        CarState.set(DEV_LIGHT, FID_TURN, 2);

        // The gates are removed one at a time while the car values stay in range, so each zero
        // count is due to that gate alone.
        pageSwitch(false);
        poll(600);
        assertEquals(0, windows());

        pageSwitch(true);
        // Removing the stored disclaimer version withdraws consent, so nothing shows even with the
        // switch on.
        app.getSharedPreferences("electronic_mirror", Context.MODE_PRIVATE).edit()
                .remove("mirror_disclaimer_version").commit();
        poll(600);
        assertEquals(0, windows());

        MirrorConsent.agree(app);
        poll(600);
        assertEquals(1, windows());                           // all three in place: it shows

        // Writing this file in the app's files directory closes the remote gate. The service then
        // hides the window and also stops running.
        try (FileOutputStream out = new FileOutputStream(new java.io.File(app.getFilesDir(), "remote_mirror_gate.json"))) {
            out.write("{\"enabled\":false}".getBytes("UTF-8"));
        }
        poll(600);
        assertEquals(0, windows());
        assertFalse(MirrorLinkService.get(app).isRunning());
    }
}
