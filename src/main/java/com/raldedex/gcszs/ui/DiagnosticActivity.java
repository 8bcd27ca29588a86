/*
 * Builds its whole layout in code: a row of four equal-width buttons above two selectable text
 * views, all inside a ScrollView. The first text view shows action results, starting with
 * AvasPlayer's availability info, and the second shows the BootDiag log. Click handlers are set in
 * the public onCreateButtons, which takes the four buttons. onCreate posts a
 * DiagnosticButtonsRunnable holding those buttons to the root view. The AvasPlayer created in
 * onCreate is shared by all the buttons and stopped in onDestroy.
 */
package com.raldedex.gcszs.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldedex.gcszs.audio.AvasPlayer;
import com.raldedex.gcszs.service.BootDiag;

/**
 * 诊断页：显示开机自启诊断日志（BootDiag），四个按钮分别是
 * 重新读取日志、列出系统服务 auto 的方法、播放 AVAS 测试音、全部停止，结果显示在按钮下方。
 *
 * <p>没有其他界面链接到这里，用显式 Intent 打开。</p>
 */
public class DiagnosticActivity extends Activity {

    private AvasPlayer avas;
    private TextView resultView;
    private TextView logView;
    /** 每按一次播放换下一种音效模式。 */
    private int nextPattern = AvasPlayer.PATTERN_DING_DONG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avas = new AvasPlayer(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(this);
        Button reload = addButton(row, "重新读取日志");
        Button methods = addButton(row, "列出 auto 服务方法");
        Button play = addButton(row, "播放 AVAS 测试音");
        Button stop = addButton(row, "全部停止");
        root.addView(row);
        resultView = addText(root, avas.availabilityInfo());
        logView = addText(root, BootDiag.read(this));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // Posting to root runs the runnable on the main thread after onCreate returns, so the
        // buttons have no click handlers until then.
        root.post(new DiagnosticButtonsRunnable(this, reload, methods, play, stop));
    }

    /** 由 DiagnosticButtonsRunnable 交回的四个按钮：重新读取日志 / 列方法 / 播放 / 全部停止。 */
    public void onCreateButtons(Button reload, Button methods, Button play, Button stop) {
        reload.setOnClickListener(v -> {
            logView.setText(BootDiag.read(this));
            resultView.setText("已重新读取日志");
        });
        methods.setOnClickListener(v ->
                resultView.setText(avas.availabilityInfo() + "\n" + avas.enumServiceMethods()));
        play.setOnClickListener(v -> {
            int pattern = nextPattern;
            // The index wraps modulo PATTERN_COUNT, so presses cycle through every pattern. With a
            // count of 4, pattern 3 is followed by 0.
            nextPattern = (nextPattern + 1) % AvasPlayer.PATTERN_COUNT;
            avas.play(pattern);
            // isPlaying is read right after play, so the text shows the state at that moment.
            resultView.setText("play(" + pattern + "): "
                    + (avas.isPlaying() ? "播放中" : "未播放，" + avas.availabilityInfo()));
        });
        stop.setOnClickListener(v -> {
            // stop ends this player's own playback, then stopAll sends the all-off command. The
            // text reports isPlaying after both calls.
            avas.stop();
            avas.stopAll();
            resultView.setText("stopAll: 已发送全关，播放中=" + avas.isPlaying());
        });
    }

    @Override
    protected void onDestroy() {
        // Only stop is called when the page closes; stopAll is not sent.
        avas.stop();
        super.onDestroy();
    }

    private Button addButton(LinearLayout row, String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        // Width 0 with weight 1 gives each of the four buttons an equal share of the row. The
        // height of -2 is WRAP_CONTENT.
        row.addView(b, new LinearLayout.LayoutParams(0, -2, 1f));
        return b;
    }

    private TextView addText(LinearLayout root, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextIsSelectable(true);
        // 12 dp converted to pixels, for example 24 px at density 2.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        root.addView(t);
        return t;
    }
}
