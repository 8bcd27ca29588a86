/*
 * Alarm receiver that logs the trigger to BootDiag and asks KeepAliveService to start. The
 * force-update check happens inside KeepAliveService.start.
 */
package com.raldedex.gcszs.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 自检闹钟的目标：到点拉起保活服务（版本不可用时 {@link KeepAliveService#start} 自己拦下）。
 */
public class ReviveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BootDiag.log(context, "自检闹钟触发，拉起保活服务");
        KeepAliveService.start(context);
    }
}
