/*
 * Builds a tab bar and a fragment container in code. The two tab fragments and the three sub-pages
 * opened from the other-features page all share the container, but only sub-pages go on the back
 * stack, so switching tabs clears them. Each onCreate starts KeepAliveService and
 * LinkageHostService. handleSilent runs from both onCreate and onNewIntent and schedules goHome
 * when the intent carries the silent-autostart extra. sFront is true only between onResume and
 * onPause.
 */
package com.raldedex.gcszs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.service.KeepAliveService;
import com.raldedex.gcszs.service.LinkageHostService;

/**
 * 主界面：顶部两个页签（喊话 / 其他功能），下方承载对应页面；
 * 「其他功能」页里的三个入口（fragment_other 中的 android:onClick）打开悬浮图标、状态栏小组件、电子后视镜子页，返回键回到「其他功能」。
 *
 * <p>用户打开软件时启动保活服务与联动引擎宿主；带 extra {@code autostart_silent} 的开机拉起在约 1s 后自动回桌面。</p>
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "GCSZS_Main";
    private static final String EXTRA_AUTOSTART_SILENT = "autostart_silent";
    private static final long SILENT_HOME_DELAY_MS = 1000L;

    /** 主界面是否在前台（BootReceiver 据此跳过自启拉起）。 */
    public static boolean sFront;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so removeCallbacks matches the same Runnable that postDelayed queued. A
     * new method reference on each call would not match.
     */
    private final Runnable goHome = this::goHome;
    private TextView tabShout;
    private TextView tabOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        tabShout = addTab(tabs, "喊话", v -> showTab(new MicTalkFragment()));
        tabOther = addTab(tabs, "其他功能", v -> showTab(new OtherFeaturesFragment()));
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        // android.R.id.tabcontent: a fixed id, so fragments restored after a recreate find their container.
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.tabcontent);
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);

        // On a recreate, the restored fragment is already in the container, so only the tab
        // highlight is set again.
        if (savedInstanceState == null) showTab(new MicTalkFragment());
        else markTab(getSupportFragmentManager().findFragmentById(android.R.id.tabcontent));

        // Runs on every create, including recreates. Failures are logged and the page still opens.
        try {
            KeepAliveService.start(this);
            startService(new Intent(this, LinkageHostService.class));
        } catch (Throwable t) {
            Log.w(TAG, "启动后台服务失败: " + t);
        }
        handleSilent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        handleSilent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sFront = true;
    }

    @Override
    protected void onPause() {
        sFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending goHome so it cannot fire after the activity is destroyed.
        handler.removeCallbacks(goHome);
        super.onDestroy();
    }

    // ===== 「其他功能」页入口（fragment_other 的 android:onClick） =====

    public void openFloatIconPage(View v) {
        openSubPage(new OtherFloatIconFragment());
    }

    public void openStatusWidgetPage(View v) {
        openSubPage(new OtherStatusWidgetFragment());
    }

    public void openMirrorPage(View v) {
        openSubPage(new OtherMirrorFragment());
    }

    /**
     * addToBackStack lets the back key pop the sub-page and return to the other-features page
     * beneath it.
     */
    private void openSubPage(Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.tabcontent, page)
                .addToBackStack(null)
                .commit();
    }

    private void showTab(Fragment page) {
        FragmentManager fm = getSupportFragmentManager();
        // A sub-page open under the "other" tab is dropped before switching.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Tab fragments are not added to the back stack, so back never steps between tabs.
        fm.beginTransaction().replace(android.R.id.tabcontent, page).commit();
        markTab(page);
    }

    private void markTab(Fragment page) {
        // Any fragment other than MicTalkFragment, including a sub-page, highlights the other tab.
        // A null fragment counts as the talk tab.
        boolean shout = page == null || page instanceof MicTalkFragment;
        tabShout.setBackgroundResource(shout ? R.drawable.tab_selected_bg : android.R.color.transparent);
        tabOther.setBackgroundResource(shout ? android.R.color.transparent : R.drawable.tab_selected_bg);
    }

    private TextView addTab(LinearLayout tabs, String text, View.OnClickListener click) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(20);
        t.setTextColor(getColor(R.color.text_primary));
        t.setGravity(Gravity.CENTER);
        // 12 dp in pixels for the padding. The margins use half of it.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setOnClickListener(click);
        // Width 0 with weight 1 splits the bar equally between the two tabs.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        tabs.addView(t, lp);
        return t;
    }

    // ===== 开机静默拉起：约 1s 后回桌面 =====

    private void handleSilent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_AUTOSTART_SILENT, false)) return;
        // Removing the callback first means each silent intent restarts the 1 s delay instead of
        // queuing several trips home.
        handler.removeCallbacks(goHome);
        handler.postDelayed(goHome, SILENT_HOME_DELAY_MS);
    }

    private void goHome() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } catch (Throwable t) {
            // If launching the home screen throws, the task is moved to the back instead.
            moveTaskToBack(true);
        }
    }
}
