/*
 * Runs the electronic mirror settings page: four side tabs, per-side transform sliders, render
 * quality, camera source choice, and whether and where the picture is shown (overlay window or
 * cluster screen). startFlow creates a MirrorStage view only after the remote gate, consent and
 * camera permission all pass. The camera is then opened on a single worker thread and the result
 * is posted back to the main handler; stopFlow tears the stage down and nulls the field so late
 * results are dropped. Control callbacks write into the live stage or into per-side values stored
 * through MirrorStage's static setters, then push them to any showing window, while syncParams
 * reads everything back into the controls. The dragging, suppress and programmatic flags keep
 * those two directions from overwriting each other. wantOn, persisted under KEY_ON, decides
 * whether onResume restarts the pipeline that onPause always stops.
 */
package com.raldedex.gcszs.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.mirror.MirrorConsent;
import com.raldedex.gcszs.mirror.MirrorKeepOn;
import com.raldedex.gcszs.mirror.MirrorStage;
import com.raldedex.gcszs.mirror.RemoteMirrorGate;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * 其他页签 → <b>电子后视镜</b>（{@link R.layout#fragment_other_mirror}）。
 *
 * <p>前/后/左/右 切页；每个画面各自一套 yaw/pitch/roll/视野/镜头/翻转 + <b>渲染质量</b>（20~100%）
 * + <b>浮窗/仪表屏画面大小与位置</b>。<br>核心变换在 {@link MirrorStage}；显示效果可投到浮窗
 * （{@link MirrorFloatWindow}）或仪表屏（{@link ClusterMirrorWindow}）。</p>
 */
@SuppressWarnings("deprecation")
public class OtherMirrorFragment extends Fragment {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera prompt raised by
     * startFlow.
     */
    private static final int REQ_CAMERA = 3301;
    /**
     * Preferences file holding the page switch, the selected side and the per-side display
     * targets; opened once in onCreateView through the application context.
     */
    private static final String PREF = "vehicle_hailer_prefs";
    private static final String KEY_ON = "mirror_page_on";
    private static final String KEY_SIDE = "mirror_page_side";
    /**
     * Single display-target key shared by all sides; readTarget falls back to it when a side has
     * no key of its own from targetKey.
     */
    private static final String KEY_TARGET = "mirror_show_target";

    /**
     * TAB_LABELS[i] is the caption for side TAB_SIDES[i], so the two arrays must keep the same
     * order and length. labelOf, buildTabs and paintTabs all index them together, and tabViews has
     * only four slots.
     */
    private static final String[] TAB_LABELS = {"前侧画面", "后侧画面", "左侧画面", "右侧画面"};
    private static final int[] TAB_SIDES = {2, 3, 0, 1};
    /**
     * All five transform sliders share this resolution: progress 0..1000 is mapped linearly onto
     * each parameter's own float range in bindBar, and back again in setProgress.
     */
    private static final int BAR_MAX = 1000;
    /**
     * The quality bar stores an offset from QUALITY_MIN, so its max is 80 and progress 30 means
     * 50%.
     */
    private static final int QUALITY_MIN = 20;
    private static final int QUALITY_MAX = 100;
    /**
     * 浮窗画面比例：15~60%。
     */
    private static final int FLOAT_SIZE_MIN = 15;
    /**
     * The size bar max is FLOAT_SIZE_MAX - FLOAT_SIZE_MIN = 45 and its progress is an offset: a
     * stored size of 30 becomes progress 15 in syncCarLayout, and progress 15 reads back as 30 in
     * carSizeValue.
     */
    private static final int FLOAT_SIZE_MAX = 60;
    /**
     * Overlay presets use a fixed 45% size and 22% vertical position; only x changes, taken from
     * CAR_PRESET_X as left, centre or right.
     */
    private static final int CAR_PRESET_SIZE = 45;
    private static final int CAR_PRESET_Y = 22;
    private static final int[] CAR_PRESET_X = {0, 50, 100};

    /**
     * Cluster layout uses the same offset scheme: the size bar max is 80, so a stored size of 42
     * is shown as progress 22.
     */
    private static final int CLUSTER_SIZE_MIN = 20;
    private static final int CLUSTER_SIZE_MAX = 100;
    private static final int CLUSTER_PRESET_SIZE = 42;
    private static final int CLUSTER_PRESET_Y = 50;
    /**
     * Cluster presets keep a 2% margin from each edge rather than using 0 and 100.
     */
    private static final int[] CLUSTER_PRESET_X = {2, 50, 98};
    /**
     * 显示效果的目标：0=浮窗（{@link MirrorFloatWindow}）；1=仪表屏投屏（{@link ClusterMirrorWindow}）。
     * 按画面记入 prefs。
     */
    private static final int TARGET_CAR = 0;
    /**
     * readTarget maps any stored value other than TARGET_CLUSTER to TARGET_CAR, so a bad
     * preference value can only select the overlay.
     */
    private static final int TARGET_CLUSTER = 1;

    /**
     * Worker results, the sync debounce and overlay move callbacks all return to the UI thread
     * through this handler; onDestroyView clears everything still pending on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so camera opens run one at a time and off the main thread. It is created in
     * onCreateView and shut down and nulled in onDestroyView.
     */
    private ExecutorService worker;
    /**
     * Kept as the application context, so preference, gate and consent calls do not need the
     * fragment to be attached.
     */
    private Context appCtx;
    private SharedPreferences prefs;

    private SwitchCompat switchView;
    private FrameLayout stageFrame;
    private TextView hint;
    private TextView legalHint;
    /**
     * Filled by buildTabs in TAB_LABELS order; paintTabs skips empty slots.
     */
    private final TextView[] tabViews = new TextView[4];
    /**
     * Currently selected side. It is restored from KEY_SIDE, and every per-side read or write on
     * this page is keyed by it.
     */
    private int side = MirrorStage.SIDE_REAR;

    private TextView paramSide;
    private SeekBar yawBar, pitchBar, rollBar, viewBar, lensBar, qualityBar;
    private TextView yawVal, pitchVal, rollVal, viewVal, lensVal, qualityVal;
    private SeekBar carSizeBar, carXBar, carYBar;
    private SeekBar clusterSizeBar, clusterXBar, clusterYBar;
    private TextView carSizeVal, carXVal, carYVal;
    private TextView clusterSizeVal, clusterXVal, clusterYVal;
    private LinearLayout carParamsRow;
    private LinearLayout clusterParamsRow;
    private SwitchCompat flipSwitch, vflipSwitch;
    /** 程序化改主开关时不触发其回调。 */
    private boolean suppress;
    /** 用户手指正在拖滑条时不被 syncParams 轮询回弹。 */
    private boolean dragging;

    private TextView showBtn;
    private TextView targetCar;
    private TextView targetCluster;
    private TextView keepOnBtn;
    /**
     * Both windows are created lazily by showTarget and then reused; either may be null or hidden,
     * which is why every use checks for null and isShowing.
     */
    private MirrorFloatWindow floatWindow;
    private ClusterMirrorWindow clusterWindow;
    /**
     * Display target of the current side; reloaded from prefs by bindShowUi and selectSide, and
     * changed and persisted by selectTarget.
     */
    private int target = TARGET_CAR;

    /** 本页期望的开关（记入 prefs）；页面暂停不影响它，决定 onResume 是否续上流水线。 */
    private boolean wantOn;
    /**
     * The live preview, which is null whenever the pipeline is stopped. Methods copy it to a local
     * first so that one null check covers the rest of the method.
     */
    private volatile MirrorStage stage;
    /** 程序化回写翻转开关时不触发写回。 */
    private boolean programmatic;

    /**
     * Posted by scheduleSync with a 120 ms delay; removing it before each post collapses a burst
     * of change notifications from the stage into a single syncParams.
     */
    private final Runnable syncTask = new Runnable() {
        @Override public void run() { syncParams(); }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_other_mirror, container, false);
        appCtx = requireContext().getApplicationContext();
        prefs = appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        // The worker is created per view, matching its shutdown in onDestroyView.
        worker = Executors.newSingleThreadExecutor();

        switchView = root.findViewById(R.id.mirror_switch);
        stageFrame = root.findViewById(R.id.mirror_stage);
        hint = root.findViewById(R.id.mirror_hint);
        legalHint = root.findViewById(R.id.mirror_legal_hint);

        // The side must be loaded before the tabs and params are bound, because paintTabs,
        // syncQualityAndSize and the layout syncs all read it.
        side = prefs.getInt(KEY_SIDE, MirrorStage.SIDE_REAR);
        buildTabs(root.findViewById(R.id.mirror_tabs));
        bindParams(root);
        paintTabs();
        // bindShowUi reads the display target for this side, so it also depends on side already
        // being set.
        bindShowUi(root);

        SliderEdge.insetAll(root);

        // The saved wish is restored here, but the pipeline is not started; onResume starts it
        // when wantOn holds and the gate and consent checks pass.
        wantOn = prefs.getBoolean(KEY_ON, false);
        // suppress wraps the programmatic setChecked, so restoring the saved state does not run
        // the consent request or stopFlow.
        suppress = true;
        switchView.setChecked(wantOn);
        suppress = false;
        switchView.setOnCheckedChangeListener((b, on) -> {
            if (suppress) return;
            // Turning on goes through the consent gate first. wantOn and KEY_ON are set only
            // inside the callback, so they change only after consent exists; a rejection resets
            // the switch through onConsentRejected.
            if (on) {
                // 单一同意门：开启前必须先过完整版同意弹窗。
                requestMirrorEnable(() -> {
                    wantOn = true;
                    prefs.edit().putBoolean(KEY_ON, true).apply();
                    startFlow();
                });
            } else {
                // Turning off persists at once and stops the pipeline, which also hides any shown
                // window.
                wantOn = false;
                prefs.edit().putBoolean(KEY_ON, false).apply();
                stopFlow();
                showHint("电子后视镜未开启");
            }
        });

        showHint(wantOn ? "准备中…" : "电子后视镜未开启");
        // First fill of the controls. stage is still null here, so only stored per-side values and
        // flip states are shown.
        syncParams();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 续上流水线前再确认一次同意：若已被撤销（或从未同意），回退开关、绝不启动流水线。
        if (wantOn && !MirrorConsent.isAgreed(appCtx)) {
            wantOn = false;
            prefs.edit().putBoolean(KEY_ON, false).apply();
            // suppress keeps the listener from reacting to the forced uncheck.
            suppress = true;
            if (switchView != null) switchView.setChecked(false);
            suppress = false;
        }
        // The null check prevents a second pipeline. The gate is tested here as well as in
        // startFlow, and startFlow also checks the camera permission.
        if (wantOn && stage == null && RemoteMirrorGate.isEnabled(appCtx)) startFlow();
        // The controls refresh after the debounce delay, once a newly started stage has had a
        // chance to load.
        scheduleSync();
        paintKeepOn();
    }

    @Override
    public void onPause() {
        // 离开页签/应用：收起效果并停采集
        hideEffect();
        refreshShowUi();
        // stopFlow leaves wantOn and KEY_ON untouched, so returning to the page resumes the
        // pipeline in onResume.
        stopFlow();
        // Drops a pending debounce, since there is no stage left to read.
        main.removeCallbacks(syncTask);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // 彻底清理：流水线 + 浮窗 + worker
        stopFlow();
        if (worker != null) {
            // After shutdownNow the field is nulled, so later runWorker calls drop their task
            // instead of submitting it.
            worker.shutdownNow();
            worker = null;
        }
        // A null token removes every pending callback and message, including queued openCamera
        // results and overlay move posts.
        main.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // ── 4 个画面页签 ──

    private void buildTabs(LinearLayout row) {
        // A layout without the tab row simply gets no tabs.
        if (row == null) return;
        // Cleared first so rebuilding never duplicates tabs.
        row.removeAllViews();
        for (int i = 0; i < TAB_LABELS.length; i++) {
            TextView t = new TextView(requireContext());
            t.setText(TAB_LABELS[i]);
            t.setTextSize(13);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams plp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Margin only between tabs, none after the last one.
            if (i < TAB_LABELS.length - 1) plp.setMarginEnd(dp(6));
            t.setLayoutParams(plp);
            // Each tab captures its own side value for the click handler.
            final int s = TAB_SIDES[i];
            t.setOnClickListener(v -> selectSide(s));
            tabViews[i] = t;
            row.addView(t);
        }
    }

    private void selectSide(int s) {
        // Tapping the already selected tab does nothing.
        if (s == side) return;
        MirrorStage st = stage;
        // saveCurrent must run before side changes, so the outgoing side's edits are stored under
        // the old side and not the new one.
        if (st != null) st.saveCurrent();
        int old = side;
        side = s;
        prefs.edit().putInt(KEY_SIDE, side).apply();
        // The target is stored per side, so it is reloaded; targetChanged decides whether a
        // showing window is rebuilt or only switched.
        int newTarget = readTarget(side);
        boolean targetChanged = newTarget != target;
        target = newTarget;
        if (st != null) {
            // The stage switches to the new side's parameters before any window is synced from it.
            st.selectSide(side);
            // The manual-showing flag moves with the open windows from the outgoing side.
            if (isEffectShowing()) MirrorLinkService.setManualShowing(old, false);
            // 已在显示 + 切到另一个目标（浮窗⇄仪表屏）→ 在该目标重建；否则只同步参数
            if (isEffectShowing() && targetChanged) {
                hideEffect();
                showTarget(target);
            } else {
                // The flag moves to the new side only when a window stays open.
                if (isEffectShowing()) MirrorLinkService.setManualShowing(side, true);
                // A window on an unchanged target stays open; it switches side and reloads the
                // stage's parameters.
                if (floatWindow != null && floatWindow.isShowing()) {
                    floatWindow.switchSide(side);
                    floatWindow.syncFrom(st);
                }
                if (clusterWindow != null && clusterWindow.isShowing()) {
                    clusterWindow.switchSide(side);
                    clusterWindow.syncFrom(st);
                }
            }
        }
        // Everything keyed by side is repainted afterwards: tabs, source highlight, sliders, demo
        // hint, show controls and the keep-on button.
        paintTabs();
        paintSources();
        syncParams();
        syncSourceHint();
        refreshShowUi();
        paintKeepOn();
    }

    private void paintTabs() {
        Context ctx = getContext();
        if (ctx == null) return;
        int onC = ContextCompat.getColor(ctx, R.color.linkage_on_accent);
        int offC = ContextCompat.getColor(ctx, R.color.text_secondary);
        for (int i = 0; i < tabViews.length; i++) {
            TextView t = tabViews[i];
            if (t == null) continue;
            // A tab is highlighted when its side equals the current side.
            boolean on = TAB_SIDES[i] == side;
            t.setBackgroundResource(on ? R.drawable.mirror_tab_on : R.drawable.mirror_tab_off);
            t.setTextColor(on ? onC : offC);
            t.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (paramSide != null) paramSide.setText(labelOf(side));
    }

    private static String labelOf(int s) {
        // Linear search of TAB_SIDES; a side not in the table falls back to the short caption "后".
        for (int i = 0; i < TAB_SIDES.length; i++) if (TAB_SIDES[i] == s) return TAB_LABELS[i];
        return "后";
    }

    // ── 硬件摄像头源选择（选非默认源前弹窗确认）──
    private static final int[]    SRC_TILES  = {3, 0, 1, 2};
    /**
     * SRC_LABELS[i] is the caption for tile SRC_TILES[i]; srcLabelOf and srcCnLabelOf map the same
     * tile ids, treating any id other than 3, 1 and 2 as the rear tile.
     */
    private static final String[] SRC_LABELS = {"TILE_FRONT", "TILE_REAR", "TILE_LEFT", "TILE_RIGHT"};
    /**
     * Used for the demo-mode hint; an unknown tile prints TILE_REAR.
     */
    private static String srcLabelOf(int tile) {
        switch (tile) {
            case 3:  return "TILE_FRONT";
            case 1:  return "TILE_LEFT";
            case 2:  return "TILE_RIGHT";
            default: return "TILE_REAR";
        }
    }
    /**
     * Short Chinese name of a tile, inserted into the confirmation message.
     */
    private static String srcCnLabelOf(int tile) {
        switch (tile) {
            case 3:  return "前";
            case 1:  return "左";
            case 2:  return "右";
            default: return "后";
        }
    }
    /**
     * Source buttons filled by buildSources in SRC_TILES order; paintSources skips empty slots.
     */
    private final TextView[] srcViews = new TextView[4];

    private void buildSources(LinearLayout row) {
        if (row == null) return;
        row.removeAllViews();
        for (int i = 0; i < SRC_LABELS.length; i++) {
            TextView t = new TextView(requireContext());
            t.setText(SRC_LABELS[i]);
            t.setTextSize(13);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams plp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (i < SRC_LABELS.length - 1) plp.setMarginEnd(dp(6));
            t.setLayoutParams(plp);
            final int tile = SRC_TILES[i];
            t.setOnClickListener(v -> selectSource(tile));
            srcViews[i] = t;
            row.addView(t);
        }
        // Painted once right away, so the active tile is highlighted before any click.
        paintSources();
    }

    /** 选 tile：未打开电子后视镜时只提示；选默认源立即切，选非默认先弹窗确认。 */
    private void selectSource(int tile) {
        // The active tile lives in the stage, so nothing can be chosen while the pipeline is
        // stopped.
        MirrorStage st = stage;
        if (st == null) {
            showHint("请先打开电子后视镜，再选摄像头源");
            return;
        }
        // Tapping the active tile only repaints.
        if (st.sourceTile() == tile) { paintSources(); return; }
        // The default tile is derived from the current side; only that one is switched without
        // asking.
        if (tile == MirrorStage.defaultTileFor(side)) {
            // 选默认（与画面同名摄像头）—— 直接切，不必打扰
            applySource(tile, st);
        } else {
            confirmSwitchSource(tile, st);
        }
    }

    private void applySource(int tile, MirrorStage st) {
        // The source change is committed on the stage, then pushed to any showing window, and the
        // controls and demo hint are refreshed from it.
        st.selectSource(tile);
        st.commit();
        syncFloat(st);
        paintSources();
        syncParams();
        syncSourceHint();
    }

    /** 切到非默认源前的确认弹窗。 */
    private void confirmSwitchSource(int tile, MirrorStage st) {
        Context ctx = getContext();
        if (ctx == null) return;
        // The dialog is built in code; touching outside closes it without switching.
        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.linkage_ui_panel);
        root.setPadding(dp(24), dp(20), dp(24), dp(16));

        TextView title = new TextView(ctx);
        title.setText("切换摄像头源？");
        title.setTextSize(18);
        title.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        title.setTypeface(null, Typeface.BOLD);
        title.setIncludeFontPadding(false);
        root.addView(title);

        TextView msg = new TextView(ctx);
        msg.setText("默认按同名摄像头显示，一般是对的。如果当前画面确实不对，再切到「"
                + srcCnLabelOf(tile) + "」摄像头。");
        msg.setTextSize(13);
        msg.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        msg.setIncludeFontPadding(false);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dp(10);
        root.addView(msg, msgLp);

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        actLp.topMargin = dp(18);
        root.addView(actions, actLp);

        TextView cancel = mirrorDialogBtn(ctx, "取消", false);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, dp(44), 1f);
        cancelLp.setMarginEnd(dp(10));
        actions.addView(cancel, cancelLp);
        cancel.setOnClickListener(v -> dialog.dismiss());

        TextView ok = mirrorDialogBtn(ctx, "确认切换", true);
        actions.addView(ok, new LinearLayout.LayoutParams(0, dp(44), 1f));
        // The dialog is dismissed first, then the source is applied to the stage captured when the
        // dialog opened.
        ok.setOnClickListener(v -> { dialog.dismiss(); applySource(tile, st); });

        dialog.setContentView(root);
        dialog.show();
        // The window is only available after show(), so sizing happens afterwards; with no window
        // the dialog keeps its default size.
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Width is capped at 520 dp with 24 dp free on each side: at density 2 on a 1920 px wide
        // screen, min(1040, 1824) gives 1040 px. Math.max keeps it at least 1 px on tiny screens.
        int width = Math.min(dp(520), Math.max(1, dm.widthPixels - dp(48)));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Dims the page behind to 64%.
        lp.dimAmount = 0.64f;
        window.setAttributes(lp);
    }

    /**
     * Shared button factory for both dialogs; primary buttons get the accent background, accent
     * text and bold type.
     */
    private TextView mirrorDialogBtn(Context ctx, String text, boolean primary) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextSize(14);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        b.setSingleLine(true);
        b.setBackgroundResource(primary ? R.drawable.linkage_ui_primary : R.drawable.linkage_ui_option);
        b.setTextColor(ContextCompat.getColor(ctx, primary
                ? R.color.linkage_on_accent : R.color.text_primary));
        if (primary) b.setTypeface(null, Typeface.BOLD);
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /** 模拟画面（取不到车外摄像头）时提示实际显示的是哪个源。 */
    private void syncSourceHint() {
        MirrorStage st = stage;
        // Only demo mode sets a hint here; with a real camera the hint is left as it is.
        if (st != null && st.demoMode()) {
            showHint("未取到车外摄像头，正在用模拟画面（" + srcLabelOf(st.sourceTile()) + "）");
        }
    }

    private void paintSources() {
        Context ctx = getContext();
        if (ctx == null) return;
        // With no stage, the default tile for the current side is shown as active.
        int active = stage != null ? stage.sourceTile() : MirrorStage.defaultTileFor(side);
        int onC = ContextCompat.getColor(ctx, R.color.linkage_on_accent);
        int offC = ContextCompat.getColor(ctx, R.color.text_secondary);
        for (int i = 0; i < srcViews.length; i++) {
            TextView v = srcViews[i];
            if (v == null) continue;
            boolean on = SRC_TILES[i] == active;
            v.setBackgroundResource(on ? R.drawable.mirror_tab_on : R.drawable.mirror_tab_off);
            v.setTextColor(on ? onC : offC);
            v.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    // ── 参数区（yaw/pitch/roll 度 + 视野/镜头 比例 + 翻转）──

    private void bindParams(View root) {
        paramSide = root.findViewById(R.id.mirror_param_side);

        yawBar     = root.findViewById(R.id.mirror_yaw_bar);
        pitchBar   = root.findViewById(R.id.mirror_pitch_bar);
        rollBar    = root.findViewById(R.id.mirror_roll_bar);
        viewBar    = root.findViewById(R.id.mirror_view_bar);
        lensBar    = root.findViewById(R.id.mirror_lens_bar);
        yawVal     = root.findViewById(R.id.mirror_yaw_value);
        pitchVal   = root.findViewById(R.id.mirror_pitch_value);
        rollVal    = root.findViewById(R.id.mirror_roll_value);
        viewVal    = root.findViewById(R.id.mirror_view_value);
        lensVal    = root.findViewById(R.id.mirror_lens_value);

        qualityBar = root.findViewById(R.id.mirror_quality_bar);
        qualityVal = root.findViewById(R.id.mirror_quality_value);

        carSizeBar = root.findViewById(R.id.mirror_car_size_bar);
        carXBar    = root.findViewById(R.id.mirror_car_x_bar);
        carYBar    = root.findViewById(R.id.mirror_car_y_bar);
        carSizeVal = root.findViewById(R.id.mirror_car_size_value);
        carXVal    = root.findViewById(R.id.mirror_car_x_value);
        carYVal    = root.findViewById(R.id.mirror_car_y_value);

        clusterSizeBar = root.findViewById(R.id.mirror_cluster_size_bar);
        clusterXBar    = root.findViewById(R.id.mirror_cluster_x_bar);
        clusterYBar    = root.findViewById(R.id.mirror_cluster_y_bar);
        clusterSizeVal = root.findViewById(R.id.mirror_cluster_size_value);
        clusterXVal    = root.findViewById(R.id.mirror_cluster_x_value);
        clusterYVal    = root.findViewById(R.id.mirror_cluster_y_value);

        carParamsRow     = root.findViewById(R.id.mirror_car_params);
        clusterParamsRow = root.findViewById(R.id.mirror_cluster_params);

        // Each bar maps 0..1000 onto its stage range, formats its label and writes through a
        // setter. The view scale is shown as a percentage by multiplying by 100, and roll uses a
        // fixed 0..359 range that syncParams must repeat.
        bindBar(yawBar,   MirrorStage.YAW_MIN, MirrorStage.YAW_MAX, yawVal, v -> String.format(Locale.CHINA, "%.0f°", v), (s, v) -> s.setYaw(v));
        bindBar(pitchBar, MirrorStage.PITCH_MIN, MirrorStage.PITCH_MAX, pitchVal, v -> String.format(Locale.CHINA, "%.1f°", v), (s, v) -> s.setPitch(v));
        bindBar(rollBar,   0f,  359f, rollVal,  v -> String.format(Locale.CHINA, "%.0f°", v), (s, v) -> s.setRoll(v));
        bindBar(viewBar,   MirrorStage.VIEW_MIN, MirrorStage.VIEW_MAX, viewVal, v -> String.format(Locale.CHINA, "%.0f%%", v * 100f),
                (s, v) -> s.setViewScale(v));
        bindBar(lensBar,   MirrorStage.LENS_MIN, MirrorStage.LENS_MAX, lensVal, v -> String.format(Locale.CHINA, "%.2f×", v),
                (s, v) -> s.setLensScale(v));
        // Quality and the two layouts are stored per side through static MirrorStage calls, so
        // they work without a live stage and are bound separately.
        bindQuality();
        bindCarLayout();
        bindClusterLayout();

        flipSwitch = root.findViewById(R.id.mirror_flip_switch);
        // programmatic skips the writes caused by syncParams restoring switch states. With no
        // stage the toggle is not applied, and the next syncParams sets the switch back from
        // stored values.
        if (flipSwitch != null) flipSwitch.setOnCheckedChangeListener((b, on) -> {
            if (programmatic) return;
            MirrorStage s = stage; if (s == null) return;
            s.setFlip(on); s.commit(); syncFloat(s);
        });
        vflipSwitch = root.findViewById(R.id.mirror_vflip_switch);
        if (vflipSwitch != null) vflipSwitch.setOnCheckedChangeListener((b, on) -> {
            if (programmatic) return;
            MirrorStage s = stage; if (s == null) return;
            s.setVerticalFlip(on); s.commit(); syncFloat(s);
        });

        TextView reset = root.findViewById(R.id.mirror_reset);
        // Reset touches only the current side; windows and controls are then refreshed from the
        // stage.
        if (reset != null) reset.setOnClickListener(v -> {
            MirrorStage s = stage;
            if (s == null) return;
            s.resetCurrent();        // 重置当前页签画面
            syncFloat(s); syncParams();
        });

        buildSources(root.findViewById(R.id.mirror_src_row));
        bindCarPresets(root);
        bindClusterPresets(root);

        // 联动设置弹窗
        View linkSettings = root.findViewById(R.id.mirror_link_settings);
        // The link settings dialog gets a callback that asks the link service to refresh
        // immediately.
        if (linkSettings != null) linkSettings.setOnClickListener(v ->
                MirrorLinkDialog.show(requireContext(),
                        () -> MirrorLinkService.get(appCtx).refreshNow()));

        keepOnBtn = root.findViewById(R.id.mirror_keep_on);
        if (keepOnBtn != null) keepOnBtn.setOnClickListener(v -> toggleKeepOn());
        paintKeepOn();

        // 远程门开时拉起联动服务
        if (RemoteMirrorGate.isEnabled(appCtx)) MirrorLinkService.get(appCtx).start();
    }

    /**
     * 「画面常显」：按当前画面开关，开启需悬浮窗权限并先过同意门。
     */
    private void toggleKeepOn() {
        Context ctx = getContext();
        if (ctx == null) return;
        // Keep-on is stored per side, so the button toggles only the current side's value.
        boolean turnOn = !MirrorKeepOn.isOn(appCtx, side);
        // 门槛：浮窗权限
        if (turnOn && !Settings.canDrawOverlays(ctx)) {
            showHint("需要悬浮窗权限：请到设置里允许「攻城狮助手」显示在其他应用上层");
            return;
        }
        if (turnOn) {
            // 同意门：未同意先弹免责声明
            requestMirrorEnable(() -> {
                // The service is told about the change after the flag is written, so it reads the
                // new value.
                MirrorKeepOn.setOn(appCtx, side, true);
                MirrorLinkService.get(appCtx).onKeepChanged(side);
                paintKeepOn();
            });
        } else {
            // Turning keep-on off needs neither permission nor consent.
            MirrorKeepOn.setOn(appCtx, side, false);
            MirrorLinkService.get(appCtx).onKeepChanged(side);
            paintKeepOn();
        }
    }

    /** 未同意则先弹完整版免责声明，同意后再执行 {@code proceed}。 */
    private void requestMirrorEnable(@Nullable Runnable proceed) {
        // With consent already on record, proceed runs at once on the calling thread.
        if (MirrorConsent.isAgreed(appCtx)) {
            runProceed(proceed);
            return;
        }
        showConsentDialog(proceed);
    }

    /** 执行同意后的动作：吞异常，避免阻断当前交互。 */
    private void runProceed(@Nullable Runnable proceed) {
        if (proceed == null) return;
        // Any Throwable is swallowed without a hint, so a failing action leaves only whatever it
        // had already done.
        try { proceed.run(); } catch (Throwable t) { /* 同意后的动作异常不得阻断当前功能入口 */ }
    }

    private void showConsentDialog(@Nullable Runnable proceed) {
        Context ctx = getContext();
        if (ctx == null) return;

        Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot close it, so the dialog ends only through one of its two
        // buttons.
        dialog.setCancelable(false); // 模态：必须明确同意或不同意/关闭功能，不可点空白跳过

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.linkage_ui_panel);
        root.setPadding(dp(20), dp(18), dp(20), dp(14));

        TextView title = new TextView(ctx);
        title.setText("电子后视镜仅供参考，不能替代车辆合规后视装置");
        title.setTextSize(17);
        title.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        title.setTypeface(null, Typeface.BOLD);
        title.setIncludeFontPadding(false);
        root.addView(title);

        ScrollView scroll = new ScrollView(ctx);
        TextView body = new TextView(ctx);
        // The disclaimer text comes from MirrorConsent as HTML and is rendered with the deprecated
        // one-argument fromHtml, hence the class-wide warning suppression.
        body.setText(Html.fromHtml(MirrorConsent.disclaimerHtml()));
        body.setTextSize(13);
        body.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        body.setLineSpacing(4f, 1.2f);
        body.setPadding(0, dp(10), 0, dp(6));
        scroll.addView(body);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); // weight 撑满剩余，保证下方勾选与按钮可见
        root.addView(scroll, scrollLp);

        CheckBox agree = new CheckBox(ctx);
        agree.setText("我已阅读并理解《电子后视镜功能免责声明与使用条款》，知悉本功能的性质及风险，"
                + "同意开启。");
        agree.setTextSize(13);
        agree.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        LinearLayout.LayoutParams agreeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        agreeLp.topMargin = dp(8);
        root.addView(agree, agreeLp);

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        actLp.topMargin = dp(14);
        root.addView(actions, actLp);

        TextView reject = mirrorDialogBtn(ctx, "不同意/关闭功能", false);
        LinearLayout.LayoutParams rejectLp = new LinearLayout.LayoutParams(0, dp(44), 1f);
        rejectLp.setMarginEnd(dp(10));
        actions.addView(reject, rejectLp);

        TextView accept = mirrorDialogBtn(ctx, "同意并开启", true);
        actions.addView(accept, new LinearLayout.LayoutParams(0, dp(44), 1f));
        // Accept starts disabled and dimmed to 0.42 alpha; the checkbox listener toggles both
        // together.
        accept.setEnabled(false);
        accept.setAlpha(0.42f);

        agree.setOnCheckedChangeListener((b, checked) -> {
            accept.setEnabled(checked);
            accept.setAlpha(checked ? 1f : 0.42f);
        });
        // Rejection always runs onConsentRejected, which turns the page switch off even when the
        // dialog was raised by the keep-on button.
        reject.setOnClickListener(v -> {
            dialog.dismiss();
            onConsentRejected();
        });
        accept.setOnClickListener(v -> {
            // Re-checked so a click can never record consent without the box ticked.
            if (!agree.isChecked()) return;
            // Consent is recorded before proceed runs, because the actions passed in (for example
            // startFlow) check consent again and would otherwise stop.
            MirrorConsent.agree(appCtx); // 记下同意
            dialog.dismiss();
            runProceed(proceed);
        });

        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int width  = Math.min(dp(560), Math.max(1, dm.widthPixels  - dp(48)));
        // Height is capped at 640 dp with a 24 dp margin: at density 1.5 on a 720 px tall screen,
        // min(960, 648) gives 648 px, and the weighted scroll view shrinks so the checkbox and
        // buttons stay visible.
        int height = Math.min(dp(640), Math.max(1, dm.heightPixels - dp(48)));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.CENTER);
        window.setLayout(width, height);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.64f;
        window.setAttributes(lp);
    }

    /** 拒绝：开关归位、落盘关闭并停掉流水线。 */
    private void onConsentRejected() {
        // suppress keeps the switch listener from reacting to the reset.
        suppress = true;
        if (switchView != null) switchView.setChecked(false);
        suppress = false;
        wantOn = false;
        if (prefs != null) prefs.edit().putBoolean(KEY_ON, false).apply();
        stopFlow();
        showHint("未同意免责声明，电子后视镜保持关闭");
    }

    private void paintKeepOn() {
        if (keepOnBtn == null) return;
        Context ctx = getContext();
        if (ctx == null) return;
        // Keep-on is read per side, so selectSide repaints this button after changing side.
        boolean on = MirrorKeepOn.isOn(appCtx, side);
        keepOnBtn.setBackgroundResource(on ? R.drawable.mirror_tab_on : R.drawable.mirror_tab_off);
        keepOnBtn.setTextColor(ContextCompat.getColor(ctx,
                on ? R.color.linkage_on_accent : R.color.text_secondary));
        keepOnBtn.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        keepOnBtn.setText(on ? "常显已开" : "画面常显");
    }

    private void bindCarPresets(View root) {
        TextView left = root.findViewById(R.id.mirror_car_preset_left);
        TextView center = root.findViewById(R.id.mirror_car_preset_center);
        TextView right = root.findViewById(R.id.mirror_car_preset_right);
        // Each preset button passes only its x value; size and y come from the preset constants.
        if (left != null) left.setOnClickListener(v -> applyCarPreset(CAR_PRESET_X[0]));
        if (center != null) center.setOnClickListener(v -> applyCarPreset(CAR_PRESET_X[1]));
        if (right != null) right.setOnClickListener(v -> applyCarPreset(CAR_PRESET_X[2]));
    }

    private void bindClusterPresets(View root) {
        TextView left = root.findViewById(R.id.mirror_cluster_preset_left);
        TextView center = root.findViewById(R.id.mirror_cluster_preset_center);
        TextView right = root.findViewById(R.id.mirror_cluster_preset_right);
        if (left != null) left.setOnClickListener(v -> applyClusterPreset(CLUSTER_PRESET_X[0]));
        if (center != null) center.setOnClickListener(v -> applyClusterPreset(CLUSTER_PRESET_X[1]));
        if (right != null) right.setOnClickListener(v -> applyClusterPreset(CLUSTER_PRESET_X[2]));
    }

    private void applyCarPreset(int x) {
        Context ctx = appCtx;
        if (ctx == null) return;
        // The preset is persisted first; syncCarLayout then reads it back into the bars and
        // labels, and a showing overlay is moved directly.
        MirrorStage.setFloatSizePct(ctx, side, CAR_PRESET_SIZE);
        MirrorStage.setFloatXPct(ctx, side, x);
        MirrorStage.setFloatYPct(ctx, side, CAR_PRESET_Y);
        syncCarLayout();
        if (floatWindow != null && floatWindow.isShowing()) {
            floatWindow.setSizePct(CAR_PRESET_SIZE);
            floatWindow.setPositionPct(x, CAR_PRESET_Y);
        }
    }

    private void applyClusterPreset(int x) {
        Context ctx = appCtx;
        if (ctx == null) return;
        MirrorStage.setClusterSizePct(ctx, side, CLUSTER_PRESET_SIZE);
        MirrorStage.setClusterXPct(ctx, side, x);
        MirrorStage.setClusterYPct(ctx, side, CLUSTER_PRESET_Y);
        syncClusterLayout();
        if (clusterWindow != null && clusterWindow.isShowing()) {
            // The cluster window takes size and position in one applyLayout call.
            clusterWindow.applyLayout(CLUSTER_PRESET_SIZE, x, CLUSTER_PRESET_Y);
        }
    }

    /**
     * Small callbacks that let one bindBar serve all five transform sliders.
     */
    private interface ValueFormat { String format(float v); }
    private interface ValueSetter { void apply(MirrorStage stage, float v); }

    private void bindBar(SeekBar bar, float min, float max, TextView label, ValueFormat fmt, ValueSetter setter) {
        if (bar == null) return;
        bar.setMax(BAR_MAX);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Progress set by syncParams is ignored here, so restoring the bars never writes
                // back into the stage.
                if (!fromUser) return;
                // Linear mapping: progress 500 on the roll bar (0..359) gives 0 + 359 × 500 / 1000
                // = 179.5°.
                float v = min + (max - min) * progress / (float) BAR_MAX;
                MirrorStage st = stage;
                // Without a stage nothing is applied and the label is not updated either.
                if (st == null) return;
                setter.apply(st, v);
                syncFloat(st);
                if (label != null) label.setText(fmt.format(v));
            }
            // While dragging, syncParams stops moving the bars, so the debounced refresh does not
            // pull the thumb back under the finger.
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            // Each move only applies the value to the stage and windows; commit runs once, when
            // the finger is lifted.
            @Override public void onStopTrackingTouch(SeekBar s)  { dragging = false; MirrorStage st = stage; if (st != null) st.commit(); }
        });
    }

    private void bindQuality() {
        if (qualityBar != null) {
            // Progress is an offset, so the bar runs from 0 to 80.
            qualityBar.setMax(QUALITY_MAX - QUALITY_MIN);
            qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    if (!fromUser) return;
                    int quality = QUALITY_MIN + progress;
                    if (qualityVal != null) qualityVal.setText(String.format(Locale.CHINA, "%d%%", quality));
                    // Every move is applied and saved at once; there is no commit step for
                    // quality.
                    applyQuality(quality);
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
        }
        // Fills the bar from the stored value for the current side.
        syncQualityAndSize();
    }

    private void bindCarLayout() {
        // One listener serves all three bars; any change re-reads and applies all three values
        // together.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (!fromUser) return;
                applyCarLayout();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                // Applied again on release so the final values are stored once dragging is
                // cleared.
                applyCarLayout();
            }
        };
        if (carSizeBar != null) {
            carSizeBar.setMax(FLOAT_SIZE_MAX - FLOAT_SIZE_MIN);
            carSizeBar.setOnSeekBarChangeListener(listener);
        }
        if (carXBar != null) {
            carXBar.setMax(100);
            carXBar.setOnSeekBarChangeListener(listener);
        }
        if (carYBar != null) {
            carYBar.setMax(100);
            carYBar.setOnSeekBarChangeListener(listener);
        }
        syncCarLayout();
    }

    private int carSizeValue() {
        // A missing bar yields FLOAT_SIZE_MIN.
        int pct = carSizeBar == null ? 0 : carSizeBar.getProgress();
        return FLOAT_SIZE_MIN + pct;
    }

    /**
     * Fixed fallbacks used only when the bars are missing from the layout.
     */
    private int carXValue() { return carXBar == null ? 16 : carXBar.getProgress(); }
    private int carYValue() { return carYBar == null ? 24 : carYBar.getProgress(); }

    /**
     * Reads the three bars, stores them for the current side, updates the labels and moves a
     * showing overlay.
     */
    private void applyCarLayout() {
        int size = carSizeValue();
        int x = carXValue();
        int y = carYValue();
        Context ctx = appCtx;
        if (ctx != null) {
            MirrorStage.setFloatSizePct(ctx, side, size);
            MirrorStage.setFloatXPct(ctx, side, x);
            MirrorStage.setFloatYPct(ctx, side, y);
        }
        showCarValues(size, x, y);
        if (floatWindow != null && floatWindow.isShowing()) {
            floatWindow.setSizePct(size);
            floatWindow.setPositionPct(x, y);
        }
    }

    private void showCarValues(int size, int x, int y) {
        if (carSizeVal != null) carSizeVal.setText(String.format(Locale.CHINA, "%d%%", size));
        if (carXVal != null) carXVal.setText(String.format(Locale.CHINA, "%d%%", x));
        if (carYVal != null) carYVal.setText(String.format(Locale.CHINA, "%d%%", y));
    }

    private void syncCarLayout() {
        Context ctx = appCtx;
        // Without the size bar the whole refresh is skipped, including x, y and labels.
        if (ctx == null || carSizeBar == null) return;
        int size = MirrorStage.floatSizePct(ctx, side);
        int x = MirrorStage.floatXPct(ctx, side);
        int y = MirrorStage.floatYPct(ctx, side);
        // Stored size minus the minimum: a stored 45 becomes progress 30.
        carSizeBar.setProgress(size - FLOAT_SIZE_MIN);
        if (carXBar != null) carXBar.setProgress(x);
        if (carYBar != null) carYBar.setProgress(y);
        showCarValues(size, x, y);
    }

    /**
     * Saved per side first, then applied to the live stage and to whichever window is showing.
     */
    private void applyQuality(int quality) {
        Context ctx = appCtx;
        if (ctx != null) MirrorStage.setQualityPct(ctx, side, quality);
        MirrorStage st = stage;
        if (st != null) st.setRenderQuality(quality);
        if (floatWindow != null && floatWindow.isShowing()) floatWindow.setRenderQuality(quality);
        if (clusterWindow != null && clusterWindow.isShowing()) clusterWindow.setRenderQuality(quality);
    }

    private void syncQualityAndSize() {
        Context ctx = appCtx;
        if (ctx == null) return;
        // Despite its name, this refreshes only the quality bar and label.
        int quality = MirrorStage.qualityPct(ctx, side);
        if (qualityBar != null) qualityBar.setProgress(quality - QUALITY_MIN);
        if (qualityVal != null) qualityVal.setText(String.format(Locale.CHINA, "%d%%", quality));
    }

    private void bindClusterLayout() {
        // Same scheme as the overlay layout, but the values are stored under the cluster keys and
        // applied with applyLayout.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (!fromUser) return;
                applyClusterLayout();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                applyClusterLayout();
            }
        };
        if (clusterSizeBar != null) {
            clusterSizeBar.setMax(CLUSTER_SIZE_MAX - CLUSTER_SIZE_MIN);
            clusterSizeBar.setOnSeekBarChangeListener(listener);
        }
        if (clusterXBar != null) {
            clusterXBar.setMax(100);
            clusterXBar.setOnSeekBarChangeListener(listener);
        }
        if (clusterYBar != null) {
            clusterYBar.setMax(100);
            clusterYBar.setOnSeekBarChangeListener(listener);
        }
        syncClusterLayout();
    }

    private int clusterSizeValue() {
        // A missing bar yields CLUSTER_SIZE_MIN.
        int pct = clusterSizeBar == null ? 0 : clusterSizeBar.getProgress();
        return CLUSTER_SIZE_MIN + pct;
    }

    /**
     * Centred fallbacks used only when the bars are missing from the layout.
     */
    private int clusterXValue() { return clusterXBar == null ? 50 : clusterXBar.getProgress(); }
    private int clusterYValue() { return clusterYBar == null ? 50 : clusterYBar.getProgress(); }

    private void applyClusterLayout() {
        int size = clusterSizeValue();
        int x = clusterXValue();
        int y = clusterYValue();
        Context ctx = appCtx;
        if (ctx != null) {
            MirrorStage.setClusterSizePct(ctx, side, size);
            MirrorStage.setClusterXPct(ctx, side, x);
            MirrorStage.setClusterYPct(ctx, side, y);
        }
        showClusterValues(size, x, y);
        if (clusterWindow != null && clusterWindow.isShowing()) {
            clusterWindow.applyLayout(size, x, y);
        }
    }

    private void showClusterValues(int size, int x, int y) {
        if (clusterSizeVal != null) clusterSizeVal.setText(String.format(Locale.CHINA, "%d%%", size));
        if (clusterXVal != null) clusterXVal.setText(String.format(Locale.CHINA, "%d%%", x));
        if (clusterYVal != null) clusterYVal.setText(String.format(Locale.CHINA, "%d%%", y));
    }

    private void syncClusterLayout() {
        Context ctx = appCtx;
        // Without the size bar the whole refresh is skipped.
        if (ctx == null || clusterSizeBar == null) return;
        int size = MirrorStage.clusterSizePct(ctx, side);
        int x = MirrorStage.clusterXPct(ctx, side);
        int y = MirrorStage.clusterYPct(ctx, side);
        // Stored size minus the minimum: a stored 42 becomes progress 22.
        clusterSizeBar.setProgress(size - CLUSTER_SIZE_MIN);
        if (clusterXBar != null) clusterXBar.setProgress(x);
        if (clusterYBar != null) clusterYBar.setProgress(y);
        showClusterValues(size, x, y);
    }

    private void syncParams() {
        MirrorStage st = stage;
        // A missing yaw bar means the views are not bound, so nothing is refreshed.
        if (yawBar == null) return;
        paintSources();
        // Stored quality and layout values are not pushed back while any bar is being dragged.
        if (!dragging) {
            syncQualityAndSize();
            syncCarLayout();
            syncClusterLayout();
        }
        // With no stage, only the flip switches are restored from stored per-side values; the
        // transform bars keep their old positions.
        if (st == null) {
            // 相机没起时按保存的配置回写翻转开关
            if (flipSwitch != null && appCtx != null) {
                programmatic = true;
                flipSwitch.setChecked(MirrorStage.flipOf(appCtx, side));
                if (vflipSwitch != null) vflipSwitch.setChecked(MirrorStage.verticalFlipOf(appCtx, side));
                programmatic = false;
            }
            return;
        }
        // programmatic covers every switch write below, so restoring them does not feed back into
        // the stage.
        programmatic = true;
        // The bars are skipped while dragging, but the labels are still updated from the stage.
        if (!dragging) {
            setProgress(yawBar,   st.yaw(), MirrorStage.YAW_MIN, MirrorStage.YAW_MAX);
            setProgress(pitchBar, st.pitch(), MirrorStage.PITCH_MIN, MirrorStage.PITCH_MAX);
            setProgress(rollBar,  st.roll(), 0f, 359f);
            setProgress(viewBar,  st.viewScale(), MirrorStage.VIEW_MIN, MirrorStage.VIEW_MAX);
            setProgress(lensBar,  st.lensScale(), MirrorStage.LENS_MIN, MirrorStage.LENS_MAX);
        }
        if (yawVal   != null) yawVal.setText(String.format(Locale.CHINA, "%.0f°", st.yaw()));
        if (pitchVal != null) pitchVal.setText(String.format(Locale.CHINA, "%.1f°", st.pitch()));
        if (rollVal  != null) rollVal.setText(String.format(Locale.CHINA, "%.0f°", st.roll()));
        if (viewVal  != null) viewVal.setText(String.format(Locale.CHINA, "%.0f%%", st.viewScale() * 100f));
        if (lensVal  != null) lensVal.setText(String.format(Locale.CHINA, "%.2f×", st.lensScale()));
        if (paramSide != null) paramSide.setText(labelOf(side));
        if (flipSwitch != null)  flipSwitch.setChecked(st.flip());
        if (vflipSwitch != null) vflipSwitch.setChecked(st.verticalFlip());
        programmatic = false;
    }

    private void setProgress(SeekBar bar, float v, float min, float max) {
        if (bar == null) return;
        // Inverse of bindBar's mapping, clamped to 0..1: roll 90° on 0..359 gives 0.2507 and
        // progress 251. Values outside the range pin the bar to an end.
        float f = (v - min) / (max - min);
        if (f < 0f) f = 0f; else if (f > 1f) f = 1f;
        bar.setProgress(Math.round(f * BAR_MAX));
    }

    /** 延迟 120ms 合并刷新参数区，并同步浮窗。 */
    private void scheduleSync() {
        // Removing first means only the last call in a burst runs syncParams.
        main.removeCallbacks(syncTask);
        main.postDelayed(syncTask, 120L);
        MirrorStage st = stage;
        // Windows are synced immediately, unlike the controls, which wait for the debounce.
        if (st != null) syncFloat(st);
    }

    /** 把当前画面参数同步到浮窗与仪表屏。 */
    private void syncFloat(MirrorStage st) {
        if (floatWindow != null && floatWindow.isShowing()) floatWindow.syncFrom(st);
        if (clusterWindow != null && clusterWindow.isShowing()) clusterWindow.syncFrom(st);
    }

    // ── 显示效果：目标（浮窗 / 仪表屏），按画面各记一套 ──

    private String targetKey(int s) {
        // One key per side, e.g. the rear side uses the suffix "rear" from sideTag.
        return "mirror_show_target_" + sideTag(s);
    }

    /** 按画面读目标；没记就沿用旧的总值。 */
    private int readTarget(int s) {
        // The shared KEY_TARGET value serves as default, so a side without its own key inherits
        // it.
        int def = prefs.getInt(KEY_TARGET, TARGET_CAR);
        return prefs.getInt(targetKey(s), def) == TARGET_CLUSTER ? TARGET_CLUSTER : TARGET_CAR;
    }

    private void bindShowUi(View root) {
        showBtn = root.findViewById(R.id.mirror_show);
        targetCar = root.findViewById(R.id.mirror_target_car);
        targetCluster = root.findViewById(R.id.mirror_target_cluster);
        // The target must be loaded before refreshShowUi decides which layout row is visible.
        target = readTarget(side);

        if (showBtn != null) showBtn.setOnClickListener(v -> toggleShow());
        if (targetCar != null) targetCar.setOnClickListener(v -> selectTarget(TARGET_CAR));
        if (targetCluster != null) targetCluster.setOnClickListener(v -> selectTarget(TARGET_CLUSTER));

        refreshShowUi();
    }

    /** 当前是否有效果在显示（浮窗或投屏任一）。 */
    private boolean isEffectShowing() {
        // Either window counts; both are checked because a target switch may leave one created but
        // hidden.
        boolean floatShown = floatWindow != null && floatWindow.isShowing();
        boolean clusterShown = clusterWindow != null && clusterWindow.isShowing();
        return floatShown || clusterShown;
    }

    private void refreshShowUi() {
        Context ctx = getContext();
        boolean on = isEffectShowing();
        if (showBtn != null) {
            showBtn.setText(on ? "显示效果（开）" : "显示效果（关）");
            if (ctx != null) {
                showBtn.setBackgroundResource(on ? R.drawable.mirror_tab_on : R.drawable.mirror_tab_off);
                showBtn.setTextColor(on ? ContextCompat.getColor(ctx, R.color.linkage_on_accent)
                                        : ContextCompat.getColor(ctx, R.color.text_primary));
                showBtn.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
        // Only the layout row of the current target is visible; the other is GONE.
        paintTarget(ctx);
        if (carParamsRow != null) carParamsRow.setVisibility(target == TARGET_CAR ? View.VISIBLE : View.GONE);
        if (clusterParamsRow != null) clusterParamsRow.setVisibility(target == TARGET_CLUSTER ? View.VISIBLE : View.GONE);
    }

    private void paintTarget(Context ctx) {
        // Without a context both colours fall back to 0.
        int onC = ctx == null ? 0 : ContextCompat.getColor(ctx, R.color.linkage_on_accent);
        int offC = ctx == null ? 0 : ContextCompat.getColor(ctx, R.color.text_secondary);
        if (targetCar != null) {
            boolean car = target == TARGET_CAR;
            targetCar.setBackgroundResource(car ? R.drawable.mirror_tab_on : R.drawable.mirror_tab_off);
            targetCar.setTextColor(car ? onC : offC);
            targetCar.setTypeface(null, car ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (targetCluster != null) {
            boolean cluster = target == TARGET_CLUSTER;
            targetCluster.setBackgroundResource(cluster ? R.drawable.mirror_tab_on : R.drawable.mirror_tab_off);
            targetCluster.setTextColor(cluster ? onC : offC);
            targetCluster.setTypeface(null, cluster ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /** 选目标：按画面记入 prefs；显示中切目标则在新目标上重建。 */
    private void selectTarget(int t) {
        // Values other than the two targets are ignored.
        if (t != TARGET_CAR && t != TARGET_CLUSTER) return;
        // Captured before the target changes, so a showing window is rebuilt on the new target.
        boolean wasLive = isEffectShowing();
        // Choosing the current target only repaints.
        if (target == t) { refreshShowUi(); return; }
        target = t;
        if (prefs != null) prefs.edit().putInt(targetKey(side), target).apply();
        if (wasLive) { hideEffect(); showTarget(target); }
        refreshShowUi();
        // Both layouts are refreshed because the visible row has just switched.
        syncCarLayout();
        syncClusterLayout();
    }

    /** 单按钮切换：没显示 → 按当前目标显示；显示中 → 一键移除。 */
    private void toggleShow() {
        // A showing effect is removed whichever target it is on.
        if (isEffectShowing()) {
            hideEffect();
            refreshShowUi();
            return;
        }
        MirrorStage st = stage;
        // Showing needs a running stage that has a source.
        if (st == null || !st.hasSource()) {
            showHint("请先打开电子后视镜，再点显示效果");
            return;
        }
        showTarget(target);
        refreshShowUi();
    }

    private void hideEffect() {
        if (floatWindow != null && floatWindow.isShowing()) floatWindow.hide();
        if (clusterWindow != null && clusterWindow.isShowing()) clusterWindow.hide();
        // Clears the manual-showing flag for the side current at call time.
        MirrorLinkService.setManualShowing(side, false);
        // Clearing the hint also removes any message set by showTarget.
        clearHint();
    }

    private void showTarget(int target) {
        MirrorStage st = stage;
        if (st == null || !st.hasSource()) {
            showHint("请先打开电子后视镜");
            return;
        }
        if (target == TARGET_CLUSTER) {
            // Created once and reused.
            if (clusterWindow == null) clusterWindow = new ClusterMirrorWindow(requireContext());
            // If the cluster window reports itself unavailable, the hint shows its status and
            // nothing is shown.
            if (!clusterWindow.available()) {
                showHint("仪表屏投屏不可用：" + clusterWindow.status());
                return;
            }
            // show reports success; the manual-showing flag is set only when it worked.
            if (clusterWindow.show(side)) {
                clusterWindow.syncFrom(st);
                MirrorLinkService.setManualShowing(side, true);
            } else {
                showHint("投到仪表屏失败：" + clusterWindow.status());
            }
            // Cluster controls are refreshed whether or not showing succeeded.
            syncClusterLayout();
            return;
        }
        Context ctx = getContext();
        // The overlay target needs the draw-over-apps permission; without a context the check is
        // skipped.
        if (ctx != null && !Settings.canDrawOverlays(ctx)) {
            showHint("需要悬浮窗权限：请到设置里允许「攻城狮助手」显示在其他应用上层");
            return;
        }
        if (floatWindow == null) {
            floatWindow = new MirrorFloatWindow(requireContext());
            // The move callback may not arrive on the UI thread, so it posts to the main handler,
            // where syncCarLayout re-reads the stored layout into the bars.
            floatWindow.setOnMoved((xPct, yPct) -> main.post(this::syncCarLayout));
        }
        // The stage's session id is handed to the overlay together with the side and its caption.
        floatWindow.show(side, labelOf(side), st.sessionId(), null);
        floatWindow.syncFrom(st);
        MirrorLinkService.setManualShowing(side, true);
        syncCarLayout();
    }

    // ── 采集流水线（页签在前台 && 远程门开 && 已同意 && 相机权限 —— 缺一即不起）──

    private void startFlow() {
        // Calling it with a stage already running does nothing.
        if (stage != null) return;
        if (!RemoteMirrorGate.isEnabled(appCtx)) {
            showHint("电子后视镜已关闭");
            return;
        }
        // 单一同意门：相机采集是后视镜的核心能力，未同意绝不起（含 onResume 自动续上）。
        if (!MirrorConsent.isAgreed(appCtx)) {
            showHint("需先同意电子后视镜免责声明才能开启");
            return;
        }
        if (!hasCamera()) {
            // The request is async; onRequestPermissionsResult calls startFlow again if the page
            // is still wanted on.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            showHint("需要相机权限才能显示车外画面");
            return;
        }
        showHint("正在连接车外摄像头…");

        // scheduleSync is passed as the stage's change callback, so changes from the stage reach
        // the controls through the debounce.
        MirrorStage s = new MirrorStage(requireContext(), this::scheduleSync);
        s.selectSide(side);
        s.setCornerRadiusDp(10f);
        // The camera is opened only once the stage reports ready, and on the worker, not on the UI
        // thread.
        s.setReady(tex -> runWorker(() -> openCamera(s)));
        s.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Index 0 places the stage beneath the frame's other children in drawing order.
        stageFrame.addView(s, 0);
        // Assigned after the view is attached; openCamera compares against this field to see
        // whether its stage is still current.
        stage = s;
        scheduleSync();
    }

    private void openCamera(MirrorStage s) {
        // Runs on the worker; the outcome is captured here and applied on the main thread.
        boolean ok = s.startSource(s.currentSide());
        boolean demo = s.demoMode();
        String err = s.cameraError();
        main.post(() -> {
            if (stage != s) return; // 已被关
            if (ok) {
                // demo 模式保留提示，告诉用户当前是模拟画面；真硬件出画时才收起提示
                if (demo) syncSourceHint();
                else if (hint != null) hint.setVisibility(View.GONE);
                showLegalHint();
                syncParams();
            } else {
                // A null or empty error text gets a generic reason.
                showHint("无法获取车外画面：" + (isEmpty(err) ? "未知原因" : err));
            }
        });
    }

    private void stopFlow() {
        // Windows and the legal hint go first, because neither may stay up without a live stage.
        hideEffect();
        hideLegalHint();
        MirrorStage s = stage;
        // Nulled before teardown, so openCamera results still in flight are discarded and
        // refreshShowUi sees no stage.
        stage = null;
        refreshShowUi();
        if (s == null) return;
        // saveCurrent runs before stopCamera, so the current side's settings are stored while the
        // stage is still intact.
        s.saveCurrent();
        s.stopCamera();
        if (stageFrame != null) stageFrame.removeView(s);
    }

    private void runWorker(Runnable task) {
        ExecutorService w = worker;
        // After onDestroyView the worker is null and tasks are dropped; a rejected submission is
        // ignored the same way.
        if (w == null) return;
        try { w.execute(task); } catch (RejectedExecutionException ignored) { }
    }

    private boolean hasCamera() {
        // False when no context is held, so startFlow asks for permission in that case.
        return appCtx != null && ContextCompat.checkSelfPermission(appCtx,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        // Only one permission is requested, so only the first result is checked; an empty result
        // counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // wantOn is re-checked because the switch may have been turned off while the prompt
            // was open.
            if (wantOn) startFlow();
        } else {
            showHint("未授予相机权限，无法显示车外画面");
        }
    }

    private void showHint(String text) {
        // Hints share one view, so each call replaces the previous message.
        if (hint == null) return;
        hint.setText(text);
        hint.setVisibility(View.VISIBLE);
    }

    private void clearHint() {
        if (hint == null) return;
        hint.setText("");
        hint.setVisibility(View.GONE);
    }

    private void showLegalHint() {
        if (legalHint != null) legalHint.setVisibility(View.VISIBLE);
    }

    private void hideLegalHint() {
        if (legalHint != null) legalHint.setVisibility(View.GONE);
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private int dp(int v) {
        // Rounds to the nearest pixel: dp(6) at density 2 gives 12 + 0.5 → 12, and at density 1.5
        // gives 9 + 0.5 → 9.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 画面 → prefs 键后缀。 */
    private static String sideTag(int s) {
        // Any value other than front, rear or right, including unknown ones, maps to "left".
        if (s == MirrorStage.SIDE_FRONT) return "front";
        if (s == MirrorStage.SIDE_REAR) return "rear";
        if (s == MirrorStage.SIDE_RIGHT) return "right";
        return "left";
    }
}
