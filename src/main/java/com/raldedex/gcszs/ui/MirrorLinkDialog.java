/*
 * Builds two Android dialogs for the mirror linkage settings, and stores all choices through
 * MirrorLinkRules. The first dialog has a master switch and four tiles, one per view. Each tile
 * has its own switch and opens a second dialog for that view. The master and tile switches save as
 * soon as they change. The second dialog instead keeps its condition flags, brake percentage and
 * speed bounds in local arrays, and writes them only when the confirm button is pressed. Every
 * saved change calls the optional onChange callback, so the caller can re-read the rules.
 */
package com.raldedex.gcszs.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.mirror.MirrorLinkRules;
import com.raldedex.gcszs.mirror.MirrorStage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 联动设置弹窗。
 *
 * <p>第一层只显示总开关和前/后/左/右画面；第二层可以为每一路画面
 * 单独设置信号条件、刹车力度与车速条件。车速滑块支持直接拖动选择
 * 不同数值，最低/最高可独立设置或通过 0 关闭对应边界。</p>
 */
public final class MirrorLinkDialog {

    private final Context ctx;
    /**
     * Callback run after any saved change. It may be null, and notifyChanged checks for that.
     */
    private final Runnable onChange;
    /**
     * Display density, read once. dp() uses it to turn dp values into pixels.
     */
    private final float density;

    /**
     * Theme colours are resolved once in the constructor, so every view built by this instance
     * uses the same values.
     */
    private int C_PRIMARY, C_SECONDARY, C_ACCENT, C_DISABLED, C_ON_ACCENT, C_STROKE;

    private MirrorLinkDialog(Context ctx, Runnable onChange) {
        this.ctx = ctx;
        this.onChange = onChange;
        this.density = ctx.getResources().getDisplayMetrics().density;
        C_PRIMARY = ctx.getColor(R.color.text_primary);
        C_SECONDARY = ctx.getColor(R.color.text_secondary);
        C_ACCENT = ctx.getColor(R.color.accent);
        C_DISABLED = ctx.getColor(R.color.text_muted);
        C_ON_ACCENT = ctx.getColor(R.color.linkage_on_accent);
        C_STROKE = ctx.getColor(R.color.linkage_stroke_soft);
    }

    /**
     * Each call makes a new instance, so no view or edit state carries over between openings.
     */
    public static void show(Context context, Runnable onChange) {
        new MirrorLinkDialog(context, onChange).showList();
    }

    private final java.util.List<Runnable> tileRefresh = new java.util.ArrayList<>();

    /**
     * Any Throwable from the callback is swallowed, so a failing listener cannot interrupt a
     * switch handler or stop a dialog from being dismissed.
     */
    private void notifyChanged() {
        if (onChange != null) try { onChange.run(); } catch (Throwable ignored) {}
    }

    /**
     * Builds the first-level dialog. The layout is header, divider, a scrolling body with the
     * master row and a 2×2 tile grid, another divider, then the action buttons. It is shown at a
     * fixed fraction of the screen.
     */
    private void showList() {
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(true);

        LinearLayout root = dialogPanel();
        addHeader(root, "设置联动", "四路画面 · 每路单独设条件、刹车力度和车速", d);
        addDivider(root, 16, 0);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);

        // 总开关行
        LinearLayout master = new LinearLayout(ctx);
        master.setOrientation(LinearLayout.HORIZONTAL);
        master.setGravity(Gravity.CENTER_VERTICAL);
        master.setBackgroundResource(R.drawable.card_dark_bg);
        master.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
        mlp.topMargin = dp(14);
        body.addView(master, mlp);
        LinearLayout mleft = new LinearLayout(ctx);
        mleft.setOrientation(LinearLayout.VERTICAL);
        mleft.addView(uiText("启用画面联动", 16, C_PRIMARY, true));
        TextView mSub = uiText("关掉后四路都不再因车况自动弹出，各路设置保留", 12.5f, C_SECONDARY, false);
        LinearLayout.LayoutParams sub = new LinearLayout.LayoutParams(-2, -2);
        sub.topMargin = dp(4);
        mleft.addView(mSub, sub);
        master.addView(mleft, new LinearLayout.LayoutParams(0, -2, 1f));
        SwitchCompat mSwitch = new SwitchCompat(ctx);
        mSwitch.setChecked(MirrorLinkRules.masterEnabled(ctx));
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(-2, -2);
        swLp.setMarginStart(dp(12));
        master.addView(mSwitch, swLp);
        // The master switch writes straight to MirrorLinkRules. Closing the dialog does not undo
        // it.
        mSwitch.setOnCheckedChangeListener((button, checked) -> {
            MirrorLinkRules.setMasterEnabled(ctx, checked);
            for (Runnable r : tileRefresh) r.run();
            notifyChanged();
        });

        body.addView(sectionTitle("四路画面"));
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        for (int row = 0; row < 2; row++) {
            LinearLayout tr = new LinearLayout(ctx);
            tr.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 2; col++) {
                // Tiles are filled row by row from SIDES indices 0–3, so the on-screen order
                // follows the order of that array. SIDES must have at least four entries.
                int side = MirrorLinkRules.SIDES[row * 2 + col];
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                // Only the second column gets a start margin, and only the second row gets a top
                // margin, which leaves a 10dp gap between tiles and none on the outer edges.
                lp.setMargins(col == 0 ? 0 : dp(10), row == 0 ? 0 : dp(10), 0, 0);
                tr.addView(tile(side), lp);
            }
            grid.addView(tr);
        }
        body.addView(grid);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 makes the scroll area take whatever height is left between
        // the header and the action row, so long content scrolls while the buttons stay visible.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        addDivider(root, 14, 14);
        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // A weighted empty view pushes both buttons to the end of the row.
        actions.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView cancel = makeTile("关闭", 46);
        LinearLayout.LayoutParams cnl = new LinearLayout.LayoutParams(dp(100), dp(46));
        cnl.setMarginEnd(dp(10));
        actions.addView(cancel, cnl);
        cancel.setOnClickListener(v -> d.dismiss());
        TextView done = makePrimaryButton("完成", 46);
        actions.addView(done, new LinearLayout.LayoutParams(dp(148), dp(46)));
        // Every change here was already saved by the switches, so 完成 only fires the callback once
        // more and then closes.
        done.setOnClickListener(v -> { notifyChanged(); d.dismiss(); });
        root.addView(actions);
        d.setContentView(root);
        showStyled(d, 0.72f, 0.84f);
    }

    /**
     * Builds one view's tile. The accent background and title colour need both the view's own flag
     * and the master flag. The small state label follows the view's own flag only. Tapping the
     * tile, outside its switch, opens showSide for the view.
     */
    private View tile(int side) {
        boolean on = MirrorLinkRules.sideEnabled(ctx, side);
        boolean master = MirrorLinkRules.masterEnabled(ctx);
        LinearLayout tile = new LinearLayout(ctx);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setBackground(tileBg(on && master));
        tile.setPadding(dp(12), dp(9), dp(12), dp(10));
        tile.setClickable(true);
        tile.setFocusable(true);

        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = uiText(labelOf(side) + "侧画面", 15.5f, on && master ? C_ACCENT : C_PRIMARY, true);
        title.setSingleLine(true);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout state = new LinearLayout(ctx);
        state.setOrientation(LinearLayout.HORIZONTAL);
        state.setGravity(Gravity.CENTER_VERTICAL);
        state.setBackgroundResource(R.drawable.linkage_tile_state);
        state.setPadding(dp(8), 0, dp(8), 0);
        TextView stateText = uiText(on ? "已联动" : "已关闭", 9f, C_SECONDARY, false);
        Switch sw = new Switch(ctx);
        styleTileSwitch(sw);
        sw.setChecked(on);
        sw.setOnCheckedChangeListener((button, checked) -> {
            MirrorLinkRules.setSideEnabled(ctx, side, checked);
            // The tile refresh reads the side and master flags as stored now, not as they were
            // when the tile was built.
            for (Runnable r : tileRefresh) r.run();
            stateText.setText(checked ? "已联动" : "已关闭");
            notifyChanged();
        });
        top.addView(sw, new LinearLayout.LayoutParams(-2, -2));
        tile.addView(top);
        LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(-1, dp(24));
        stateLp.topMargin = dp(6);
        tile.addView(state, stateLp);
        state.addView(stateText, new LinearLayout.LayoutParams(0, -2, 1f));
        // The rule summary is shown in the muted colour when it begins with 未联动, and in the accent
        // colour otherwise.
        String summary = MirrorLinkRules.summary(ctx, side);
        TextView summaryText = uiText(summary, 11f,
                summary.startsWith("未联动") ? C_SECONDARY : C_ACCENT, true);
        summaryText.setSingleLine(true);
        summaryText.setEllipsize(TextUtils.TruncateAt.END);
        state.addView(summaryText);
        // The last line shows where the view is projected and its size and position, as built by
        // summaryOf.
        TextView target = uiText(summaryOf(side), 10f, C_SECONDARY, false);
        target.setSingleLine(true);
        target.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams targetLp = new LinearLayout.LayoutParams(-1, -2);
        targetLp.topMargin = dp(6);
        tile.addView(target, targetLp);

        // Recolours the tile and its rule summary after its switch, the master switch or the
        // per-view dialog.
        tileRefresh.add(() -> {
            boolean lit = MirrorLinkRules.sideEnabled(ctx, side) && MirrorLinkRules.masterEnabled(ctx);
            tile.setBackground(tileBg(lit));
            title.setTextColor(lit ? C_ACCENT : C_PRIMARY);
            String now = MirrorLinkRules.summary(ctx, side);
            summaryText.setText(now);
            summaryText.setTextColor(now.startsWith("未联动") ? C_SECONDARY : C_ACCENT);
        });
        tile.setOnClickListener(v -> showSide(side));
        return tile;
    }

    /**
     * Builds the per-view dialog. The eight condition flags, brake percentage and speed bounds are
     * copied into local arrays. The chips and sliders edit only these copies, and 确定 writes them
     * all back in one go. 取消, the close icon and touching outside all discard the edits.
     */
    private void showSide(int side) {
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(true);

        LinearLayout root = dialogPanel();
        addHeader(root, labelOf(side) + "侧画面", summaryOf(side) + " · 联动设置", d);
        addDivider(root, 16, 0);

        // There is one flag per SRC_IDS entry, and its index matches SRC_SHORT and CHIP_ORDER. The
        // chip handlers refer to entries BRAKE_IDX, 0 and 1 by their fixed position.
        boolean[] cond = new boolean[MirrorLinkRules.SRC_IDS.length];
        for (int i = 0; i < cond.length; i++)
            cond[i] = MirrorLinkRules.isOn(ctx, MirrorLinkRules.SRC_IDS[i], side);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        // Single-element arrays let the lambdas change values that are read later by the confirm
        // handler.
        int[] brakePctBox = {MirrorLinkRules.brakePct(ctx, side)};
        // The brake slider runs from 0 to 100 in steps of 5. It is built before the chips so that
        // the brake chip's handler can enable or disable it.
        View brakeSlider = sliderCard("踏板开度 ≥", "%", 0, 100, brakePctBox[0], 5,
                v -> brakePctBox[0] = v);

        body.addView(sectionTitle("联动条件"));
        // The speed-sync action is assigned only after the speed card exists. The chip handlers
        // are set up before that, so they read it through this holder and check it for null.
        final Runnable[] syncSpeed = new Runnable[1];
        TextView[] chipViews = new TextView[MirrorLinkRules.SRC_IDS.length];
        List<Integer> order = new ArrayList<>();
        for (int idx : CHIP_ORDER) order.add(idx);
        LinearLayout row = null;
        int inRow = 0;
        // Chips go four to a row. A new row starts whenever inRow returns to 0, and every row
        // after the first gets a 10dp top margin. With eight entries this gives two rows:
        // left/right turn and both blind spots, then both doors, hazard and brake.
        for (int n = 0; n < order.size(); n++) {
            if (inRow == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                if (n > 0) rlp.topMargin = dp(10);
                body.addView(row, rlp);
            }
            final int i = order.get(n);
            TextView chip = makeTile(SRC_SHORT[i], 46);
            applyTile(chip, cond[i], false);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, dp(46), 1f);
            clp.setMargins(inRow == 0 ? 0 : dp(8), 0, 0, 0);
            row.addView(chip, clp);
            chip.setOnClickListener(v -> {
                // A tap only flips the local copy and restyles the chip. Nothing is saved until
                // 确定.
                cond[i] = !cond[i];
                applyTile(chipViews[i], cond[i], false);
                // 第 7 项为刹车
                if (i == MirrorLinkRules.BRAKE_IDX) setCardEnabled(brakeSlider, cond[i]);
                if (syncSpeed[0] != null) syncSpeed[0].run();
            });
            chipViews[i] = chip;
            if (++inRow == 4) inRow = 0;
        }

        body.addView(sectionTitle("刹车力度"));
        // The brake card starts enabled or disabled to match the stored brake flag.
        setCardEnabled(brakeSlider, cond[MirrorLinkRules.BRAKE_IDX]);
        body.addView(brakeSlider);

        body.addView(sectionTitle("车速条件（只对左右转向灯生效）"));
        // A bound of 0 or below means no limit on that side, as shown by speedText and
        // speedValueText.
        int[] minBox = {MirrorLinkRules.speedMinKmh(ctx, side)};
        int[] maxBox = {MirrorLinkRules.speedMaxKmh(ctx, side)};
        TextView speedInfo = uiText(speedText(minBox[0], maxBox[0]), 10.5f, C_SECONDARY, false);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(-1, -2);
        infoLp.topMargin = dp(8);
        infoLp.bottomMargin = dp(8);
        LinearLayout speedCard = new LinearLayout(ctx);
        speedCard.setOrientation(LinearLayout.VERTICAL);
        speedCard.setBackgroundResource(R.drawable.card_dark_bg);
        speedCard.setPadding(dp(14), dp(10), dp(14), dp(6));
        LinearLayout.LayoutParams speedCardLp = new LinearLayout.LayoutParams(-1, -2);
        speedCardLp.topMargin = dp(8);
        speedCard.setLayoutParams(speedCardLp);
        SpeedRow[] minRow = new SpeedRow[1];
        SpeedRow[] maxRow = new SpeedRow[1];
        // Moving the minimum above a set maximum drags the maximum up with it, for example min 80
        // against max 60 makes both 80. A maximum of 0 means no limit, so it is left alone.
        minRow[0] = addSpeedRow(speedCard, "最低车速", minBox[0], v -> {
            minBox[0] = v;
            if (maxBox[0] > 0 && v > maxBox[0]) {
                maxBox[0] = v;
                // setValue moves the other bar, which can run that bar's own listener. The values
                // are now equal, so its opposite check does not fire and the two rows do not keep
                // updating each other.
                maxRow[0].setValue(v);
            }
            speedInfo.setText(speedText(minBox[0], maxBox[0]));
        });
        // Setting a non-zero maximum below the minimum pulls the minimum down, for example max 40
        // against min 60 makes both 40. Setting the maximum to 0 removes the upper bound and
        // leaves the minimum as it is.
        maxRow[0] = addSpeedRow(speedCard, "最高车速", maxBox[0], v -> {
            maxBox[0] = v;
            if (v > 0 && v < minBox[0]) {
                minBox[0] = v;
                minRow[0].setValue(v);
            }
            speedInfo.setText(speedText(minBox[0], maxBox[0]));
        });
        body.addView(speedCard);
        body.addView(speedInfo, infoLp);

        // 车速条件只在左/右转向（第 0、1 项）任一开启时可用
        syncSpeed[0] = () -> {
            boolean en = cond[0] || cond[1];
            setCardEnabled(speedCard, en);
            speedInfo.setAlpha(en ? 1f : 0.42f);
        };
        // Runs once so the speed card opens greyed or active to match the stored turn-signal
        // flags.
        syncSpeed[0].run();

        ScrollView scroll = new ScrollView(ctx);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        addDivider(root, 8, 8);
        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView cancel = makeTile("取消", 46);
        LinearLayout.LayoutParams cnl = new LinearLayout.LayoutParams(dp(100), dp(46));
        cnl.setMarginEnd(dp(10));
        actions.addView(cancel, cnl);
        cancel.setOnClickListener(v -> d.dismiss());
        TextView ok = makePrimaryButton("确定", 46);
        actions.addView(ok, new LinearLayout.LayoutParams(dp(148), dp(46)));
        // Writes every flag, even unchanged ones, then the brake percentage and both speed bounds,
        // and then calls the callback.
        ok.setOnClickListener(v -> {
            for (int i = 0; i < cond.length; i++)
                MirrorLinkRules.setOn(ctx, MirrorLinkRules.SRC_IDS[i], side, cond[i]);
            MirrorLinkRules.setBrakePct(ctx, side, brakePctBox[0]);
            MirrorLinkRules.setSpeedMinKmh(ctx, side, minBox[0]);
            MirrorLinkRules.setSpeedMaxKmh(ctx, side, maxBox[0]);
            for (Runnable r : tileRefresh) r.run();
            notifyChanged();
            d.dismiss();
        });
        root.addView(actions);
        d.setContentView(root);
        // Unlike the first dialog, this one is sized to its content, so a short settings list does
        // not leave empty space.
        showStyledFit(d, 0.76f, root, body, scroll);
    }

    /**
     * The 24dp side padding here is the same dp(48) that showStyledFit subtracts when it measures
     * the body width.
     */
    private LinearLayout dialogPanel() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.linkage_ui_panel);
        root.setPadding(dp(24), dp(14), dp(24), dp(10));
        return root;
    }

    /**
     * The header is an icon badge, a single-line ellipsized title and subtitle that take the free
     * width, and a close button that dismisses the given dialog.
     */
    private void addHeader(LinearLayout root, String title, String subtitle, Dialog dialog) {
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView wave = new ImageView(ctx);
        wave.setImageResource(R.drawable.linkage_ui_ic_wave);
        wave.setBackgroundResource(R.drawable.linkage_ui_badge);
        wave.setPadding(dp(8), dp(8), dp(8), dp(8));
        header.addView(wave, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView titleText = uiText(title, 22, C_PRIMARY, true);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(titleText);
        TextView sub = uiText(subtitle, 11, C_SECONDARY, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = dp(7);
        text.addView(sub, subLp);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1f);
        textLp.setMarginStart(dp(14));
        textLp.setMarginEnd(dp(14));
        header.addView(text, textLp);
        ImageView close = new ImageView(ctx);
        close.setImageResource(R.drawable.linkage_ui_ic_close);
        close.setPadding(dp(12), dp(12), dp(12), dp(12));
        close.setBackgroundResource(R.drawable.linkage_ui_option);
        close.setContentDescription("关闭弹窗");
        close.setFocusable(true);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));
        root.addView(header);
    }

    /**
     * Adds a 1dp full-width line in the stroke colour, with the given top and bottom margins in
     * dp.
     */
    private void addDivider(LinearLayout root, int topDp, int bottomDp) {
        View divider = new View(ctx);
        divider.setBackgroundColor(C_STROKE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.topMargin = dp(topDp);
        lp.bottomMargin = dp(bottomDp);
        root.addView(divider, lp);
    }

    private TextView sectionTitle(String text) {
        TextView tv = uiText(text, 12, C_PRIMARY, true);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(12);
        lp.bottomMargin = dp(10);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * The base button look: 13sp, single line, ellipsized, centred, clickable, with a minimum
     * height of heightDp.
     */
    private TextView makeTile(String text, int heightDp) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setMinHeight(dp(heightDp));
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(C_PRIMARY);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.linkage_ui_option);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setPadding(dp(6), 0, dp(6), 0);
        return tv;
    }

    private TextView makePrimaryButton(String text, int heightDp) {
        TextView tv = makeTile(text, heightDp);
        tv.setBackgroundResource(R.drawable.linkage_ui_primary);
        tv.setTextColor(C_ON_ACCENT);
        tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    /**
     * The disabled look takes priority over the on look. A chip that is disabled but on is still
     * drawn plain and in normal weight, and is not selected.
     */
    private void applyTile(TextView tv, boolean on, boolean disabled) {
        tv.setSelected(on && !disabled);
        tv.setTypeface(null, !on || disabled ? Typeface.NORMAL : Typeface.BOLD);
        if (disabled) {
            tv.setBackgroundResource(R.drawable.linkage_ui_disabled);
            tv.setTextColor(C_DISABLED);
        } else if (on) {
            tv.setBackgroundResource(R.drawable.linkage_ui_selected);
            tv.setTextColor(C_ACCENT);
        } else {
            tv.setBackgroundResource(R.drawable.linkage_ui_option);
            tv.setTextColor(C_PRIMARY);
        }
    }

    /**
     * The switch is scaled to 62% so it fits in the tile header. Scaling does not change its
     * layout size, so it keeps the space of a full-size switch.
     */
    private void styleTileSwitch(Switch sw) {
        sw.setPadding(0, 0, 0, 0);
        sw.setScaleX(0.62f);
        sw.setScaleY(0.62f);
    }

    /** 滑块卡片 */
    private View sliderCard(String title, String unit, int min, int max, int init,
                            int step, IntSetter setter) {
        // The SeekBar works in offsets from min, so its range is 0..max-min. The reported value is
        // min plus the offset, after snapping to the step.
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_dark_bg);
        card.setPadding(dp(14), dp(10), dp(14), dp(8));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = dp(8);
        card.setLayoutParams(clp);
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = uiText(title, 13, C_PRIMARY, false);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
        // The label starts with init as it is given, and the setter is not called until the bar
        // moves, so the holding array keeps init until then.
        TextView val = uiText(String.format(Locale.CHINA, "%d%s", init, unit), 13, C_ACCENT, true);
        val.setGravity(Gravity.END);
        top.addView(val);
        card.addView(top);
        SeekBar sb = new SeekBar(ctx);
        sb.setMax(max - min);
        // Clamps init - min into the bar's range. For min 0 and max 100, an init of 120 shows as
        // progress 100.
        sb.setProgress(Math.max(0, Math.min(max - min, init - min)));
        sb.setProgressTintList(ColorStateList.valueOf(C_ACCENT));
        sb.setThumbTintList(ColorStateList.valueOf(C_ACCENT));
        sb.setProgressBackgroundTintList(ColorStateList.valueOf(C_STROKE));
        sb.setPadding(0, dp(4), 0, 0);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Snaps to the nearest multiple of step. With step 5, progress 37 gives 7.4,
                // rounded to 7, so the value is 35. Progress 38 gives 7.6, rounded to 8, so the
                // value is 40. Only the reported value snaps. The thumb stays where it was
                // dragged.
                int snapped = step > 1 ? Math.round((float) progress / step) * step : progress;
                int v = Math.max(min, Math.min(max, min + snapped));
                val.setText(String.format(Locale.CHINA, "%d%s", v, unit));
                setter.set(v);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        card.addView(sb, new LinearLayout.LayoutParams(-1, dp(34)));
        SliderEdge.insetThumb(sb);
        return card;
    }

    /**
     * Adds one speed row to the card: a label with the current value, then a SeekBar from 0 to 150
     * km/h with no step. It returns a SpeedRow so the other bound's handler can move this bar.
     */
    private SpeedRow addSpeedRow(LinearLayout card, String title, int init, IntSetter setter) {
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(uiText(title, 13, C_PRIMARY, false), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView val = uiText(speedValueText(init), 13, C_ACCENT, true);
        val.setGravity(Gravity.END);
        top.addView(val);
        card.addView(top);
        SeekBar sb = new SeekBar(ctx);
        sb.setMax(150);
        // Progress is clamped to 0..150. Values outside that range cannot be shown on the bar.
        sb.setProgress(Math.max(0, Math.min(150, init)));
        sb.setProgressTintList(ColorStateList.valueOf(C_ACCENT));
        sb.setThumbTintList(ColorStateList.valueOf(C_ACCENT));
        sb.setProgressBackgroundTintList(ColorStateList.valueOf(C_STROKE));
        sb.setPadding(0, dp(2), 0, 0);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                val.setText(speedValueText(progress));
                setter.set(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        card.addView(sb, new LinearLayout.LayoutParams(-1, dp(30)));
        SliderEdge.insetThumb(sb);
        SpeedRow row = new SpeedRow(top, sb, val);
        // The bar already holds the same clamped value, so this mostly resets the label text.
        row.setValue(init);
        return row;
    }

    /**
     * Only the SeekBars inside the card are turned off, found recursively. The whole card is faded
     * to 42% alpha so its labels look inactive too.
     */
    private void setCardEnabled(View card, boolean en) {
        setBarsEnabled(card, en);
        card.setAlpha(en ? 1f : 0.42f);
    }
    private void setBarsEnabled(View v, boolean en) {
        if (v instanceof SeekBar) { v.setEnabled(en); return; }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) setBarsEnabled(g.getChildAt(i), en);
        }
    }

    private SeekBar findBar(View v) {
        if (v instanceof SeekBar) return (SeekBar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                SeekBar b = findBar(g.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Turns the two bounds into a sentence. For example min 30 and max 0 gives the "≥ 30 km/h"
     * wording, and min 20 and max 60 gives the range wording.
     */
    private static String speedText(int minKmh, int maxKmh) {
        if (minKmh <= 0 && maxKmh <= 0) return "当前不限车速，任意车速都会触发联动";
        if (maxKmh <= 0) return "当前设置：车速 ≥ " + minKmh + " km/h 时触发联动";
        if (minKmh <= 0) return "当前设置：车速 ≤ " + maxKmh + " km/h 时触发联动";
        return "当前设置：车速在 " + minKmh + "–" + maxKmh + " km/h 之间触发联动";
    }

    private static String speedValueText(int kmh) {
        return kmh <= 0 ? "不限" : kmh + " km/h";
    }

    /**
     * Measures the body's natural height at the final content width, adds the height and margins
     * of every other top-level child plus the root padding, and asks for that total. It caps the
     * total at the screen height below the status bar.
     */
    private void showStyledFit(Dialog d, float widthFrac, LinearLayout root,
                               LinearLayout body, ScrollView scroll) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int wantWidth = (int) (metrics.widthPixels * widthFrac);
        // The requested width is capped to leave at least 32dp of screen margin. For example, on a
        // 1280px screen at density 2, 0.76 gives 972, the cap is 1216, so the width is 972.
        int w = Math.min(wantWidth, Math.max(1, metrics.widthPixels - dp(32)));
        // UNSPECIFIED height lets the body report its full unscrolled height.
        int bodyHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        body.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, w - dp(48)),
                View.MeasureSpec.EXACTLY), bodyHeightSpec);
        int bodyNatural = body.getMeasuredHeight();
        // 外壳高度 = 各顶层子项的(测量高+外边距)之和 + 内边距（不含滚动视图）
        int chrome = root.getPaddingTop() + root.getPaddingBottom();
        int childWSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(1, w - root.getPaddingLeft() - root.getPaddingRight()),
                View.MeasureSpec.EXACTLY);
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            // The scroll view is skipped because its height comes from the weight. The body's
            // natural height stands in for it.
            if (c == scroll) continue;
            c.measure(childWSpec, bodyHeightSpec);
            ViewGroup.LayoutParams lp = c.getLayoutParams();
            // Only LinearLayout margins are counted. Any other kind of layout params adds 0.
            int mar = lp instanceof LinearLayout.LayoutParams
                    ? ((LinearLayout.LayoutParams) lp).topMargin
                    + ((LinearLayout.LayoutParams) lp).bottomMargin : 0;
            chrome += c.getMeasuredHeight() + mar;
        }
        // The extra 4dp is slack on top of the measured total. For example, chrome 300px plus body
        // 900px at density 2 gives 1208.
        int wantHeight = chrome + bodyNatural + dp(4);
        android.util.Log.i("CardashMirror", "linkDialog want=" + wantHeight
                + " content=" + bodyNatural + " chrome=" + chrome
                + " screenH=" + metrics.heightPixels + " width=" + w);
        // 先显示，再用 setLayout 设置确切像素高度，高度不超过状态栏以下的可用空间
        d.show();
        Window window = d.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        int statusH = statusBarHeight();
        int maxH = Math.max(1, metrics.heightPixels - statusH - dp(12));
        // If the content is taller than the space available, the weighted scroll view shrinks and
        // its body scrolls.
        int h = Math.min(wantHeight, maxH);
        android.util.Log.i("CardashMirror", "linkDialog set=" + h
                + " statusH=" + statusH + " maxH=" + maxH);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        window.setLayout(w, h);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.dimAmount = 0.64f;
        // With TOP gravity, the y offset places the dialog 4dp below the status bar.
        attrs.y = statusH + dp(4);
        window.setAttributes(attrs);
    }

    /**
     * The fixed-fraction form of showStyledFit. Width and height are fractions of the screen,
     * capped to leave 32dp of width and 24dp plus the status bar of height. The window is placed
     * 8dp below the status bar.
     */
    private void showStyled(Dialog d, float widthFrac, float heightFrac) {
        d.show();
        Window w = d.getWindow();
        if (w == null) return;
        w.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int statusBarHeight = statusBarHeight();
        int wantWidth = (int) (metrics.widthPixels * widthFrac);
        int width = Math.min(wantWidth, Math.max(1, metrics.widthPixels - dp(32)));
        int wantHeight = (int) (metrics.heightPixels * heightFrac);
        int height = Math.min(wantHeight,
                Math.max(1, metrics.heightPixels - statusBarHeight - dp(24)));
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        w.setLayout(width, height);
        WindowManager.LayoutParams attrs = w.getAttributes();
        attrs.dimAmount = 0.64f;
        attrs.y = statusBarHeight + dp(8);
        w.setAttributes(attrs);
    }

    /**
     * Looks up the platform status_bar_height dimension. If the lookup fails or gives 0, it uses
     * 32dp.
     */
    private int statusBarHeight() {
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            int h = ctx.getResources().getDimensionPixelSize(id);
            if (h > 0) return h;
        }
        return dp(32);
    }

    /**
     * The chip display order, by SRC_IDS index. Hazard (index 2) is moved to sit just before
     * brake.
     */
    private static final int[] CHIP_ORDER = {0, 1, 3, 4, 5, 6, 2, 7};
    private static final String[] SRC_SHORT = {"左转向", "右转向", "双闪", "左盲区", "右盲区", "左开门", "右开门", "刹车"};

    private Drawable tileBg(boolean on) {
        return ctx.getDrawable(on ? R.drawable.linkage_tile_on : R.drawable.linkage_tile_off);
    }

    /**
     * Reads the per-view target setting, falling back to the shared one and then to 0. When the
     * value is 1 the cluster size and position from MirrorStage are formatted, otherwise the
     * floating-window ones.
     */
    private String summaryOf(int side) {
        SharedPreferences p = ctx.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE);
        int fallback = p.getInt("mirror_show_target", 0);
        boolean in = p.getInt("mirror_show_target_" + MirrorLinkRules.tagOf(side), fallback) == 1;
        return in
                ? String.format(Locale.CHINA, "投仪表 %d%% · %d/%d",
                MirrorStage.clusterSizePct(ctx, side),
                MirrorStage.clusterXPct(ctx, side),
                MirrorStage.clusterYPct(ctx, side))
                : String.format(Locale.CHINA, "投中控 %d%% · %d/%d",
                MirrorStage.floatSizePct(ctx, side),
                MirrorStage.floatXPct(ctx, side),
                MirrorStage.floatYPct(ctx, side));
    }

    private TextView uiText(String text, float size, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, dp(9) is 13.5, which rounds to 14.
     */
    private int dp(float v) { return (int) (v * density + 0.5f); }

    /**
     * Any side value other than 1, 2 or 3, including 0, is shown as the left view.
     */
    private static String labelOf(int side) {
        switch (side) {
            case MirrorStage.SIDE_RIGHT: return "右";
            case MirrorStage.SIDE_FRONT: return "前";
            case MirrorStage.SIDE_REAR: return "后";
            default: return "左";
        }
    }

    /**
     * The receiver used by the slider helpers to pass each new integer back into the caller's
     * holder array.
     */
    private interface IntSetter { void set(int v); }

    /**
     * Holds one speed row's bar and value label, so the other bound's handler can move it from
     * code.
     */
    private static final class SpeedRow {
        final View view; final SeekBar bar; final TextView value;
        SpeedRow(View view, SeekBar bar, TextView value) {
            this.view = view; this.bar = bar; this.value = value;
        }
        void setValue(int kmh) {
            // The bar is clamped to 0..150, but the label shows the raw value through
            // speedValueText, where 0 or below reads as 不限.
            bar.setProgress(Math.max(0, Math.min(150, kmh)));
            value.setText(speedValueText(kmh));
        }
    }
}
