/*
 * Application subclass that holds the process-wide instance, counts how many of its activities are
 * started so other code can ask whether its UI is visible, and builds the sound library and player
 * once the user's credential storage is unlocked. onCreate registers the lifecycle counter and
 * then tries initFull. If the user is still locked, initFull builds nothing, and getVoicePlayer
 * and getConfigLoader return null until a later initFull call succeeds.
 */
package com.raldedex.gcszs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import com.raldedex.gcszs.engine.ConfigLoader;
import com.raldedex.gcszs.engine.VoicePlayer;

public class VehicleHailerApp extends Application {

    private static final String TAG = "VehicleHailerApp";

    /**
     * Set in onCreate; null until the Application has been created.
     */
    private static VehicleHailerApp instance;

    /** 本应用处于 started 状态的界面数（>0 即自家界面在前台）。 */
    private static volatile int startedActivities;

    /**
     * Both stay null until initFull gets past the unlock check; volatile so getters on other
     * threads see them once they are assigned.
     */
    private volatile VoicePlayer voicePlayer;
    private volatile ConfigLoader configLoader;

    public static VehicleHailerApp getInstance() {
        return instance;
    }

    /** 自家界面是否在前台。 */
    public static boolean isUiForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { startedActivities++; }
            // Guarded so that a stop with no counted start leaves the count at 0 instead of going
            // negative.
            @Override public void onActivityStopped(Activity a) { if (startedActivities > 0) startedActivities--; }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        // 开机锁屏阶段（直接启动）这里不做，等解锁后由开机广播/联动引擎再补
        initFull();
    }

    /**
     * 完整初始化（音效库与播放器），只做一次；用户凭证存储未解锁时直接返回，之后再调会补上。
     */
    public synchronized void initFull() {
        // voicePlayer is assigned after configLoader, so a non-null player means both exist and
        // repeat calls do nothing.
        if (voicePlayer != null) return;
        UserManager um = (UserManager) getSystemService(USER_SERVICE);
        // A null UserManager is treated as unlocked, and initialization goes ahead.
        if (um != null && !um.isUserUnlocked()) {
            Log.i(TAG, "用户未解锁，推迟完整初始化");
            return;
        }
        configLoader = new ConfigLoader();
        voicePlayer = new VoicePlayer(this);
        Log.d(TAG, "完整初始化完成");
    }

    public VoicePlayer getVoicePlayer() {
        return voicePlayer;
    }

    public ConfigLoader getConfigLoader() {
        return configLoader;
    }
}
