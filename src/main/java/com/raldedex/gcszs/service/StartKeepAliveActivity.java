/*
 * One-shot activity: onCreate logs to BootDiag, requests KeepAliveService, and finishes at once,
 * so nothing stays on screen.
 */
package com.raldedex.gcszs.service;

import android.app.Activity;
import android.os.Bundle;

/**
 * 保活服务启动中转（透明 Activity）。
 *
 * <p>BootReceiver 在后台直接 startForegroundService 抛异常时启动本页：此时应用处于前台，
 * 在这里启动 KeepAliveService，然后立即 finish。</p>
 */
public class StartKeepAliveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BootDiag.log(this, "Activity 中转：前台启动保活服务");
        KeepAliveService.start(this);
        finish();
    }
}
