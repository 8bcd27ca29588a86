/*
 * Drives MainActivity's status-widget settings page under Robolectric and checks the overlay strip
 * it produces. setUp seeds CarState with four car values, moves DriveTimer on by 75 one-second
 * looper steps, then opens the page with two clicks and waits for the field grid to fill. The page
 * only queues service starts and stops. deliver replays those into KeepAliveService and a lazily
 * built StatusWidgetHostService until both queues stay empty, so a test must call it after each
 * change before reading windows. The strip is then read from a WindowManager by window type, as a
 * backdrop view plus a ViewGroup of label/value TextView pairs.
 */
package com.raldedex.gcszs.ui;

import static com.raldedex.gcszs.ui.MirrorPageTest.all;
import static com.raldedex.gcszs.ui.MirrorPageTest.byText;
import static com.raldedex.gcszs.ui.MirrorPageTest.idle;
import static com.raldedex.gcszs.ui.MirrorPageTest.views;
import static com.raldedex.gcszs.ui.MirrorPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.audio.DriveTimer;
import com.raldedex.gcszs.audio.StatusWidgetFields;
import com.raldedex.gcszs.floatball.StatusBarWidgetManager;
import com.raldedex.gcszs.service.KeepAliveAccessibilityService;
import com.raldedex.gcszs.service.KeepAliveService;
import com.raldedex.gcszs.service.StatusWidgetHostService;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.car.CarState;

/** The status-widget page, the strip it drives through KeepAliveService and the host services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class StatusWidgetPageTest {

    /**
     * Field names the tests look for: matched against a tile's key or its
     * StatusWidgetFields.nameOf name, and against the strip's cell labels.
     */
    private static final String OUT_TEMP = "\u8f66\u5916\u6e29\u5ea6";
    private static final String SOC = "\u7535\u91cf";
    private static final String TURN = "\u8f6c\u5411\u706f";
    private static final String TRIP = "\u672c\u6b21\u884c\u9a76\u91cc\u7a0b";

    private Application app;
    private ActivityController<MainActivity> main;
    private ServiceController<KeepAliveService> keepAlive;
    /**
     * Built only inside deliver, when a start for StatusWidgetHostService arrives, and set back to
     * null when that service is stopped, so null here means no host service is running.
     */
    private ServiceController<StatusWidgetHostService> host;
    /**
     * Captured before any service is created so tearDown can put it back.
     */
    private Thread.UncaughtExceptionHandler crashHandler;
    private View page;
    private RecyclerView grid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without overlay permission the strip could not be added as an application overlay.
        ShadowSettings.setCanDrawOverlays(true);
        // Clears both singletons so no manager or accessibility instance from an earlier test
        // carries over.
        ReflectionHelpers.setStaticField(StatusBarWidgetManager.class, "instance", null);
        ReflectionHelpers.setStaticField(KeepAliveAccessibilityService.class, "instance", null);
        CarState.clear();
        BydAutoBridge.setChannelMode(app, BydAutoBridge.CHANNEL_DIRECT);
        CarState.set(1000, 1077936184, 21);          // outside temperature, °C
        CarState.set(1014, 1246777400, 76.0);        // state of charge, %
        CarState.set(1004, 950009900, 2);            // turn signal: left
        // 1234 tenths of a km is the "123.4km" the first test expects in the trip cell.
        CarState.set(1014, 1, 1234);                 // trip mileage, 0.1 km (the stand-in's STATISTIC_TRIP_MILEAGE)
        // Reset then a read starts the timer at zero. Each of the 75 steps below is followed by a
        // read, which brings it to 75 s, or 01:15. That falls inside the "01:1\d" pattern the
        // tests accept, which leaves room for later ticks.
        DriveTimer.reset(app);
        DriveTimer.elapsedSeconds(app);
        for (int i = 0; i < 75; i++) {               // the keep-alive tick, once a second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            DriveTimer.elapsedSeconds(app);
        }
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // setup runs create, start and resume, so the decor view exists and is laid out for the
        // clicks below.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Created but never started here; its onStartCommand is only reached through deliver.
        keepAlive = Robolectric.buildService(KeepAliveService.class).create();
        View decor = main.get().getWindow().getDecorView();
        byText(decor, "其他功能").performClick();
        idle();
        byText(decor, "状态栏小组件  ›").performClick();
        idle();
        // The page is located through its switch, then taken up to the root of the window that
        // holds it.
        page = decor.findViewById(R.id.other_status_page_switch).getRootView();
        grid = page.findViewById(R.id.other_status_field_list);
        // Tiles can only be found once the adapter has entries and the grid has bound child views.
        waitFor(() -> adapter().getItemCount() > 0 && grid.getChildCount() > 0);
    }

    @After
    public void tearDown() {
        // Only present if deliver built it.
        if (host != null) host.destroy();
        keepAlive.destroy();
        StatusBarWidgetManager.getInstance(app).hide();
        main.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);   // KeepAliveService.onCreate replaced it
    }

    // ---- helpers: what the user touches, what the system does with the page's service calls ----

    private StatusWidgetFieldAdapter adapter() { return (StatusWidgetFieldAdapter) grid.getAdapter(); }

    /**
     * Builtin fields are found by raw key, the others by display name. Returns null when nothing
     * matches, and callers pass that on.
     */
    private StatusWidgetFieldAdapter.Entry entry(String name) {
        for (StatusWidgetFieldAdapter.Entry e : adapter().items()) {
            if (e.key.equals(name) || StatusWidgetFields.nameOf(e.key).equals(name)) return e;
        }
        return null;
    }

    /**
     * Idles first so pending layout is applied. Entries are compared by identity. Returns null
     * when the entry has no laid-out child, for example when it is scrolled off.
     */
    private View tile(StatusWidgetFieldAdapter.Entry e) {
        idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (adapter().items().get(grid.getChildAdapterPosition(c)) == e) return c;
        }
        return null;
    }

    private void toggle(String name) {
        View t = tile(entry(name));
        ((ViewGroup) ((ViewGroup) t).getChildAt(0)).getChildAt(1).performClick();   // the tile's switch
        idle();
    }

    /** Drags one tile onto another as ItemTouchHelper does: onMove on the way, clearView on release. */
    private void drag(String from, String to) {
        // Reached through private field names: the adapter's "itemTouchHelper" and
        // ItemTouchHelper's "mCallback". Renaming either one breaks the drag.
        ItemTouchHelper helper = ReflectionHelpers.getField(adapter(), "itemTouchHelper");
        ItemTouchHelper.Callback cb = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder a = grid.getChildViewHolder(tile(entry(from)));
        RecyclerView.ViewHolder b = grid.getChildViewHolder(tile(entry(to)));
        cb.onSelectedChanged(a, ItemTouchHelper.ACTION_STATE_DRAG);
        // onMove must return true, meaning the adapter accepted the move. After clearView the new
        // order is expected in StatusWidgetFields.loadKeys.
        assertTrue(cb.onMove(grid, a, b));
        cb.clearView(grid, a);
        idle();
    }

    /**
     * Plays the system's role for the services the page starts and stops, handling intents in
     * queue order on the main looper.
     */
    private void deliver() {
        ComponentName ka = new ComponentName(app, KeepAliveService.class);
        ComponentName hs = new ComponentName(app, StatusWidgetHostService.class);
        // Each delivered start gets its own start id, counting up from 2.
        int id = 2;
        // Repeats because handling one start can queue further starts or stops. It ends only after
        // a pass finds both queues empty.
        for (boolean more = true; more; ) {
            more = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                // KeepAliveService intents without an action, and intents for other components,
                // are taken off the queue but not delivered.
                if (ka.equals(i.getComponent()) && i.getAction() != null) {
                    keepAlive.get().onStartCommand(i, 0, id++);
                } else if (hs.equals(i.getComponent())) {
                    // The host is created on its first start, and again after a stop has destroyed
                    // it.
                    if (host == null) host = Robolectric.buildService(StatusWidgetHostService.class).create();
                    host.get().onStartCommand(i, 0, id++);
                }
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                more = true;
                if (hs.equals(i.getComponent()) && host != null) { host.destroy(); host = null; }
            }
            idle();
        }
    }

    /**
     * Only the two overlay window types count, so other windows held by that WindowManager are
     * ignored.
     */
    private static List<View> overlays(WindowManager wm) {
        List<View> out = new ArrayList<>();
        for (View v : views(wm)) {
            int type = ((WindowManager.LayoutParams) v.getLayoutParams()).type;
            if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    || type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) out.add(v);
        }
        return out;
    }

    private WindowManager appWm() { return (WindowManager) app.getSystemService(Context.WINDOW_SERVICE); }

    /** The strip's cell row: label → value, in display order. */
    private static Map<String, String> cells(View content) {
        // Pairs consecutive TextViews as label then value, in tree order. A trailing unpaired text
        // is dropped, and a repeated label keeps its last value.
        List<TextView> texts = all(content, TextView.class, new ArrayList<>());
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < texts.size(); i += 2) {
            m.put(texts.get(i).getText().toString(), texts.get(i + 1).getText().toString());
        }
        return m;
    }

    /**
     * The cell row is the first ViewGroup among the overlays. backdrop takes the first overlay
     * that is not a ViewGroup.
     */
    private static View content(List<View> overlays) {
        for (View v : overlays) if (v instanceof ViewGroup) return v;
        return null;
    }

    // ---- the job ----

    @Test
    public void switchShowsTheStripWithTheChosenFieldsInTheirOrderAndTheCarsValues() {
        // The page's first build already gives the drive-time tile the drive time.
        assertTrue(entry(StatusWidgetFields.BUILTIN_DRIVE_TIME).value.matches("01:1\\d"));

        // Six fields are switched on. Together with one field that is already chosen, this makes
        // the 7 keys checked below.
        toggle(StatusWidgetFields.BUILTIN_CLOCK);
        toggle(StatusWidgetFields.BUILTIN_DRIVE_TIME);
        toggle(OUT_TEMP);
        toggle(SOC);
        toggle(TURN);
        toggle(TRIP);
        drag(SOC, OUT_TEMP);                                 // the charge tile goes first
        List<String> keys = StatusWidgetFields.loadKeys(app);
        assertEquals(7, keys.size());
        assertEquals(SOC, StatusWidgetFields.nameOf(keys.get(0)));
        assertEquals(OUT_TEMP, StatusWidgetFields.nameOf(keys.get(1)));

        // The click only queues service calls. deliver carries them out.
        page.findViewById(R.id.other_status_page_switch).performClick();
        deliver();
        assertTrue(KeepAliveService.isStatusWidgetEnabled(app));
        View strip = content(overlays(appWm()));
        assertNotNull(strip);
        // Exactly two overlay windows: the backdrop and the cell row.
        assertEquals(2, overlays(appWm()).size());            // backdrop and cells, as application overlays
        // Values may be filled after the strip appears, so this polls until the temperature cell
        // reads 21 with a degree sign.
        waitFor(() -> "21\u2103".equals(cells(strip).get(OUT_TEMP)));
        Map<String, String> c = cells(strip);
        // The two dragged fields lead, followed by the remaining chosen fields in this order.
        assertEquals(new ArrayList<>(List.of(SOC, OUT_TEMP, "日期", "时间", TURN, TRIP, "本次行驶时间")),
                new ArrayList<>(c.keySet()));
        assertEquals("76%", c.get(SOC));
        assertEquals("左转", c.get(TURN));
        assertEquals("123.4km", c.get(TRIP));
        assertEquals(StatusWidgetFields.dateText(), c.get("日期"));
        assertEquals(StatusWidgetFields.clockText(), c.get("时间"));
        assertTrue(c.get("本次行驶时间"), c.get("本次行驶时间").matches("01:1\\d"));   // the tick runs on

        // A second click turns the widget off, and after delivery no overlay window is left.
        page.findViewById(R.id.other_status_page_switch).performClick();
        deliver();
        assertFalse(KeepAliveService.isStatusWidgetEnabled(app));
        assertTrue(overlays(appWm()).isEmpty());
    }

    /**
     * Threads are matched by name only, so threads left by earlier tests are included too.
     */
    private static List<Thread> refreshThreads() {
        List<Thread> found = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("gcs-status-widget")) found.add(t);
        return found;
    }

    @Test
    public void aThemeRebuildEndsTheEarlierRefreshThread() {
        // Snapshot taken before the switch, so removeAll leaves only threads started by this test.
        List<Thread> before = refreshThreads();
        page.findViewById(R.id.other_status_page_switch).performClick();
        deliver();
        List<Thread> mine = refreshThreads();
        mine.removeAll(before);
        // Turning the strip on starts exactly one refresh thread.
        assertEquals(1, mine.size());
        StatusBarWidgetManager.getInstance(app).rebuild();   // what a theme change posts
        // The rebuild must end the old thread. waitFor polls until it has stopped.
        waitFor(() -> !mine.get(0).isAlive());
    }

    @Test
    public void whileTheAccessibilityServiceRunsItHostsTheStripAndHandsItBackWhenItStops() {
        ServiceController<KeepAliveAccessibilityService> acc =
                Robolectric.buildService(KeepAliveAccessibilityService.class).create();
        // Called by reflection to stand in for the system binding the service.
        ReflectionHelpers.callInstanceMethod(acc.get(), "onServiceConnected");   // the system binds it
        WindowManager accWm = (WindowManager) acc.get().getSystemService(Context.WINDOW_SERVICE);

        page.findViewById(R.id.other_status_page_switch).performClick();
        deliver();
        // With the accessibility service connected, the strip is shown as an accessibility overlay
        // in that service's WindowManager.
        assertTrue(StatusBarWidgetManager.getInstance(app).isShowingAsAccessibility());
        View strip = content(overlays(accWm));
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) strip.getLayoutParams()).type);

        acc.destroy();                                        // accessibility turned off
        // Destroying the service queues a start for the host service, which deliver builds.
        deliver();
        assertNull(KeepAliveAccessibilityService.get());
        assertTrue(StatusBarWidgetManager.getInstance(app).isShowing());
        assertFalse(StatusBarWidgetManager.getInstance(app).isShowingAsAccessibility());
        assertNotNull(host);                                  // the host service holds it now
    }

    @Test
    public void labelIconBoldThemeAlphaOffsetAndColoursApplyToTheStrip() {
        page.findViewById(R.id.other_status_page_switch).performClick();
        deliver();
        View strip = content(overlays(appWm()));
        // The date label shows because labels are on by default.
        assertNotNull(byText(strip, "日期"));                 // only the date until fields are chosen
        assertTrue(hasIcon(strip));
        assertEquals(android.graphics.Typeface.BOLD, value(strip).getTypeface().getStyle());

        // Labels, icon and bold are each flipped off, so the date label, every ImageView and the
        // bold value text should all disappear.
        page.findViewById(R.id.other_status_label_switch).performClick();
        page.findViewById(R.id.other_status_icon_switch).performClick();
        page.findViewById(R.id.other_status_bold_switch).performClick();
        deliver();
        strip = content(overlays(appWm()));
        assertNull(byText(strip, "日期"));
        assertFalse(hasIcon(strip));
        assertEquals(android.graphics.Typeface.NORMAL, value(strip).getTypeface().getStyle());

        slide(R.id.other_status_bg_seek, 30);
        android.graphics.drawable.GradientDrawable bg = (android.graphics.drawable.GradientDrawable)
                backdrop().getBackground();
        // 30 % of 255 is 76.5, which rounds to 77 in the top byte.
        assertEquals(77, bg.getColor().getDefaultColor() >>> 24);   // 30 % of 255
        assertEquals(30, StatusWidgetFields.bgAlpha(app));
        android.widget.SeekBar offset = page.findViewById(R.id.other_status_offset_seek);
        // The bar's midpoint stands for an offset of 0. Setting max/2 + 100 stores 100 dp, which
        // becomes round(100 × density) pixels of window x.
        slide(R.id.other_status_offset_seek, offset.getMax() / 2 + 100);
        assertEquals(100, StatusWidgetFields.offsetDp(app));
        assertEquals(Math.round(100 * app.getResources().getDisplayMetrics().density),
                ((WindowManager.LayoutParams) strip.getLayoutParams()).x);

        pickColour(R.id.other_status_text_color_row, 13);    // a red swatch
        pickColour(R.id.other_status_bg_color_row, 0);       // white
        strip = content(overlays(appWm()));
        assertEquals(0xFFF44336, value(strip).getCurrentTextColor());
        // Alpha is masked off because it stays at the 30 % set above. Only the white RGB is
        // compared.
        assertEquals(0xFFFFFF, ((android.graphics.drawable.GradientDrawable) backdrop().getBackground())
                .getColor().getDefaultColor() & 0xFFFFFF);

        page.findViewById(R.id.other_status_theme_switch).performClick();   // follow theme: own UI in front
        deliver();
        // With the theme switch on, the value text becomes opaque white and overrides the red
        // chosen above.
        assertEquals(0xFFFFFFFF, value(content(overlays(appWm()))).getCurrentTextColor());
    }

    private static boolean hasIcon(View v) {
        return !all(v, android.widget.ImageView.class, new ArrayList<>()).isEmpty();
    }

    /**
     * The last TextView is the value of the last cell, with or without labels.
     */
    private static TextView value(View strip) {
        List<TextView> texts = all(strip, TextView.class, new ArrayList<>());
        return texts.get(texts.size() - 1);
    }

    private View backdrop() {
        for (View v : overlays(appWm())) if (!(v instanceof ViewGroup)) return v;
        return null;
    }

    /**
     * Delegates the seek to MirrorPageTest.slide, then applies the service calls that result.
     */
    private void slide(int id, int progress) {
        MirrorPageTest.slide(page, id, progress);
        deliver();
    }

    /**
     * Opens the row's dialog and clicks the swatch by child index in the first GridLayout, then
     * confirms with the positive button.
     */
    private void pickColour(int row, int swatch) {
        page.findViewById(row).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.GridLayout palette = all(d.getWindow().getDecorView(), android.widget.GridLayout.class, new ArrayList<>()).get(0);
        palette.getChildAt(swatch).performClick();
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        deliver();
    }
}
