/*
 * Draws a dashboard strip at the top of the screen as two overlay windows: a full-width backdrop
 * whose colour and alpha come from settings, and a wrap-content row of cells. The row goes through
 * the accessibility service's WindowManager when that service is running, otherwise it is added as
 * an application overlay. show() builds one cell per configured key, adds both windows, then
 * starts a background thread that reads metrics every second, batch-prefetched per group, and
 * posts the text to the main thread, which fills the cells and refits the row width. slots,
 * activeFields and the value list stay index-aligned; hide() removes both windows, stops the loop
 * and clears every view reference.
 */
package com.raldedex.gcszs.floatball;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.audio.DriveTimer;
import com.raldedex.gcszs.audio.MetricReader;
import com.raldedex.gcszs.audio.MetricsLoader;
import com.raldedex.gcszs.audio.ShizukuAutoReader;
import com.raldedex.gcszs.audio.StatusWidgetFields;
import com.raldedex.gcszs.service.ForceUpdateGate;
import com.raldedex.gcszs.service.KeepAliveAccessibilityService;
import com.raldedex.gcszs.service.KeepAliveService;

/**
 * 状态栏仪表盘
 *
 * 两个窗口：背景板（2038，底色+透明度，抬手后短暂透传）与内容（优先无障碍 2032，回落 2038）。
 * 刷新线程每秒读取指标并写回各格子。
 */
public class StatusBarWidgetManager {

    /**
     * Settings.Global key read by isSystemDark: 1 forces dark, 2 forces light, and any other
     * value, including the -1 default when the key is missing, falls back to the configuration's
     * uiMode.
     */
    private static final String BYD_NIGHT_MODE = "key_byd_night_mode";
    private static final int BYD_NIGHT_VALUE_DAY = 2;
    private static final int BYD_NIGHT_VALUE_NIGHT = 1;
    /**
     * Divider colour for dark backdrops; buildWidget switches to a translucent black when
     * isLightColor judges the backdrop light.
     */
    private static final int DIVIDER_COLOR = 0x59FFFFFF;
    /**
     * Upper bound, in rendered px, for the longer side of an icon's ink box; iconMetrics uses it
     * to cap the area-based size so thin icons do not grow too long.
     */
    private static final float ICON_INK_MAX_SIDE_PX = 33f;

    /**
     * Fixed heights of the value row and label row inside each cell, in dp; makeItem multiplies
     * them by density.
     */
    private static final float VALUE_ROW_DP = 24f;
    private static final float NAME_ROW_DP  = 12f;
    private static final float ITEM_GAP_DP  = 7f;   // 格间横向间隙

    /**
     * Created lazily under the class lock in getInstance and shared for the whole process.
     */
    private static StatusBarWidgetManager instance;
    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fixed by the Context type of the first getInstance call; show() makes its own choice from
     * whether the accessibility service is live at that moment.
     */
    private final int windowType;   // TYPE_ACCESSIBILITY_OVERLAY(2032) or TYPE_APPLICATION_OVERLAY(2038)
    /**
     * Written only after a content addView succeeds; isShowingAsAccessibility compares it with the
     * accessibility overlay type.
     */
    private volatile int currentType = 0;  // 内容窗口实际添加成功的 type

    // 两个独立窗口：
    //  - 背景板：2038，底色+透明度
    //  - 内容：  优先 2032，不可用回落 2038
    // 各自独立 updateViewLayout，一个失败不影响另一个
    private View bgView;
    /**
     * Kept so armPassThrough and restoreWinAlpha can change alpha and touch flags in place and
     * push them with updateViewLayout; stays null when adding the backdrop failed.
     */
    private WindowManager.LayoutParams bgLp;
    private WindowManager wmBg;
    /**
     * The backdrop's drawable; updateBgAlpha recolours it directly instead of rebuilding the
     * window.
     */
    private GradientDrawable bgDrawable;

    private View contentView;
    private WindowManager.LayoutParams contentLp;
    /**
     * May belong to the accessibility service rather than the app context, so removal and layout
     * updates of the content window must go through this same instance.
     */
    private WindowManager wm;

    /**
     * showing guards show() and armPassThrough; running is polled by the refresh thread and by
     * every posted UI update, so clearing it makes queued posts no-ops.
     */
    private volatile boolean showing = false;
    private volatile boolean running = false;
    /** The refresh thread show() started last; an older one ends at its next check. */
    private volatile Thread loopThread;

    private TextView tvTime;        // 日期格的值控件
    /**
     * Null when the matching key is not configured; the loop checks for null before writing.
     */
    private ParamItem timeCell;     // 日期格
    private ParamItem clockCell;    // 时间格
    private ParamItem driveCell;    // 本次行驶时间格

    // 指标格的描述与控件引用，loop() 据此写值
    private static final class ItemSlot {
        ParamItem item;   // 整个格子
        TextView val;     // 值文本控件（与 item.val 同一个）
        /**
         * Copied from columns 3 and 4 of the metric row, with null replaced by an empty string.
         */
        String name;      // 字段名（指标行 [3]）
        String unit;      // 单位（指标行 [4]）
    }
    /**
     * Index i here pairs with index i of activeFields and of the value list built in loop();
     * buildWidget appends to both in the same step.
     */
    private final java.util.List<ItemSlot> slots = new java.util.ArrayList<>();

    /** 当前窗口使用的文字/图标/分割线颜色（buildWidget 时解析） */
    private int curTextColor = 0xFFFFFFFF, curIconColor = 0xFFFFFFFF, curDividerColor = DIVIDER_COLOR;

    /** 本次显示的指标行（与 slots 一一对应） */
    private volatile java.util.List<String[]> activeFields = new java.util.ArrayList<>();

    /**
     * Only the application context is kept, so the singleton holds no Activity or service.
     */
    private StatusBarWidgetManager(Context c) {
        this.context = c.getApplicationContext();
        this.windowType = (c instanceof android.accessibilityservice.AccessibilityService)
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /**
     * Only the first caller's Context is used; later calls return the same instance whatever they
     * pass.
     */
    public static synchronized StatusBarWidgetManager getInstance(Context c) {
        if (instance == null) instance = new StatusBarWidgetManager(c);
        return instance;
    }

    /** 移除后重新创建窗口 */
    public synchronized void rebuild() {
        // hide() must come first, because show() returns at once while showing is true.
        hide();
        show();
    }

    /** 创建背景板与内容两个窗口并启动刷新线程；任何异常则整体 hide。 */
    public synchronized void show() {
        // Repeat calls while shown are ignored; rebuild() is the way to recreate the windows.
        if (showing) return;
        // 版本不可用：不显示（页面、宿主服务、辅助功能服务都经由这里）
        if (ForceUpdateGate.isBlocked(context)) return;
        try {
            // 无障碍服务在时用其 WindowManager 添加 2032 窗口，否则用应用 Context 添加 2038 窗口
            KeepAliveAccessibilityService acc = KeepAliveAccessibilityService.get();
            boolean preferAccessibility = (acc != null);
            // The backdrop always uses the app-context WindowManager and the application overlay
            // type; only the content window may use the accessibility service's.
            wm = preferAccessibility ? (WindowManager) acc.getSystemService(Context.WINDOW_SERVICE)
                    : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int firstType = preferAccessibility ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                    : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            wmBg = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            contentView = buildWidget();
            // buildWidget returns null when no configured key yields a cell; nothing is added and
            // no thread is started.
            if (contentView == null) { showing = false; running = false; return; }

            // 背景板：2038，全宽、高 56dp；可触摸，抬手后短暂透传
            View bg = buildBackground();
            // Height 56dp at y=0, matching the content row height set in buildWidget; at density
            // 2.0 this is 112 px.
            WindowManager.LayoutParams blp = baseParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)(56f * context.getResources().getDisplayMetrics().density), 0);
            // baseParams makes every window untouchable; clearing that flag here lets the backdrop
            // receive taps.
            blp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            // Every event is consumed, but ACTION_UP starts pass-through, so a tap both swallows
            // that touch and opens a two-second window for touches to reach what lies underneath.
            bg.setOnTouchListener((v, e) -> {                             // 抬手 → 短暂透传
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP) armPassThrough();
                return true;                                              // 吃掉触摸，不落到下层
            });
            boolean bgOk = false;
            // A failed backdrop add is tolerated: the content window still goes up, and later
            // alpha and flag updates skip the backdrop because its fields stay null.
            try { wmBg.addView(bg, blp); bgView = bg; bgLp = blp; bgOk = true; }
            catch (Throwable t) { bgView = null; bgLp = null; }

            // 内容窗口：依次尝试首选 type 与 2038
            int[] chain = new int[]{ firstType,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY };
            WindowManager.LayoutParams clp = null;
            // Tries the preferred type first and the application overlay second, both through the
            // same wm; when the preferred type is already the application overlay, that type is
            // simply tried twice.
            for (int t : chain) {
                try {
                    WindowManager.LayoutParams p = baseParams(t, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                    // Horizontal offset from settings, dp to px; with CENTER_HORIZONTAL gravity a
                    // negative x moves the row left.
                    p.x = offsetPx(StatusWidgetFields.offsetDp(context));
                    wm.addView(contentView, p);
                    clp = p; break;
                } catch (Throwable ignore) { }
            }
            // Caught by the outer catch, whose hide() also removes the backdrop that may already
            // be added.
            if (clp == null) throw new IllegalStateException("no window type accepted");
            contentLp = clp; currentType = clp.type;
            Log.e("GCS_WIDGET", "仪表盘窗口已创建 type=" + clp.type + " bg="
                    + (bgOk ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : 0));
            // Both flags and loopThread are set before the thread starts, so its first loop check
            // passes.
            showing = true; running = true;
            Thread t = new Thread(this::loop, "gcs-status-widget");
            loopThread = t; t.start();
        } catch (Throwable t) {
            // Any failure, including one from buildWidget, tears down whatever was partly added.
            hide();
        }
    }

    /** LayoutParams 基线：不可聚焦、不可触摸、半透明格式、顶部居中 */
    private WindowManager.LayoutParams baseParams(int type, int w, int h, int y) {
        // Every window starts not focusable and not touchable, so it never takes key focus and
        // touches fall through until a caller clears FLAG_NOT_TOUCHABLE; FLAG_LAYOUT_IN_SCREEN
        // lets y=0 sit at the very top of the screen.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;  // 居中，x 偏移左负右正
        p.y = y; p.alpha = 1.0f;
        return p;
    }

    /**
     * After a tap on the backdrop both windows drop to half alpha for 2000 ms.
     */
    private static final float PASS_ALPHA = 0.5f;
    private static final long PASS_DURATION_MS = 2000L;
    /**
     * Runs on the main thread; fields are copied to locals first because hide() may null them.
     * Alpha returns to 1 and FLAG_NOT_TOUCHABLE is cleared so the backdrop catches taps again.
     */
    private final Runnable restoreWinAlpha = new Runnable() {
        @Override public void run() {
            View bg = bgView; WindowManager.LayoutParams blp = bgLp;  // 恢复背景板：去透传 flag + alpha 1
            if (bg != null && blp != null && wmBg != null) try {
                blp.alpha = 1f;
                blp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                wmBg.updateViewLayout(bg, blp);
            } catch (Throwable ignored) { }
            View v = contentView; WindowManager.LayoutParams lp = contentLp;  // 恢复内容
            if (v != null && lp != null && wm != null) try {
                lp.alpha = 1f;
                wm.updateViewLayout(v, lp);
            } catch (Throwable ignored) { }
        }
    };
    /** 两窗淡到 50%，背景板加 FLAG_NOT_TOUCHABLE 让触摸穿透；2 秒后恢复。 */
    private void armPassThrough() {
        // Called from the backdrop's touch listener on the main thread; does nothing once the
        // windows are hidden.
        if (!showing) return;
        View bg = bgView; WindowManager.LayoutParams blp = bgLp;  // 背景板：半透明+穿透
        if (bg != null && blp != null && wmBg != null) try {
            blp.alpha = PASS_ALPHA;
            blp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wmBg.updateViewLayout(bg, blp);
        } catch (Throwable ignored) { }
        View v = contentView; WindowManager.LayoutParams lp = contentLp;
        if (v != null && lp != null && wm != null) try {
            lp.alpha = PASS_ALPHA;
            wm.updateViewLayout(v, lp);
        } catch (Throwable ignored) { }
        // Removing any pending restore before posting restarts the timer, so repeated taps keep
        // pass-through on until two seconds after the last tap.
        ui.removeCallbacks(restoreWinAlpha);
        ui.postDelayed(restoreWinAlpha, PASS_DURATION_MS);
    }

    /** 系统状态栏高度（px）；取不到兜底 56dp */
    private int statusBarHeight() {
        // Looks up the framework dimen by name; an id of 0 or a non-positive size falls back to
        // 56dp, e.g. 147 px at density 2.625.
        try {
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                int px = context.getResources().getDimensionPixelSize(id);
                if (px > 0) return px;
            }
        } catch (Throwable ignored) { }
        return Math.round(56f * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Works when nothing is shown: each removal is null-checked and its errors are swallowed, and
     * every reference is cleared so the next show() starts fresh.
     */
    public synchronized void hide() {
        // Cleared first so the refresh thread and queued UI posts stop writing to views that are
        // about to be removed.
        running = false;
        if (contentView != null && wm != null) {
            try { wm.removeView(contentView); } catch (Throwable ignored) { }
        }
        if (bgView != null && wmBg != null) {
            try { wmBg.removeView(bgView); } catch (Throwable ignored) { }
        }
        contentView = null; contentRow = null; bgView = null; bgDrawable = null; bgLp = null; contentLp = null; wm = null; wmBg = null;
        ui.removeCallbacks(restoreWinAlpha);
        showing = false;
    }

    /** 透明度变化：仅改背景板颜色 */
    public void updateBgAlpha(int alpha) {
        // May be called from any thread: it snapshots the view and drawable, resolves the RGB on
        // the calling thread and posts the recolour to the main thread; it does nothing while the
        // backdrop is absent.
        View bg = bgView; GradientDrawable gd = bgDrawable;
        if (bg == null || gd == null) return;
        final int rgb = resolveBgRgb();
        ui.post(() -> { try {
            gd.setColor(StatusWidgetFields.bgAlphaColorOf(alpha, rgb));
            bg.invalidate();
        } catch (Throwable ignored) { } });
    }

    /** 偏移变化：仅改内容窗口 x */
    public void updateOffset(int offsetDp) {
        // The backdrop stays full width; refitContentWidth recomputes its available width from the
        // stored offset setting, not from offsetDp, the next time it runs.
        View v = contentView; WindowManager.LayoutParams lp = contentLp;
        if (v == null || lp == null || wm == null) return;
        final int px = offsetPx(offsetDp);
        ui.post(() -> { try { lp.x = px; wm.updateViewLayout(v, lp); } catch (Throwable ignored) { } });
    }

    // dp → px
    private int offsetPx(int offsetDp) {
        // Rounds dp times density, e.g. -10 dp at density 2.0 gives -20 px.
        return Math.round(offsetDp * context.getResources().getDisplayMetrics().density);
    }

    /** 系统是否深色：BYD 夜间键优先（1=夜，2=日），否则看 Configuration.uiMode */
    private boolean isSystemDark() {
        // -1 means the key is missing or unreadable and leads to the uiMode check.
        int byd = -1;
        String err;
        try {
            byd = Settings.Global.getInt(context.getContentResolver(), BYD_NIGHT_MODE, -1);
            err = null;
        } catch (Throwable t) {
            err = t.getClass().getSimpleName() + ":" + t.getMessage();
        }
        boolean dark;
        if (byd == BYD_NIGHT_VALUE_NIGHT) {
            dark = true;
        } else if (byd == BYD_NIGHT_VALUE_DAY) {
            dark = false;
        } else {
            try {
                dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
            } catch (Throwable t) {
                dark = false;
            }
        }
        // Called on every evaluation; themeProbe writes only when the result line differs from the
        // last one.
        themeProbe(byd, err, dark);
        return dark;
    }

    // 主题判定结果变化时追加一行到 theme_probe.txt
    private static String lastThemeProbe = null;
    /**
     * lastThemeProbe is static, so duplicates are suppressed for the process lifetime; it is
     * updated before the write, so a failed write is not retried. Nothing is written when external
     * storage has no files dir.
     */
    private void themeProbe(int byd, String err, boolean dark) {
        String line = "byd=" + byd + " err=" + err + " dark=" + dark;
        if (line.equals(lastThemeProbe)) return;
        lastThemeProbe = line;
        try {
            java.io.File dir = context.getExternalFilesDir(null);
            if (dir == null) return;
            java.io.File f = new java.io.File(dir, "theme_probe.txt");
            String ts = new java.text.SimpleDateFormat("HH:mm:ss")
                    .format(new java.util.Date());
            try (java.io.FileWriter w = new java.io.FileWriter(f, true)) { w.write(ts + " " + line + "\n"); }
        } catch (Throwable ignored) { }
    }

    // 自家界面是否在前台
    private static boolean inOwnUi() {
        // Any failure in the foreground check counts as not in the foreground.
        try { return com.raldedex.gcszs.VehicleHailerApp.isUiForeground(); }
        catch (Throwable t) { return false; }
    }

    // 文字色：跟随系统=自家界面白/深色白/浅色黑；否则自定义色，缺省白
    private int resolveTextColor() {
        // The loop calls this every second and rebuilds the windows when the result differs from
        // curTextColor, so a theme switch recreates them; Integer.MIN_VALUE from customTextColor
        // means no custom colour was set.
        if (StatusWidgetFields.followTheme(context)) {
            if (inOwnUi()) return 0xFFFFFFFF;
            return (isSystemDark() ? 0xFFFFFFFF : 0xFF000000);
        }
        int c = StatusWidgetFields.customTextColor(context);
        return (c != Integer.MIN_VALUE) ? c : 0xFFFFFFFF;
    }

    // 图标色同文字色
    private int resolveIconColor() { return resolveTextColor(); }
    // 底板 RGB：跟随系统=自家界面黑/深色黑/浅色白；否则自定义色，缺省黑
    private int resolveBgRgb() {
        // Returns RGB without alpha; bgAlphaColorOf adds the alpha. A custom colour has its top
        // byte masked off, e.g. 0x80FF0000 becomes 0xFF0000. The choices mirror resolveTextColor
        // so text and backdrop contrast.
        if (StatusWidgetFields.followTheme(context)) {
            if (inOwnUi()) return 0x000000;
            return (isSystemDark() ? 0x000000 : 0xFFFFFF);
        }
        int c = StatusWidgetFields.customBgColor(context);
        return (c != Integer.MIN_VALUE) ? (c & 0xFFFFFF) : 0x000000;
    }

    /** 颜色是否浅色（Rec601 亮度 > 150 即浅） */
    private static boolean isLightColor(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Integer weighted average of the channels; 0x808080 gives 128000/1000 = 128, not light,
        // while 0xFFFFFF gives 255, light.
        return (r * 299 + g * 587 + b * 114) / 1000 > 150;
    }

    /** 底板：矩形纯色，透明度由设置决定 */
    private View buildBackground() {
        View v = new View(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(StatusWidgetFields.bgAlphaColorOf(StatusWidgetFields.bgAlpha(context), resolveBgRgb()));
        bg.setCornerRadius(0f);
        v.setBackground(bg);
        // Kept so updateBgAlpha can recolour the backdrop without rebuilding it.
        bgDrawable = bg;
        return v;
    }

    @SuppressWarnings("ResourceType")
    private View buildWidget() {
        float D = context.getResources().getDisplayMetrics().density;

        // 本次显示所用颜色
        curTextColor = resolveTextColor();
        curIconColor = resolveIconColor();
        curDividerColor = isLightColor(resolveBgRgb()) ? 0x33000000 : DIVIDER_COLOR;

        // activeFields gets a new list instead of being cleared, so a refresh thread still
        // iterating the previous list is not disturbed.
        slots.clear();
        activeFields = new java.util.ArrayList<>();
        // Effective keys in display order; each key becomes at most one cell.
        java.util.List<String> keys = StatusWidgetFields.effectiveKeys(context, MetricsLoader.getMetricsTable(context));
        java.util.List<String[]> pool = MetricsLoader.getMetricsTable(context);
        android.widget.LinearLayout cols = new android.widget.LinearLayout(context);
        cols.setOrientation(android.widget.LinearLayout.VERTICAL);
        cols.setGravity(Gravity.CENTER);
        java.util.List<android.view.View> items = new java.util.ArrayList<>();
        tvTime = null; timeCell = null; clockCell = null; driveCell = null;
        boolean showLabel = StatusWidgetFields.showLabel(context);
        boolean showIcon = StatusWidgetFields.showIcon(context);
        for (String key : keys) {
            // The date, clock and drive-time keys get fixed icons and labels, show a value at once
            // and are refreshed through their own cell fields, not slots; every other key is
            // looked up as a metric row.
            if (StatusWidgetFields.isBuiltinTime(key))         { ParamItem it = makeItem(R.drawable.ic_w_calendar,  "日期",        curTextColor, showLabel, showIcon); it.setValue(StatusWidgetFields.dateText()); tvTime = it.val; timeCell = it; items.add(it.view); }
            else if (StatusWidgetFields.isClockKey(key))       { ParamItem it = makeItem(R.drawable.ic_w_clock,     "时间",        curTextColor, showLabel, showIcon); it.setValue(StatusWidgetFields.clockText()); clockCell = it; items.add(it.view); }
            else if (StatusWidgetFields.isDriveTimeKey(key))   { ParamItem it = makeItem(R.drawable.ic_w_trip_time, "本次行驶时间", curTextColor, showLabel, showIcon); it.setValue(DriveTimer.format(DriveTimer.elapsedSeconds(context))); driveCell = it; items.add(it.view); }
            else { String[] row = findMetric(pool, StatusWidgetFields.srcOf(key), StatusWidgetFields.nameOf(key));
                // A key with no matching row is skipped and leaves no gap or divider.
                if (row == null) continue;
                ItemSlot s = new ItemSlot();
                s.name = row[3] == null ? "" : row[3];
                s.unit = row[4] == null ? "" : row[4];
                ParamItem it = makeItem(StatusIconMap.iconFor(s.name), StatusWidgetFields.labelOf(s.name), curTextColor, showLabel, showIcon);
                // Slot, row and view are appended together, keeping slots, activeFields and
                // loop()'s value list on the same indexes.
                s.val = it.val; s.item = it; slots.add(s); activeFields.add(row); items.add(it.view); }
        }

        // Nothing to show, so show() adds no window.
        if (items.isEmpty()) return null;   // 无可显项

        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // 行高 56dp，宽随内容
        row.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int)(56f * D)));
        // Clipping is off so text shadows and icon translation offsets may extend past the cell
        // bounds.
        row.setClipChildren(false);
        row.setClipToPadding(false);

        // 格间：间隙 + 分割线 + 间隙
        for (int i = 0; i < items.size(); i++) {
            // Between consecutive cells: gap, 1px divider, gap; three cells give 3 + 2×3 = 9
            // children, and at density 2.0 each gap is 14 px.
            if (i > 0) row.addView(mkGap(ITEM_GAP_DP * D));      // 字段左间隙
            if (i > 0) row.addView(mkDivider(D));
            if (i > 0) row.addView(mkGap(ITEM_GAP_DP * D));      // 字段右间隙
            row.addView(items.get(i));
        }
        cols.addView(row);
        contentRow = row;
        // 布局变化时重新适配宽度
        contentRow.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> refitContentWidth());
        // Posted because show() assigns contentLp and wm only after buildWidget returns; the
        // posted run sees them and sizes the window.
        ui.post(this::refitContentWidth); // 首帧也跑一次
        return cols;
    }

    // 本次窗口的内容行
    private android.widget.LinearLayout contentRow;

    // 内容行适配：自然宽超出可用宽时等比缩小，内容窗口宽度随之更新
    private void refitContentWidth() {
        // Measures the row unconstrained for its natural width; the available width is the screen
        // width minus twice the absolute offset, used only when positive. Example: screen 1920,
        // offset 100 px gives 1720; natural 2150 gives scale 0.8 and a 1720 px window, the row
        // staying 2150 wide but scaled around its centre.
        try {
            android.widget.LinearLayout row = contentRow;
            if (row == null) return;
            android.widget.LinearLayout.LayoutParams rp = (android.widget.LinearLayout.LayoutParams) row.getLayoutParams();
            if (rp == null) return;
            int avail = context.getResources().getDisplayMetrics().widthPixels;
            int inset = avail - Math.abs(offsetPx(StatusWidgetFields.offsetDp(context))) * 2; // 扣除两侧偏移
            if (inset > 0) avail = inset;
            // Reset before measuring; if the measurement is not ready, this is the value applied.
            rp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            row.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                    android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            int natural = row.getMeasuredWidth();
            // A width of 0 means the row is not measured yet; the layout change listener calls
            // this again later.
            if (natural <= 0) { row.setLayoutParams(rp); return; } // 度量未就绪，下次布局再调
            boolean over = natural > avail;
            int winW = over ? avail : natural;
            // Scale is never above 1: a row narrower than the space keeps its natural size.
            float scale = over ? ((float) avail / natural) : 1f;  // 只缩不放
            if (rp.width != natural) {
                rp.width = natural;
                row.setLayoutParams(rp);
            }
            // The small tolerance avoids resetting pivot and scale over float noise on every
            // refresh.
            if (Math.abs(row.getScaleX() - scale) > 0.001f) {
                row.setPivotX(natural / 2f); row.setPivotY(row.getMeasuredHeight() / 2f); // 缩放重心居中
                row.setScaleX(scale); row.setScaleY(scale);
            }
            WindowManager.LayoutParams lp = contentLp;
            // The window width is pushed and logged only when it changes, so per-second refreshes
            // leave an unchanged window alone.
            if (lp != null && wm != null && contentView != null && lp.width != winW) {
                lp.width = winW;
                try { wm.updateViewLayout(contentView, lp); } catch (Throwable ignored) { }
                StringBuilder kids = new StringBuilder();
                for (int i = 0; i < row.getChildCount(); i++) {
                    android.view.View k = row.getChildAt(i);
                    kids.append(Math.max(k.getWidth(), k.getMeasuredWidth())).append(" ");
                }
                Log.e("GCS_WIDGET", "仪表盘宽度更新 自然宽=" + natural + " 可用=" + avail + " 窗口=" + winW
                        + " 行=" + natural + " 比例=" + scale + " 子项: " + kids);
            }
        } catch (Throwable t) {
            Log.e("GCS_WIDGET", "仪表盘宽度自适应失败: " + t);
        }
    }

    /** 按来源+名字找指标行，其次仅按名字，最后查本地内建表 */
    private static String[] findMetric(java.util.List<String[]> pool, String src, String name) {
        // Rows need at least six columns, column 3 being the name and column 2 the source. Match
        // order: source and name in the pool, then name alone in the pool, then the built-in entry
        // for the name whatever its source. name and src must be non-null, since equals is called
        // on them.
        if (pool != null) {
            for (String[] r : pool) {
                if (r != null && r.length >= 6 && name.equals(r[3]) && src.equals(r[2])) return r;
            }
            for (String[] r : pool) {
                if (r != null && r.length >= 6 && name.equals(r[3])) return r;
            }
        }
        String[] local = StatusWidgetFields.localMetric(name);
        if (local != null && src.equals(local[2])) return local;
        if (local != null) return local;
        return null;
    }

    // 1px 竖分割线，高 26dp，垂直居中
    private View mkDivider(float D) {
        View d = new View(context);
        // At least 1 px wide: at density 0.75, (int)(1f * D) is 0 and Math.max lifts it to 1.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(Math.max(1, (int)(1f * D)), (int)(26f * D));
        lp.gravity = Gravity.CENTER_VERTICAL;
        d.setLayoutParams(lp);
        d.setBackgroundColor(curDividerColor);
        return d;
    }

    // 格子：上标签（可选）+ 下图标（可选）与值
    private class ParamItem {
        LinearLayout view;   // 根布局
        /**
         * Null when labels are hidden, so any code touching the label must check it.
         */
        android.widget.TextView name;  // 标签；showLabel=false 时为 null
        android.widget.TextView val;   // 值
        String label; boolean showLabel; int color;
        void setValue(String v) { setItemText(this, v); }
    }

    private void setItemText(ParamItem item, String s) {
        // A null value is shown as "--", the same placeholder a new cell starts with.
        item.val.setText(s == null ? "--" : s);
    }

    // 无图标格
    private ParamItem makeParamItem(String v, int color) {
        // An icon resource of 0 means the cell is built without an icon.
        return makeItem(0, v, color, true, false);
    }

    // 图标格
    private ParamItem makeIconItem(int iconRes, String label, int color) {
        return makeItem(iconRes, label, color, true, true);
    }

    /** 通用造格：上标签 + 下图标与值；showLabel 控制标签，showIcon 且 iconRes≠0 时显示图标。 */
    private ParamItem makeItem(int iconRes, String label, int color, boolean showLabel, boolean showIcon) {
        // A vertical cell: an optional label row NAME_ROW_DP high, then a data row VALUE_ROW_DP
        // high holding an optional icon and the value.
        float D = context.getResources().getDisplayMetrics().density;
        ParamItem p = new ParamItem(); p.label = label; p.showLabel = showLabel; p.color = color;
        // An icon appears only when icons are enabled and a resource is given; StatusIconMap may
        // return 0 for a name.
        boolean hasIcon = showIcon && iconRes != 0;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);           // 标签在上、值在下竖排
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 上：标签（小字）
        if (showLabel) {
            android.widget.TextView name = new android.widget.TextView(context);
            name.setText(label == null ? "" : label); name.setTextColor(curTextColor);
            name.setTextSize(9f); name.setTypeface(android.graphics.Typeface.DEFAULT);
            name.setSingleLine(true); name.setIncludeFontPadding(false);
            name.setGravity(Gravity.CENTER_HORIZONTAL); applyTextShadow(name);
            int hp = Math.round(2f * D);
            name.setPadding(hp, 0, hp, 0);
            name.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Math.round(NAME_ROW_DP * D)));
            item.addView(name);
            p.name = name;
        }

        // 下：图标（可选）+ 值
        LinearLayout dataRow = new LinearLayout(context);
        dataRow.setOrientation(LinearLayout.HORIZONTAL);    // 图标+值水平并排
        dataRow.setGravity(Gravity.CENTER_VERTICAL);
        dataRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Math.round(VALUE_ROW_DP * D)));

        if (hasIcon) {
            ImageView icon = new ImageView(context);
            // Size and offset come from iconMetrics; when it fails the icon falls back to a square
            // 22dp view with no offset.
            int iconSize; float[] gm = iconMetrics(iconRes);
            if (gm == null) { iconSize = (int)(22f * D); }                    // 取不到=兜底 22dp
            else { iconSize = Math.round(gm[0]); }
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iconSize, iconSize);
            ip.rightMargin = (int)(6f * D);                                   // 图标与数字间距
            ip.gravity = Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(ip);
            icon.setImageResource(iconRes);
            icon.setColorFilter(curIconColor);
            // Shifts the view so the icon's ink centre, not its bounding box, lines up with the
            // data row's centre.
            if (gm != null) { icon.setTranslationX(gm[1]); icon.setTranslationY(gm[2]); } // 光学居中偏移
            dataRow.addView(icon);
        }

        TextView val = new TextView(context);
        val.setTextSize(17f);
        val.setTypeface(StatusWidgetFields.showBold(context) ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
        val.setTextColor(curTextColor);
        val.setGravity(Gravity.CENTER_HORIZONTAL); val.setIncludeFontPadding(false); applyTextShadow(val);
        val.setSingleLine(true);
        int ph = Math.round(2f * D);
        val.setPadding(ph, 0, ph, 0);
        val.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        p.val = val;
        // Every cell starts as "--" until the first refresh fills it.
        p.setValue("--");  // 未取到 → "--"

        dataRow.addView(val);
        item.addView(dataRow);
        item.setClipChildren(false); item.setClipToPadding(false);
        dataRow.setClipChildren(false); dataRow.setClipToPadding(false);
        p.view = item;
        return p;
    }

    /** 光学居中：量 64×64 渲染的墨迹框，按等面积缩放（边长上限 33px）。
     *  返回 {目标尺寸px, 移x, 移y}；失败返回 null。 */
    private float[] iconMetrics(int iconRes) {
        // Example: a 32×32 ink box gives size sqrt(470/1024)×64 ≈ 43.4 px, under the cap 33×64/32
        // = 66, so the ink renders about 21.7 px square. A 64×4 box would give 86.7 but is capped
        // at 33×64/64 = 33.
        try {
            final int W = 64, H = 64;
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(W, H, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(b);
            android.graphics.drawable.Drawable dr = context.getDrawable(iconRes);
            if (dr == null) return null;
            dr.setBounds(0, 0, W, H); dr.draw(c);
            int[] px = new int[W * H]; b.getPixels(px, 0, W, 0, 0, W, H);
            int minX = W, minY = H, maxX = -1, maxY = -1;
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                // A pixel counts as ink when its alpha is above 40; the scan records the min and
                // max x and y of those pixels.
                if ((px[y*W + x] >>> 24) > 40) { if (x<minX)minX=x; if (x>maxX)maxX=x; if (y<minY)minY=y; if (y>maxY)maxY=y; }
            }
            // A drawable with no ink returns null, and makeItem uses its fallback size.
            b.recycle(); if (maxX < 0) return null;       // 图空
            float bw = maxX - minX + 1, bh = maxY - minY + 1;
            if (bw <= 0.5f || bh <= 0.5f) return null;
            float tgt = 470f; // 目标墨迹面积 px²
            float size = (float) Math.sqrt(tgt / (bw * bh)) * W;   // 面积等效放大
            float cap = ICON_INK_MAX_SIDE_PX * W / Math.max(bw, bh);      // 墨迹边长上限
            if (size > cap) size = cap;                   // 取小
            // Ink centre as a fraction of the canvas; ink spanning x 10..41 gives cx = 26/64 =
            // 0.40625, so at size 43.4 the icon moves about 4.1 px right.
            float cx = (minX + maxX + 1) / 2f / W, cy = (minY + maxY + 1) / 2f / H;
            float dx = (0.5f - cx) * size, dy = (0.5f - cy) * size;   // 墨迹中心移到格中心
            return new float[]{ size, dx, dy };
        } catch (Throwable t) { return null; }
    }

    // ── 标签/值文字样式工厂 ──
    private android.widget.TextView makeLabelText(String v) {
        android.widget.TextView t = new android.widget.TextView(context);
        t.setText(v == null ? "" : v);
        t.setTextColor(curTextColor);
        // Label text: 9sp, single line, ellipsised at the end, in the current text colour with its
        // shadow.
        t.setTextSize(9f); t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        applyTextShadow(t);
        return t;
    }
    private android.widget.TextView makeValueText(int color) {
        // Value text: 17sp, bold when the setting asks, starting as "--", with a 4dp left margin.
        float D = context.getResources().getDisplayMetrics().density;
        android.widget.TextView t = new android.widget.TextView(context);
        t.setText("--"); t.setTextColor(color);
        t.setTextSize(17f);
        t.setTypeface(StatusWidgetFields.showBold(context) ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setMaxWidth((int)(150f * D));             // 单值上限 150dp；超限省略号
        applyTextShadow(t);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int)(4f * D);
        t.setLayoutParams(lp);
        return t;
    }

    // 浅色文字加深色阴影，深色文字无阴影
    private void applyTextShadow(android.widget.TextView t) {
        // Reads curTextColor, so it must run after buildWidget has resolved the colours; dark text
        // has its shadow explicitly cleared.
        if (isLightColor(curTextColor)) t.setShadowLayer(2f, 0, 1, 0x99000000);
        else t.setShadowLayer(0f, 0, 0, 0x00000000);
    }

    // 格间空白
    private View mkGap(float px) {
        View g = new View(context);
        // Only the width matters; the 1 px height keeps the spacer from affecting row height.
        g.setLayoutParams(new LinearLayout.LayoutParams((int) px, 1));
        return g;
    }

    // 刷新线程：常态每秒读取指标并写回格子；锁车休眠时每 5 秒只刷新日期和时间
    private void loop() {
        // Runs on its own thread and writes views only through main-thread posts. In lock sleep it
        // refreshes only date and clock every five seconds, with no metric reads or drive time.
        // A hide and show while this thread sleeps set running again, so the thread also checks
        // that it is still the one show() started last.
        while (running && loopThread == Thread.currentThread()) {
            if (KeepAliveService.isLockSleepMode(context)) {
                try {
                    final String dS = StatusWidgetFields.dateText();
                    final String cS = StatusWidgetFields.clockText();
                    // Checked inside the post because hide() may run between posting and
                    // execution.
                    ui.post(() -> { if (!running || contentView == null) return; // hide 后跳过
                        ParamItem tc = timeCell;
                        if (tc != null) tc.setValue(dS);
                        ParamItem cc = clockCell;
                        if (cc != null) cc.setValue(cS); });
                    // An interrupt during either sleep ends the loop.
                    Thread.sleep(5000L); continue;
                } catch (InterruptedException e) { break; }
            }
            try {
                // 文字色变化（如深浅切换）→ 重建窗口
                if (showing && resolveTextColor() != curTextColor) { ui.post(this::rebuild); }
                BydAutoBridge.syncRouteFromFile(context);
                // When the bridge reports channel mode 1, the Shizuku binder is ensured before any
                // reads this round.
                if (BydAutoBridge.getChannelMode() == BydAutoBridge.CHANNEL_SHIZUKU) {
                    ShizukuAutoReader.ensureBinder(context);
                }
                final String dateS = StatusWidgetFields.dateText();
                final String clockS = StatusWidgetFields.clockText();
                final String driveS = DriveTimer.format(DriveTimer.elapsedSeconds(context)); // 本次行驶时间
                // The list reference is taken once, so a rebuild that swaps activeFields does not
                // change this round's list mid-iteration.
                java.util.List<String[]> vlist = activeFields;
                // One batch read per group; MetricReader.read gets the resulting snapshot for each
                // row.
                java.util.Map<String, Integer> snap = prefetchFids(vlist);        // 本轮批量预读
                final java.util.List<String> vals = new java.util.ArrayList<>();
                for (String[] r : vlist) {
                    String txt = MetricReader.read(context, r, snap);
                    String u = MetricReader.unitOf(r);
                    // Rows whose column 5 is "sent8191" show 0 instead of "--" when nothing could
                    // be read.
                    if ("--".equals(txt) && "sent8191".equals(r[5])) {
                        txt = "0";   // 此类字段读不到时显示 0
                    }
                    // The unit is appended only to real values, never to the "--" placeholder.
                    vals.add("--".equals(txt) ? "--" : MetricReader.withUnit(txt, u));
                }
                ui.post(() -> {
                    if (!running || contentView == null) return; // hide 后跳过
                    ParamItem tc = timeCell;
                    if (tc != null) tc.setValue(dateS);
                    ParamItem cc = clockCell;
                    if (cc != null) cc.setValue(clockS);
                    ParamItem dc = driveCell;
                    if (dc != null) dc.setValue(driveS);
                    // Bounded by both sizes because a rebuild between reading and posting may
                    // change the number of slots.
                    for (int i = 0; i < slots.size() && i < vals.size(); i++) {
                        ItemSlot s = slots.get(i);
                        if (s.item != null) s.item.setValue(vals.get(i));
                    }
                    // 值变化后重新适配宽度
                    refitContentWidth();
                });
            } catch (Throwable ignored) { }
            // Rounds start one second apart plus the time spent reading.
            try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
        }
    }

    // 按组批量读 fid，结果键为 "组:fid"
    private java.util.Map<String, Integer> prefetchFids(java.util.List<String[]> recs) {
        // Example: rows whose column 2 parses to (3,10), (3,12) and (5,1) give two batch calls,
        // group 3 with [10,12] and group 5 with [1], and keys "3:10", "3:12", "5:1". A group whose
        // result is null or short is left out entirely.
        java.util.Map<String, Integer> snap = new java.util.HashMap<>();
        java.util.Map<Integer, java.util.List<Integer>> g = new java.util.LinkedHashMap<>();  // 组 -> [fid]
        for (String[] r : recs) {
            // Rows shorter than three columns, or whose key does not parse, are read without
            // prefetched values.
            if (r == null || r.length < 3) continue;
            int[] pf = MetricReader.parseFidKey(r[2]);
            if (pf == null) continue;
            g.computeIfAbsent(pf[0], k -> new java.util.ArrayList<>()).add(pf[1]);
        }
        for (java.util.Map.Entry<Integer, java.util.List<Integer>> e : g.entrySet()) {
            java.util.List<Integer> fl = e.getValue();
            int[] fids = new int[fl.size()];
            for (int i = 0; i < fids.length; i++) fids[i] = fl.get(i);
            int[] vs = BydAutoBridge.batchReadInts(context, e.getKey(), fids);
            if (vs == null || vs.length < fids.length) continue;
            for (int i = 0; i < fids.length; i++)
                snap.put(e.getKey() + ":" + fids[i], vs[i]);
        }
        return snap;
    }

    /**
     * Plain value text in the given colour and size, bold only on request, starting as "--".
     */
    private android.widget.TextView mkText(int color, int sp, boolean bold) {
        android.widget.TextView t = new android.widget.TextView(context);
        t.setTextColor(color);
        t.setTextSize(sp);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        t.setText("--");
        return t;
    }

    public boolean isShowing() { return showing; }
    /** 当前内容窗口是否以无障碍窗口（2032）显示 */
    public boolean isShowingAsAccessibility() {
        // True only while shown and the content window was added with the accessibility overlay
        // type.
        return showing && currentType == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
    }

}
