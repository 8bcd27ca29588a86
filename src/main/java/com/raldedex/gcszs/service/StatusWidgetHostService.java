/*
 * Routes widget commands to whichever host is live. Each static request method first checks
 * KeepAliveAccessibilityService.get(). Only when that returns null does it start this service with
 * an action and an int extra, which onStartCommand maps to the matching StatusBarWidgetManager
 * call. Hiding never starts the service: it hides directly and then stops the service. The service
 * will not stay running while ForceUpdateGate blocks. On destroy it hides the widget only if the
 * accessibility service has not taken it over.
 */
package com.raldedex.gcszs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.raldedex.gcszs.floatball.StatusBarWidgetManager;

/**
 * 状态栏仪表盘宿主服务：辅助功能服务没在运行时由它承载仪表盘（应用悬浮窗 2038）。
 *
 * <p>static request* 入口：辅助功能服务在时直接交给它，否则以对应 action 启动本服务。
 * 隐藏不必起服务：直接收起仪表盘并停掉本服务。
 */
public class StatusWidgetHostService extends Service {

    private static final String TAG = "GCS_WIDGET";
    private static final String ACTION_SHOW = "com.raldedex.gcszs.action.WIDGET_SHOW";
    private static final String ACTION_REBUILD = "com.raldedex.gcszs.action.WIDGET_REBUILD";
    private static final String ACTION_BG_ALPHA = "com.raldedex.gcszs.action.WIDGET_BG_ALPHA";
    private static final String ACTION_OFFSET = "com.raldedex.gcszs.action.WIDGET_OFFSET";
    private static final String EXTRA_VALUE = "extra_value";

    public static void requestShow(Context context) {
        KeepAliveAccessibilityService acc = KeepAliveAccessibilityService.get();
        if (acc != null) acc.showWidget();
        else send(context, ACTION_SHOW, 0);
    }

    public static void requestHide(Context context) {
        KeepAliveAccessibilityService acc = KeepAliveAccessibilityService.get();
        if (acc != null) acc.hideWidget();
        else StatusBarWidgetManager.getInstance(context).hide();
        // stopService runs even when the accessibility service did the hiding, so a host service
        // left over from earlier also ends.
        try {
            context.stopService(new Intent(context, StatusWidgetHostService.class));
        } catch (Throwable ignored) {
        }
    }

    public static void requestRebuild(Context context) {
        KeepAliveAccessibilityService acc = KeepAliveAccessibilityService.get();
        if (acc != null) acc.rebuildWidget();
        else send(context, ACTION_REBUILD, 0);
    }

    public static void requestBgAlpha(Context context, int alpha) {
        KeepAliveAccessibilityService acc = KeepAliveAccessibilityService.get();
        if (acc != null) acc.updateWidgetBgAlpha(alpha);
        else send(context, ACTION_BG_ALPHA, alpha);
    }

    public static void requestOffset(Context context, int dp) {
        KeepAliveAccessibilityService acc = KeepAliveAccessibilityService.get();
        if (acc != null) acc.updateWidgetOffset(dp);
        else send(context, ACTION_OFFSET, dp);
    }

    /**
     * Every intent carries EXTRA_VALUE. Show and rebuild send 0, which onStartCommand ignores for
     * those actions. A failure to start the service is only logged.
     */
    private static void send(Context context, String action, int value) {
        try {
            Intent i = new Intent(context, StatusWidgetHostService.class);
            i.setAction(action);
            i.putExtra(EXTRA_VALUE, value);
            context.startService(i);
        } catch (Throwable t) {
            Log.e(TAG, "仪表盘宿主服务启动失败(" + action + "): " + t.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 版本不可用：宿主服务不留在后台（仪表盘本身由 StatusBarWidgetManager.show 拦下）
        if (ForceUpdateGate.isBlocked(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        StatusBarWidgetManager w = StatusBarWidgetManager.getInstance(this);
        String action = intent == null ? null : intent.getAction();
        // A null intent or a missing extra reads as 0.
        int value = intent == null ? 0 : intent.getIntExtra(EXTRA_VALUE, 0);
        // A null or unknown action changes nothing, and the service keeps running.
        if (ACTION_SHOW.equals(action)) {
            w.show();
        } else if (ACTION_REBUILD.equals(action)) {
            w.rebuild();
        } else if (ACTION_BG_ALPHA.equals(action)) {
            w.updateBgAlpha(value);
        } else if (ACTION_OFFSET.equals(action)) {
            w.updateOffset(value);
        }
        // Not sticky: after a kill, KeepAliveService's own restart asks for the widget again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The accessibility service may have taken the widget over; its window is left alone.
        if (KeepAliveAccessibilityService.get() == null) StatusBarWidgetManager.getInstance(this).hide();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
