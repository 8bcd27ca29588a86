/*
 * Boots the app once so the boot log holds an entry, then opens DiagnosticActivity. Its content is
 * a scroll view holding a row of buttons, a result text and the log text. The four buttons are
 * clicked in order, and each result is compared with a fixed message or with the matching
 * AvasPlayer calls. The car model is registered first, so the play and stop-all writes reach it.
 */
package com.raldedex.gcszs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.raldedex.gcszs.ui.MirrorPageTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedex.gcszs.audio.AvasPlayer;
import com.raldedex.gcszs.service.BootDiag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.car.CarState;

/** The diagnostics screen shows the boot log, and each of its buttons shows its call's result. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticScreenTest {

    @Test
    public void showsBootLogAndEachButtonShowsItsResult() {
        Application app = RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();                    // the car's binder and its "auto" service
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        DiagnosticActivity a = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        // The buttons are filled in by a posted task, so the looper must run before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();   // runs the posted DiagnosticButtonsRunnable
        // The child indices follow the activity's own view order; reordering its layout breaks
        // these casts.
        ScrollView scroll = (ScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout root = (LinearLayout) scroll.getChildAt(0);
        LinearLayout row = (LinearLayout) root.getChildAt(0);
        TextView result = (TextView) root.getChildAt(1);
        TextView log = (TextView) root.getChildAt(2);
        assertTrue(log.getText().toString(), log.getText().toString()
                .contains("收到开机广播 action=" + Intent.ACTION_BOOT_COMPLETED));

        AvasPlayer avas = new AvasPlayer(app);
        // An entry logged after the screen opened appears only after the reload button is clicked,
        // and then it ends the text.
        BootDiag.log(app, "诊断页测试");
        ((Button) row.getChildAt(0)).performClick();
        assertTrue(log.getText().toString().endsWith("诊断页测试\n"));
        assertEquals("已重新读取日志", result.getText().toString());
        ((Button) row.getChildAt(1)).performClick();
        // Compared with the same two calls made on a separate AvasPlayer, so the shown text must
        // not depend on which instance produced it.
        assertEquals(avas.availabilityInfo() + "\n" + avas.enumServiceMethods(), result.getText().toString());
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("auto 服务可用\n"));
        ((Button) row.getChildAt(2)).performClick();
        // The play call reports playing at once, while the car bit arrives later, hence the wait
        // below.
        assertEquals("play(0): 播放中", result.getText().toString());
        waitFor(() -> Integer.valueOf(1).equals(CarState.get(1002, 1855389712)));   // the play bit
        ((Button) row.getChildAt(3)).performClick();
        assertEquals("stopAll: 已发送全关，播放中=false", result.getText().toString());
        assertEquals(0, CarState.get(1002, 1855389712));   // the all-off reached the car
    }
}
