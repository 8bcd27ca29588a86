/*
 * After the force-update check passes, this started service fully initialises the application and
 * starts LinkageEngine. When the wake action arrives while the engine still reports running, it
 * stops the engine before starting it again. START_STICKY asks the system to recreate the service
 * after a kill, and onDestroy stops the engine.
 */
package com.raldedex.gcszs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.raldedex.gcszs.VehicleHailerApp;
import com.raldedex.gcszs.linkage.LinkageEngine;

/**
 * 主进程联动引擎宿主：完整初始化后启动 LinkageEngine，并让进程常驻。
 *
 * 由开机广播(BootReceiver)、主界面和保活服务的看门狗拉起；版本不可用(ForceUpdateGate)时不起。看门狗只在引擎心跳断了
 * (超过 20s 未更新)时带 {@link #ACTION_WAKE} 来：此时引擎若还标着在跑，说明轮询线程已失联，
 * 先停再起，起来时立即写一次心跳。
 */
public class LinkageHostService extends Service {

    private static final String TAG = "LinkageHost";
    /** KeepAliveService.ensureLinkageEngineHost 使用的唤醒动作。 */
    private static final String ACTION_WAKE = "gcs.linkage.wake";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // 版本不可用（强制更新）时联动同属后台，一律不起
        if (ForceUpdateGate.isBlocked(this)) {
            Log.d(TAG, "版本不可用（需强制更新），不启动联动引擎");
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            VehicleHailerApp app = VehicleHailerApp.getInstance();
            // The engine is started even when no application instance is available to initialise.
            if (app != null) app.initFull();
            LinkageEngine engine = LinkageEngine.get(this);
            // On a normal start, start() is called on an engine that may already be running. Only
            // the wake action forces a stop first.
            if (ACTION_WAKE.equals(action) && engine.isRunning()) {
                Log.i(TAG, "看门狗唤醒：引擎心跳已断，重启引擎");
                engine.stop();
            }
            engine.start();
            Log.d(TAG, "联动引擎已在宿主中启动（action=" + action + "）");
        } catch (Throwable t) {
            // Failures are only logged. The service still returns START_STICKY and stays alive.
            Log.w(TAG, "启动联动引擎失败", t);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try { LinkageEngine.get(this).stop(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
