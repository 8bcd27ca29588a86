/*
 * Shows the status widget settings page: a master on/off switch, the display options (label, icon,
 * bold, follow theme, background alpha, horizontal offset, custom text and background colours),
 * and a grid where the user enables and orders fields. Each setting is saved through
 * StatusWidgetFields or KeepAliveService and then pushed to the widget. The push goes to
 * KeepAliveAccessibilityService when get() returns an instance, otherwise to a
 * StatusWidgetHostService request. The field grid is built on a worker thread in buildFieldList
 * and merged with the saved order in renderFields on the main thread; while resumed, a two-second
 * ticker refreshes the values of the current entries. The suppress flag is raised around every
 * programmatic change to a control, so that listeners do not write the change back.
 */
package com.raldedex.gcszs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.audio.MetricReader;
import com.raldedex.gcszs.audio.MetricsLoader;
import com.raldedex.gcszs.audio.StatusWidgetFields;
import com.raldedex.gcszs.service.KeepAliveAccessibilityService;
import com.raldedex.gcszs.service.KeepAliveService;
import com.raldedex.gcszs.service.StatusWidgetHostService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 「状态显示」页：让用户自选要显示的状态值。
 *
 * 顶部为总开关与显示设置（文字 / 图标 / 加粗 / 跟随主题 / 背景透明度 / 位置偏移 / 自定义颜色），
 * 下方用 RecyclerView + GridLayoutManager 平铺所有字段：
 *   - 复用 StatusWidgetFieldAdapter，支持拖动排序 + 开关切换。
 *   - 每 2s 刷新一次实时数值。
 */
public class OtherStatusWidgetFragment extends Fragment {

    /**
     * The five switches show persisted flags; syncState sets them under suppress, and their
     * listeners save only user changes.
     */
    private SwitchCompat statusSwitch;
    private SwitchCompat labelSwitch;
    private SwitchCompat iconSwitch;
    private SwitchCompat boldSwitch;
    private SwitchCompat themeSwitch;
    /**
     * Progress is the background alpha percentage, saved unchanged by saveBgAlpha and shown in
     * bgValue with a "%" suffix.
     */
    private SeekBar bgSeek;
    private TextView bgValue;
    private TextView textColorValue;
    private TextView bgColorValue;
    /**
     * Colour chips are repainted by paintColorChip and dimmed while follow theme is on.
     */
    private View textColorChip;
    private View bgColorChip;
    /**
     * Progress equals offsetHalfRangeDp() plus the offset in dp; syncState sets the max to twice
     * the half range.
     */
    private SeekBar offsetSeek;
    private TextView offsetValue;
    /**
     * Its height is set explicitly by fitListHeight rather than left to wrap the grid.
     */
    private RecyclerView fieldList;

    /**
     * Stays null until setupList succeeds; every method that uses it returns early while it is
     * null.
     */
    private StatusWidgetFieldAdapter adapter;
    /**
     * Main-looper handler for slider debouncing, the value ticker, and posting worker-thread
     * results back to the views.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between startValueRefresh and stopValueRefresh.
     */
    private Runnable valueTicker;

    /**
     * Tile width and gap, in dp, that AdaptiveTileGrid uses to pick a column count between
     * MIN_COLUMNS and MAX_COLUMNS.
     */
    private static final int TILE_WIDTH_DP = 160;
    private static final int TILE_GAP_DP = 10;
    private static final int MIN_COLUMNS = 1;
    private static final int MAX_COLUMNS = 9;

    /** 跟随主题时自定义文字/背景色不生效，色块灰显。 */
    private static final float ALPHA_BOX_FOLLOW_THEME = 0.45f;

    /**
     * While true, switch, slider and adapter callbacks return at once, so syncing controls from
     * storage neither saves nor pushes anything.
     */
    private boolean suppress;

    /** 按行数估算列表高度：ceil(items / spanCount) × (92dp + 5dp × 2) + 上下 padding 24dp，
     *  封顶 470dp，避免 GridLayoutManager 把列表撑得过高。
     *  spanCount 取 currentColumns()。 */
    private void fitListHeight(int itemCount) {
        // Example: 10 items in 3 columns gives 4 rows; 4 × (92 + 10) dp + 24 dp = 432 dp, which is
        // under the cap. With 0 items, rows is forced to 1, giving 126 dp.
        if (fieldList == null) return;
        int cols = currentColumns();
        // Integer ceiling division: (10 + 3 - 1) / 3 = 4.
        int rows = (itemCount + cols - 1) / cols;
        if (rows < 1) rows = 1;
        int estItemH = dp(92) + dp(5) * 2;
        int padding = dp(12) + dp(12);
        int targetH = rows * estItemH + padding;
        int hardCap = dp(470);
        targetH = Math.min(targetH, hardCap);
        ViewGroup.LayoutParams lp = fieldList.getLayoutParams();
        if (lp == null) return;
        // Layout params are reassigned only when the height actually changes, which avoids a
        // needless relayout on every refit.
        if (lp.height != targetH) {
            lp.height = targetH;
            fieldList.setLayoutParams(lp);
        }
    }

    // ==== 滑条延迟下发 ====
    // 拖动中 onProgressChanged 只更新 TextView；60ms 后由 Runnable 合并下发。
    // 松手 (onStopTrackingTouch) 立即保存并下发。
    private final Runnable bgApplyRunnable = () -> {
        // Reads the progress when it runs rather than when it is posted, so the last drag position
        // is the one sent; it only pushes the value and does not save it.
        if (bgSeek != null) applyBgAlphaLive(bgSeek.getProgress());
    };
    private final Runnable offsetApplyRunnable = () -> {
        // Converts progress using the half range at run time, not the range that was used when the
        // drag started.
        if (offsetSeek != null) applyOffsetLive(offsetDpOf(offsetSeek.getProgress()));
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Listeners are attached before syncState, which raises suppress so that its setChecked
        // and setProgress calls do not save. setupList must run before buildFieldList, because
        // renderFields returns while the adapter is null.
        View root = inflater.inflate(R.layout.fragment_other_status, container, false);
        statusSwitch = root.findViewById(R.id.other_status_page_switch);
        labelSwitch = root.findViewById(R.id.other_status_label_switch);
        iconSwitch = root.findViewById(R.id.other_status_icon_switch);
        boldSwitch = root.findViewById(R.id.other_status_bold_switch);
        themeSwitch = root.findViewById(R.id.other_status_theme_switch);
        fieldList = root.findViewById(R.id.other_status_field_list);
        bgSeek = root.findViewById(R.id.other_status_bg_seek);
        bgValue = root.findViewById(R.id.other_status_bg_value);
        offsetSeek = root.findViewById(R.id.other_status_offset_seek);
        offsetValue = root.findViewById(R.id.other_status_offset_value);
        SliderEdge.insetAll(root);

        textColorChip = root.findViewById(R.id.other_status_text_color_chip);
        textColorValue = root.findViewById(R.id.other_status_text_color_value);
        bgColorChip = root.findViewById(R.id.other_status_bg_color_chip);
        bgColorValue = root.findViewById(R.id.other_status_bg_color_value);
        View textColorRow = root.findViewById(R.id.other_status_text_color_row);
        // Both rows open the same palette dialog; true edits the text colour and false edits the
        // background colour.
        if (textColorRow != null) textColorRow.setOnClickListener(v -> pickColor(true));
        View bgColorRow = root.findViewById(R.id.other_status_bg_color_row);
        if (bgColorRow != null) bgColorRow.setOnClickListener(v -> pickColor(false));
        // Paints the chips from stored colours as soon as the views are found.
        updateColorChips();

        if (offsetSeek != null) {
            offsetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    // Snap example: with a half range of 180, progress 182 means +2 dp, so the bar
                    // jumps to 180 and the offset becomes 0. The nested onProgressChanged caused
                    // by setProgress reports fromUser as false, so it only updates the label.
                    int offsetDp = offsetDpOf(progress);
                    // 拖动中距 0 ≤3dp 时吸回中点。
                    if (fromUser && offsetDp != 0 && Math.abs(offsetDp) <= SNAP_TO_CENTER_DP) {
                        s.setProgress(offsetHalfRangeDp());
                        offsetDp = 0;
                    }
                    if (offsetValue != null) offsetValue.setText(offsetLabel(offsetDp));
                    // Programmatic or suppressed changes only refresh the label and never trigger
                    // a push.
                    if (!fromUser || suppress) return;
                    // 60ms 合并：连续拖动时只有最后一次落地。
                    uiHandler.removeCallbacks(offsetApplyRunnable);
                    uiHandler.postDelayed(offsetApplyRunnable, 60);
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                // On release, the pending live push is dropped and the current position is both
                // saved and pushed through applyOffset.
                @Override public void onStopTrackingTouch(SeekBar s) {
                    if (suppress) return;
                    uiHandler.removeCallbacks(offsetApplyRunnable);
                    int offsetDp = offsetDpOf(s.getProgress());
                    // 松手时不吸附，按当前位置保存。
                    applyOffset(offsetDp);
                }
            });
        }
        if (bgSeek != null) {
            bgSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    // The label is updated even when the change is programmatic, so it matches the
                    // bar after any setProgress.
                    if (bgValue != null) bgValue.setText(progress + "%");
                    if (!fromUser || suppress) return;
                    uiHandler.removeCallbacks(bgApplyRunnable);
                    uiHandler.postDelayed(bgApplyRunnable, 60);
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {
                    if (suppress) return;
                    uiHandler.removeCallbacks(bgApplyRunnable);
                    // Unlike the debounced path, release persists the alpha before pushing it.
                    applyBgAlpha(s.getProgress());
                }
            });
        }
        // The master switch goes through apply, which persists the flag and shows or hides the
        // widget.
        if (statusSwitch != null) statusSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (suppress) return;
            apply(checked);
        });
        // All four display switches call applyDisplay, which re-reads every switch and saves the
        // flags together.
        if (labelSwitch != null) labelSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (suppress) return;
            applyDisplay();
        });
        if (iconSwitch != null) iconSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (suppress) return;
            applyDisplay();
        });
        if (boldSwitch != null) boldSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (suppress) return;
            applyDisplay();
        });
        if (themeSwitch != null) themeSwitch.setOnCheckedChangeListener((b, checked) -> {
            if (suppress) return;
            applyDisplay();
        });

        // The list is set up first, then the controls are synced, then the fields are loaded;
        // buildFieldList depends on the adapter that setupList creates.
        setupList();
        syncState();
        buildFieldList();
        return root;
    }

    @Override public void onResume() {
        super.onResume();
        // Re-reads storage on each resume, so settings changed while the page was away appear
        // here, and restarts the value ticker.
        syncState();
        buildFieldList();
        startValueRefresh();
    }

    @Override public void onPause() {
        // Stops the ticker and drops any pending slider push; a drag that is not yet released is
        // then neither pushed nor saved.
        stopValueRefresh();
        if (uiHandler != null) {
            uiHandler.removeCallbacks(bgApplyRunnable);
            uiHandler.removeCallbacks(offsetApplyRunnable);
        }
        super.onPause();
    }

    /**
     * Storage and service calls use the application context, including from the worker threads of
     * buildFieldList and refreshValues. It is null once the fragment is detached, and every caller
     * returns in that case.
     */
    private Context ctx() {
        Context c = getContext();
        return c == null ? null : c.getApplicationContext();
    }

    // ==== 字段网格 ====

    private void setupList() {
        final Context c = ctx();
        if (c == null) return;
        if (fieldList == null) return;
        // The layout manager and adapter receive the fragment context when it exists and the
        // application context otherwise; the toast below uses c.
        Context safeC = getContext() == null ? c : getContext();
        fieldList.setLayoutManager(new GridLayoutManager(safeC, gridColumns()));
        adapter = new StatusWidgetFieldAdapter(safeC, new StatusWidgetFieldAdapter.Listener() {
            @Override public void onToggle(int position, boolean enabled) {
                // Callbacks raised while renderFields submits entries under suppress are ignored
                // here.
                if (suppress) return;
                // 上限 28 项，超限禁止打开 + Toast 提示。
                if (enabled && enabledCount() > StatusWidgetFields.MAX_ITEMS) {
                    android.widget.Toast.makeText(c,
                            R.string.other_status_fields_max,
                            android.widget.Toast.LENGTH_SHORT).show();
                    // 重新构建列表，让开关回到已保存的状态
                    buildFieldList();
                    return;
                }
                // Any other toggle saves the whole list: its order and every enabled flag.
                saveAndRefresh();
            }
            @Override public void onDragFinished() {
                if (suppress) return;
                saveAndRefresh();
            }
        });
        fieldList.setAdapter(adapter);
        adapter.setRecyclerView(fieldList);
        // 列数随宽度变化时重算列表高度。
        AdaptiveTileGrid.bind(fieldList, TILE_WIDTH_DP, TILE_GAP_DP, MIN_COLUMNS, MAX_COLUMNS,
                cols -> { if (adapter != null) fitListHeight(adapter.getItemCount()); });
    }

    private int gridColumns() {
        // The column count comes from the pixel width and screen density given to
        // AdaptiveTileGrid.columns, clamped between MIN_COLUMNS and MAX_COLUMNS.
        float density = getResources().getDisplayMetrics().density;
        int availablePx = AdaptiveTileGrid.fallbackWidth(fieldList);
        return AdaptiveTileGrid.columns(availablePx, density, TILE_WIDTH_DP, TILE_GAP_DP,
                MIN_COLUMNS, MAX_COLUMNS);
    }

    /** 当前 RecyclerView layout manager 的 span count；用于 item 数变化后 fitListHeight 算行数。
     *  还没有 GridLayoutManager 时返回 gridColumns() 的估算值。 */
    private int currentColumns() {
        // The live span count is preferred because AdaptiveTileGrid may have changed it since
        // gridColumns ran.
        RecyclerView.LayoutManager lm = fieldList == null ? null : fieldList.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            return ((GridLayoutManager) lm).getSpanCount();
        }
        return gridColumns();
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 2.75, 5 dp gives 13.75 + 0.5 = 14.25, which
        // becomes 14 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ==== Display flags / 顶层栏 ====

    private void syncState() {
        final Context c = ctx();
        // A null statusSwitch means the views have not been created, so nothing is synced.
        if (c == null || statusSwitch == null) return;
        suppress = true;
        // The finally block clears suppress even if a read throws, so the listeners are never left
        // muted.
        try {
            statusSwitch.setChecked(KeepAliveService.isStatusWidgetEnabled(c));
            if (labelSwitch != null) labelSwitch.setChecked(StatusWidgetFields.showLabel(c));
            if (iconSwitch != null) iconSwitch.setChecked(StatusWidgetFields.showIcon(c));
            if (boldSwitch != null) boldSwitch.setChecked(StatusWidgetFields.showBold(c));
            if (themeSwitch != null) themeSwitch.setChecked(StatusWidgetFields.followTheme(c));
            if (bgSeek != null) {
                int a = StatusWidgetFields.bgAlpha(c);
                bgSeek.setProgress(a);
                if (bgValue != null) bgValue.setText(a + "%");
            }
            if (offsetSeek != null) {
                int dp = StatusWidgetFields.offsetDp(c);
                // 滑条范围按 offsetHalfRangeDp() 重置 max；progress = halfRange + dp。
                int half = offsetHalfRangeDp();
                offsetSeek.setMax(half * 2);
                offsetSeek.setProgress(half + dp);
                if (offsetValue != null) offsetValue.setText(offsetLabel(dp));
            }
        } finally {
            suppress = false;
        }
        // The chips have no listeners, so they are painted outside the suppress block.
        updateColorChips();
    }

    private void applyDisplay() {
        final Context c = ctx();
        if (c == null) return;
        // A missing switch counts as off when the four flags are saved.
        boolean label = labelSwitch != null && labelSwitch.isChecked();
        boolean icon = iconSwitch != null && iconSwitch.isChecked();
        boolean bold = boldSwitch != null && boldSwitch.isChecked();
        boolean theme = themeSwitch != null && themeSwitch.isChecked();
        StatusWidgetFields.saveDisplayFlags(c, label, icon, bold, theme);
        // Turning follow theme on or off changes the dimming and the "未生效" suffix on the chips.
        updateColorChips();
        // This pushes to the widget only if it is enabled; the flags are saved either way.
        rebuildTopBar();
    }

    private void updateColorChips() {
        Context c = ctx();
        if (c == null) return;
        // Throughout this page, Integer.MIN_VALUE stands for "no custom colour".
        boolean followTheme = StatusWidgetFields.followTheme(c);
        paintColorChip(textColorChip, StatusWidgetFields.customTextColor(c), followTheme);
        paintColorChip(bgColorChip, StatusWidgetFields.customBgColor(c), followTheme);
        if (textColorValue != null) {
            textColorValue.setText(colorLabel(StatusWidgetFields.customTextColor(c), followTheme));
        }
        if (bgColorValue != null) {
            bgColorValue.setText(colorLabel(StatusWidgetFields.customBgColor(c), followTheme));
        }
    }

    private void paintColorChip(View view, int color, boolean followTheme) {
        if (view == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(6));
        // The no-custom-colour case is drawn with a translucent grey fill instead of a real
        // colour.
        drawable.setColor(color == Integer.MIN_VALUE ? 0x22888888 : color);
        drawable.setStroke(dp(1), 0x55888888);
        view.setBackground(drawable);
        view.setAlpha(followTheme ? ALPHA_BOX_FOLLOW_THEME : 1f);
    }

    private String colorLabel(int color, boolean followTheme) {
        // Example: 0xFF1E88E5 gives "#1E88E5"; the alpha byte is masked off, and "未生效" is appended
        // while follow theme is on.
        if (color == Integer.MIN_VALUE) return "默认";
        String hex = String.format("#%06X", color & 0xFFFFFF);
        return followTheme ? hex + " 未生效" : hex;
    }

    /**
     * 80 ARGB colours written as signed ints, ten rows of eight that match the dialog's eight grid
     * columns.
     */
    private static final int[] PALETTE_COLORS = new int[] {
            -1, -657931, -2039584, -4342339, -6381922, -9079435, -12434878, -16777216,
            -5138, -12846, -1074534, -1739917, -1092784, -769226, -1754827, -2937041,
            -3104, -8014, -13184, -18611, -22746, -26624, -291840, -1086464,
            -537, -1596, -2659, -3722, -4520, -5317, -141259, -278483,
            -1509911, -3610935, -5908825, -8271996, -10044566, -11751600, -12345273, -13730510,
            -1838339, -4464901, -7288071, -10177034, -12409355, -14575885, -14776091, -15374912,
            -2033670, -5051406, -8331542, -11677471, -14235942, -16728876, -16732991, -16743537,
            -1185802, -3029783, -5005861, -6982195, -8497214, -10011977, -10603087, -12245088,
            -203540, -476208, -749647, -1023342, -1294214, -1499549, -2614432, -5434281,
            -1823, -4941, -8062, -10929, -13784, -16121, -19712, -28928
    };

    private void pickColor(boolean textColor) {
        // The dialog is built on the fragment context rather than ctx(), because AlertDialog needs
        // an activity-themed context.
        Context context = getContext();
        if (context == null) return;
        int initial = textColor ? StatusWidgetFields.customTextColor(context) : StatusWidgetFields.customBgColor(context);
        // With no custom colour stored, the picker starts on opaque white for text or opaque black
        // for the background.
        if (initial == Integer.MIN_VALUE) initial = textColor ? 0xFFFFFFFF : 0xFF000000;
        // A one-element array lets the click lambdas change the selection, since a captured local
        // must be effectively final.
        final int[] selected = new int[] {initial};

        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, dp(10), pad, dp(4));

        View preview = new View(context);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        TextView value = new TextView(context);
        value.setTextSize(14f);
        value.setPadding(0, dp(8), 0, dp(6));
        root.addView(value);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(8);
        final List<View> swatches = new ArrayList<>();
        final List<Integer> swatchColors = new ArrayList<>();
        for (int color : PALETTE_COLORS) {
            View swatch = new View(context);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = dp(36);
            lp.height = dp(36);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            swatch.setLayoutParams(lp);
            // A click selects this colour, repaints every swatch so only the matching one is
            // outlined, and updates the preview and the hex text.
            swatch.setOnClickListener(v -> {
                selected[0] = color;
                for (int i = 0; i < swatches.size(); i++) {
                    // The Integer from the list is unboxed, so the comparison is by value.
                    paintSwatch(swatches.get(i), swatchColors.get(i), swatchColors.get(i) == selected[0]);
                }
                paintPreview(preview, selected[0]);
                value.setText(String.format("#%06X", selected[0] & 0xFFFFFF));
            });
            swatches.add(swatch);
            swatchColors.add(color);
            grid.addView(swatch);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The palette scrolls inside a fixed 330 dp area, which keeps the dialog height bounded.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(330)));

        TextView hint = new TextView(context);
        hint.setTextSize(12f);
        hint.setText("点色块即可选中；「恢复默认」= 用回默认色");
        hint.setPadding(0, dp(6), 0, 0);
        root.addView(hint);

        for (int i = 0; i < swatches.size(); i++) {
            // Only a swatch exactly equal to the starting colour is outlined; a stored colour that
            // is not in the palette outlines none.
            paintSwatch(swatches.get(i), swatchColors.get(i), swatchColors.get(i) == initial);
        }
        paintPreview(preview, initial);
        value.setText(String.format("#%06X", initial & 0xFFFFFF));

        new AlertDialog.Builder(context)
                .setTitle(textColor ? "选择文字颜色" : "选择背景颜色")
                .setView(root)
                .setPositiveButton("确定", (d, w) -> applyCustomColor(textColor, selected[0] | 0xFF000000))
                .setNeutralButton("恢复默认", (d, w) -> applyCustomColor(textColor, Integer.MIN_VALUE))
                .setNegativeButton("取消", null)
                .show();
    }

    private void paintSwatch(View swatch, int color, boolean selected) {
        if (swatch == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(7));
        drawable.setColor(color);
        // The selected swatch gets a 3 dp blue border, and the others a thin grey one.
        drawable.setStroke(dp(selected ? 3 : 1), selected ? 0xFF1E88E5 : 0x40888888);
        swatch.setBackground(drawable);
    }

    private void paintPreview(View preview, int color) {
        if (preview == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(8));
        drawable.setColor(color);
        drawable.setStroke(dp(1), 0x55888888);
        preview.setBackground(drawable);
    }

    private void applyCustomColor(boolean textColor, int color) {
        Context c = ctx();
        if (c == null) return;
        // Either choice, including restoring the default, also turns follow theme off below, so
        // the chosen colour takes effect.
        if (textColor) StatusWidgetFields.saveCustomTextColor(c, color);
        else StatusWidgetFields.saveCustomBgColor(c, color);
        boolean label = labelSwitch != null && labelSwitch.isChecked();
        boolean icon = iconSwitch != null && iconSwitch.isChecked();
        boolean bold = boldSwitch != null && boldSwitch.isChecked();
        // The flags are saved with theme false, and the switch is unchecked under suppress so that
        // its listener does not call applyDisplay.
        StatusWidgetFields.saveDisplayFlags(c, label, icon, bold, false);
        suppress = true;
        try {
            if (themeSwitch != null) themeSwitch.setChecked(false);
        } finally {
            suppress = false;
        }
        updateColorChips();
        rebuildTopBar();
    }

    private void applyBgAlpha(int alpha) {
        Context c = ctx();
        if (c == null) return;
        // Persists the alpha first, then pushes the same value live.
        StatusWidgetFields.saveBgAlpha(c, alpha);
        applyBgAlphaLive(alpha);
    }

    /** 实时下发背景透明度（不保存）。 */
    private void applyBgAlphaLive(int alpha) {
        final Context c = ctx();
        if (c == null) return;
        // The running accessibility service gets the update directly; otherwise it is sent as a
        // request to StatusWidgetHostService. applyOffsetLive, rebuildTopBar, apply and
        // saveAndRefresh use the same routing.
        KeepAliveAccessibilityService svc = KeepAliveAccessibilityService.get();
        if (svc != null) svc.updateWidgetBgAlpha(alpha);
        else StatusWidgetHostService.requestBgAlpha(c, alpha);
    }

    // offset 区间随屏宽伸缩：progress = halfRange + dp。
    private static final int OFFSET_HALF_RANGE_MIN = 120; // offsetHalfRangeDp 的下限
    // 拖动中 |dp| ≤ 3 视为居中。
    private static final int SNAP_TO_CENTER_DP = 3;

    private int offsetDpOf(int progress) {
        // Inverse of progress = half + dp; for example, progress 175 with a half range of 205
        // gives -30.
        return progress - offsetHalfRangeDp();
    }

    /** 当前屏宽（dp）的一半，作滑条中点；offset 区间 = [-half, +half]。
     *  不小于 OFFSET_HALF_RANGE_MIN。 */
    private int offsetHalfRangeDp() {
        // Falls back to 120 when screenWidthDp is 0 or the resources lookup throws, for example
        // when the fragment is not attached.
        int half = OFFSET_HALF_RANGE_MIN;
        try {
            int sw = getResources().getConfiguration().screenWidthDp;
            if (sw > 0) half = Math.max(OFFSET_HALF_RANGE_MIN, sw / 2);
        } catch (Throwable ignored) {
        }
        return half;
    }

    private static String offsetLabel(int dp) {
        // Example: 0 gives "居中", 12 gives "+12dp", and -8 gives "-8dp", where the minus comes from
        // the int itself.
        if (dp == 0) return "居中";
        return (dp > 0 ? "+" : "") + dp + "dp";
    }

    private void applyOffset(int dp) {
        final Context c = ctx();
        if (c == null) return;
        // Saved first, so the widget can be rebuilt from storage with the same value that is
        // pushed live.
        StatusWidgetFields.saveOffsetDp(c, dp);
        applyOffsetLive(dp);
    }

    /** 实时下发位置偏移（不保存）。 */
    private void applyOffsetLive(int dp) {
        final Context c = ctx();
        if (c == null) return;
        KeepAliveAccessibilityService svc = KeepAliveAccessibilityService.get();
        if (svc != null) svc.updateWidgetOffset(dp);
        else StatusWidgetHostService.requestOffset(c, dp);
    }

    /** 显示设置改动后重建顶部小组件（仅在小组件开启时）。 */
    private void rebuildTopBar() {
        final Context c = ctx();
        if (c == null) return;
        // When the widget is disabled, the display change stays in storage and is used the next
        // time it is shown.
        if (!KeepAliveService.isStatusWidgetEnabled(c)) return;
        KeepAliveAccessibilityService svc = KeepAliveAccessibilityService.get();
        if (svc != null) svc.rebuildWidget();
        else StatusWidgetHostService.requestRebuild(c);
    }

    private void apply(boolean enabled) {
        final Context c = ctx();
        if (c == null) return;
        try {
            // The flag is persisted and applyStatusWidget is called before the widget is shown or
            // hidden; any exception is swallowed and the switch stays where the user left it.
            KeepAliveService.setStatusWidgetEnabled(c, enabled);
            KeepAliveService.applyStatusWidget(c);
            KeepAliveAccessibilityService svc = KeepAliveAccessibilityService.get();
            if (svc != null) {
                if (enabled) svc.showWidget();
                else svc.hideWidget();
            } else if (enabled) {
                // 无障碍服务不可用时交给 StatusWidgetHostService
                StatusWidgetHostService.requestShow(c);
            } else {
                StatusWidgetHostService.requestHide(c);
            }
            // When called from the switch listener, the state already matches, so setChecked
            // raises no second callback.
            if (statusSwitch != null) statusSwitch.setChecked(enabled);
        } catch (Throwable ignored) {
        }
    }

    // ==== 字段列表构建 ====

    private void buildFieldList() {
        final Context c = ctx();
        if (c == null || fieldList == null) return;
        // Each call starts its own worker thread that loads the metric table, the saved entries,
        // the configured flag and the current values, then posts the render to the main thread.
        new Thread(() -> {
            List<String[]> list = MetricsLoader.getMetricsTable(c);
            List<String[]> saved = StatusWidgetFields.loadEntries(c);
            boolean configured = StatusWidgetFields.isConfigured(c);
            Map<String, String> values = readValues(c, list);
            uiHandler.post(() -> renderFields(c, list, saved, configured, values));
        }, "status-fields").start();
    }

    private java.util.Map<String, String> readValues(Context c, List<String[]> list) {
        // Values are keyed exactly as renderFields builds entry keys: builtin names unchanged,
        // known metrics as keyOf(row[2], row[3]), and unknown fields as keyOf("", name) with an
        // empty value.
        java.util.Map<String, String> values = new HashMap<>();
        String dateValue = StatusWidgetFields.dateText();
        String clockValue = StatusWidgetFields.clockText();
        for (String[] def : StatusWidgetFields.ALLOWED_FIELDS) {
            String name = def[1];
            if (name.startsWith("builtin:")) {
                // The clock gets clockText and drive time gets the formatted elapsed seconds; any
                // other builtin falls back to dateText.
                values.put(name, "builtin:clock".equals(name) ? clockValue
                        : StatusWidgetFields.isBuiltinDriveTime(name)
                        ? com.raldedex.gcszs.audio.DriveTimer.format(com.raldedex.gcszs.audio.DriveTimer.elapsedSeconds(c))
                        : dateValue);
                continue;
            }
            String[] row = findMetric(list, name);
            if (row == null) {
                values.put(StatusWidgetFields.keyOf("", name), "");
                continue;
            }
            String key = StatusWidgetFields.keyOf(row[2], row[3]);
            String v = MetricReader.read(c, row, null);
            String unit = MetricReader.unitOf(row);
            // A "--" reading from a row whose column 5 is "sent8191" is shown as "0" with the
            // row's unit.
            if ("--".equals(v) && "sent8191".equals(row[5])) {
                values.put(key, MetricReader.withUnit("0", unit));
            } else {
                values.put(key, MetricReader.withUnit(v, unit));
            }
        }
        return values;
    }

    private void startValueRefresh() {
        // Stopping first ensures that only one ticker runs; the first refresh happens two seconds
        // after resume, and each run schedules the next one.
        stopValueRefresh();
        valueTicker = new Runnable() {
            @Override public void run() {
                refreshValues();
                uiHandler.postDelayed(this, 2000);
            }
        };
        uiHandler.postDelayed(valueTicker, 2000);
    }

    private void stopValueRefresh() {
        if (valueTicker != null) {
            uiHandler.removeCallbacks(valueTicker);
            valueTicker = null;
        }
    }

    private void refreshValues() {
        final Context c = ctx();
        if (c == null || adapter == null) return;
        // The entries are copied on the main thread so the worker never iterates the adapter's
        // live list.
        final List<StatusWidgetFieldAdapter.Entry> snapshot = new ArrayList<>(adapter.items());
        new Thread(() -> {
            java.util.Map<String, String> values = new HashMap<>();
            String dateValue = StatusWidgetFields.dateText();
            String clockValue = StatusWidgetFields.clockText();
            List<String[]> list = MetricsLoader.getMetricsTable(c);
            for (StatusWidgetFieldAdapter.Entry e : snapshot) {
                if (e == null) continue;
                // Date, clock and drive time are computed before the availability check, so they
                // refresh even for entries marked unavailable.
                if (StatusWidgetFields.isBuiltinTime(e.key)) {
                    values.put(e.key, dateValue);
                    continue;
                }
                if (StatusWidgetFields.isClockKey(e.key)) {
                    values.put(e.key, clockValue);
                    continue;
                }
                // 行驶时间在 available 检查之前实时计算。
                if (StatusWidgetFields.isDriveTimeKey(e.key)) {
                    values.put(e.key, com.raldedex.gcszs.audio.DriveTimer.format(
                            com.raldedex.gcszs.audio.DriveTimer.elapsedSeconds(c)));
                    continue;
                }
                if (!e.available) {
                    values.put(e.key, "");
                    continue;
                }
                String field = StatusWidgetFields.nameOf(e.key);
                String[] row = findMetric(list, field);
                // Here a missing metric row shows "--", while an unavailable entry shows an empty
                // value.
                if (row == null) {
                    values.put(e.key, "--");
                    continue;
                }
                String v = MetricReader.read(c, row, null);
                String unit = MetricReader.unitOf(row);
                if ("--".equals(v) && "sent8191".equals(row[5])) {
                    values.put(e.key, MetricReader.withUnit("0", unit));
                } else {
                    values.put(e.key, MetricReader.withUnit(v, unit));
                }
            }
            uiHandler.post(() -> {
                if (adapter == null) return;
                List<String> keys = new ArrayList<>();
                List<String> vals = new ArrayList<>();
                for (StatusWidgetFieldAdapter.Entry e : snapshot) {
                    if (e == null) continue;
                    // Only keys that received a value are sent, in snapshot order.
                    String v = values.get(e.key);
                    if (v == null) continue;
                    keys.add(e.key);
                    vals.add(v);
                }
                adapter.updateValues(keys, vals, draggingActive);
            });
        }, "status-values").start();
    }

    /**
     * Passed to adapter.updateValues on each refresh.
     */
    private boolean draggingActive;

    private void renderFields(Context c, List<String[]> list, List<String[]> saved,
                              boolean configured, java.util.Map<String, String> values) {
        if (adapter == null || getContext() == null) return;
        // 已保存列表为空时不渲染；saved == null 时按默认顺序出全量字段。
        if (saved != null && saved.isEmpty()) return;
        // One entry is built per ALLOWED_FIELDS definition, in definition order, before any saved
        // order is applied.
        List<StatusWidgetFieldAdapter.Entry> entries = new ArrayList<>();
        for (String[] def : StatusWidgetFields.ALLOWED_FIELDS) {
            String label = def[0];
            String field = def[1];
            StatusWidgetFieldAdapter.Entry e = new StatusWidgetFieldAdapter.Entry();
            e.label = label;
            if (field.startsWith("builtin:")) {
                e.key = field;
                e.unit = "";
                if (StatusWidgetFields.isClockKey(field)) e.icon = com.raldedex.gcszs.floatball.StatusIconMap.iconFor("时间");
                // 行驶时间图标
                else if (StatusWidgetFields.isBuiltinDriveTime(field)) e.icon = com.raldedex.gcszs.floatball.StatusIconMap.iconFor("本次行驶时间");
                else e.icon = com.raldedex.gcszs.floatball.StatusIconMap.iconFor("日期");
                e.available = true;
            } else {
                String[] row = findMetric(list, field);
                if (row != null) {
                    e.key = StatusWidgetFields.keyOf(row[2], row[3]);
                    // The unit comes from column 4 of the metric row, and null becomes empty.
                    e.unit = row[4] == null ? "" : row[4];
                    e.icon = com.raldedex.gcszs.floatball.StatusIconMap.iconFor(row[3]);
                    e.available = true;
                } else {
                    // A field without a metric row still gets an entry, marked unavailable, so it
                    // can keep its place in the order.
                    e.key = StatusWidgetFields.keyOf("", field);
                    e.unit = "";
                    e.icon = com.raldedex.gcszs.floatball.StatusIconMap.iconFor(field);
                    e.available = false;
                }
            }
            if (values != null) {
                String v = values.get(e.key);
                e.value = v == null ? "" : v;
            }
            // When nothing has been configured, only builtin time entries start enabled; otherwise
            // every entry starts off until a saved row turns it on.
            e.enabled = !configured && StatusWidgetFields.isBuiltinTime(e.key);
            entries.add(e);
        }
        // Example: saved [B:1, A:0] with entries A, B, C gives B on, A off, then C with its
        // default flag. Each matched entry is removed, so duplicate saved rows cannot match twice,
        // and rows that match nothing are skipped.
        if (saved != null) {
            List<StatusWidgetFieldAdapter.Entry> ordered = new ArrayList<>();
            for (String[] row : saved) {
                for (int i = 0; i < entries.size(); i++) {
                    StatusWidgetFieldAdapter.Entry e = entries.get(i);
                    if (sameField(e.key, row[0])) {
                        e.enabled = "1".equals(row[1]);
                        ordered.add(e);
                        entries.remove(i);
                        break;
                    }
                }
            }
            ordered.addAll(entries);
            entries = ordered;
        }
        // Submitted under suppress so that toggle callbacks fired while binding do not save.
        suppress = true;
        try {
            adapter.submit(entries);
        } finally {
            suppress = false;
        }
        // adapter.submit 后 item 数可能变了 → 重算 RecyclerView 高度。
        fitListHeight(entries.size());
    }

    private boolean sameField(String a, String b) {
        if (a == null || b == null) return false;
        // Matching is looser than equality: an exact key match, any two drive-time keys, the same
        // non-empty name from nameOf, or the same non-empty label from labelOf.
        if (a.equals(b)) return true;
        // 行驶时间的各种 key 视为同一字段。
        if (StatusWidgetFields.isDriveTimeKey(a) && StatusWidgetFields.isDriveTimeKey(b)) return true;
        String nameA = StatusWidgetFields.nameOf(a);
        String nameB = StatusWidgetFields.nameOf(b);
        if (!nameA.isEmpty() && nameA.equals(nameB)) return true;
        String labelA = StatusWidgetFields.labelOf(nameA);
        String labelB = StatusWidgetFields.labelOf(nameB);
        return !labelA.isEmpty() && labelA.equals(labelB);
    }

    private String[] findMetric(List<String[]> list, String field) {
        if (list != null) {
            // Candidate names are tried in order, so an earlier candidate wins over a row's
            // position in the table; rows with fewer than 7 columns are skipped.
            for (String candidate : StatusWidgetFields.candidateNames(field)) {
                for (String[] row : list) {
                    if (row == null || row.length < 7) continue;
                    String name = row[3];
                    if (name == null || !candidate.equals(name)) continue;
                    return row;
                }
            }
        }
        // With no table row, StatusWidgetFields.localMetric supplies the row, and callers handle a
        // null result.
        return StatusWidgetFields.localMetric(field);
    }

    /**
     * 当前开启的字段项数（含时间项）。
     */
    private int enabledCount() {
        if (adapter == null) return 0;
        int n = 0;
        // Counts the adapter's current items, builtin time entries included.
        for (StatusWidgetFieldAdapter.Entry e : adapter.items()) if (e.enabled) n++;
        return n;
    }

    private void saveAndRefresh() {
        final Context c = ctx();
        if (c == null || adapter == null) return;
        // An empty list returns before saving, so an empty adapter never overwrites the stored
        // entries.
        if (adapter.items().isEmpty()) return;
        List<String[]> rows = new ArrayList<>();
        // Rows are saved in display order as key plus "1" or "0", which renderFields later reads
        // back as the order and the enabled flags.
        for (StatusWidgetFieldAdapter.Entry e : adapter.items()) rows.add(new String[]{e.key, e.enabled ? "1" : "0"});
        try {
            StatusWidgetFields.saveEntries(c, rows);
            // The widget is rebuilt only while it is enabled; any exception from saving or
            // rebuilding is swallowed.
            if (KeepAliveService.isStatusWidgetEnabled(c)) {
                KeepAliveAccessibilityService svc = KeepAliveAccessibilityService.get();
                if (svc != null) svc.rebuildWidget();
                else StatusWidgetHostService.requestRebuild(c);
            }
        } catch (Throwable ignored) {
        }
    }
}
