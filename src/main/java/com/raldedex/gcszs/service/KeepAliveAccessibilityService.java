/*
 * While connected, this service hosts the status bar widget. It publishes itself through a static
 * instance, and StatusWidgetHostService's request methods check that instance first. When the
 * service unbinds or is destroyed, it hands the widget back to the host service. Accessibility
 * events and interrupts are ignored.
 */
package com.raldedex.gcszs.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.raldedex.gcszs.floatball.StatusBarWidgetManager;

/**
 * 辅助功能服务：运行期间由它承载状态栏仪表盘（StatusBarWidgetManager 借它的 WindowManager
 * 加 2032 窗口）；各 widget 调用原样转给 StatusBarWidgetManager。
 *
 * <p>连上时若仪表盘开着，重建一次让它搬进本服务的窗口；断开后交回 StatusWidgetHostService。
 */
public class KeepAliveAccessibilityService extends AccessibilityService {

    /** Set once the system has connected the service, cleared when it unbinds or is destroyed. */
    private static volatile KeepAliveAccessibilityService instance;

    /** 正在运行的实例；未运行返回 null */
    public static KeepAliveAccessibilityService get() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        BootDiag.log(this, "辅助功能服务已连接");
        // The widget is rebuilt rather than shown, so a copy already open in the host service's
        // window moves into this service's window.
        if (KeepAliveService.isStatusWidgetEnabled(this)) rebuildWidget();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override
    public void onInterrupt() { }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    // 本服务的窗口随服务消失；仪表盘开着时交回宿主服务重建
    private void disconnect() {
        // disconnect runs from both onUnbind and onDestroy. The identity check turns the second
        // call, or a call from a stale instance, into a no-op.
        if (instance != this) return;
        // instance must be cleared before requestRebuild. That method checks get(), so a null
        // value sends the rebuild to StatusWidgetHostService instead of back to this dying
        // service.
        instance = null;
        if (KeepAliveService.isStatusWidgetEnabled(this)) StatusWidgetHostService.requestRebuild(this);
    }

    public void showWidget() {
        StatusBarWidgetManager.getInstance(this).show();
    }

    public void hideWidget() {
        StatusBarWidgetManager.getInstance(this).hide();
    }

    public void rebuildWidget() {
        StatusBarWidgetManager.getInstance(this).rebuild();
    }

    public void updateWidgetBgAlpha(int alpha) {
        StatusBarWidgetManager.getInstance(this).updateBgAlpha(alpha);
    }

    public void updateWidgetOffset(int dp) {
        StatusBarWidgetManager.getInstance(this).updateOffset(dp);
    }
}
