/*
 * Process-wide singleton that switches the outside-speaker channel on or off in compatibility mode
 * by writing feature values through one AvasPlayer. It returns a text record of each write and its
 * result for logging. Opening writes 1 to the outside feature; closing writes 0 to that feature
 * and then 1 to an ending feature on a second device.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;

/**
 * 兼容模式下的车外通道开关（{@link ChannelManager#actionDesc} 所述）：
 * 开 = setSingle(1000, 车外功放 featureId, 1)；
 * 关 = setSingle(1000, featureId, 0) + setSingle(1002, -1442839933, 1)（结束标志）。
 * 与常规模式走同一条写入路径（{@link AvasPlayer#rawSetInt}：Shizuku / 直连 autoservice / auto.setInt）。
 */
public final class BydDevice {

    private static BydDevice sInstance;

    private final AvasPlayer avas;

    private BydDevice(Context appCtx) {
        avas = new AvasPlayer(appCtx);
    }

    public static synchronized BydDevice getInstance(Context context) {
        // Stores the application context, so the singleton does not hold on to the caller's
        // activity.
        if (sInstance == null) sInstance = new BydDevice(context.getApplicationContext());
        return sInstance;
    }

    public String compatOpen(Context context) {
        return setSingle(CarPlatform.NEW_DEVICE, CarPlatform.getOutsideFeatureId(context), 1);
    }

    public String compatClose(Context context) {
        return setSingle(CarPlatform.NEW_DEVICE, CarPlatform.getOutsideFeatureId(context), 0) + " "
                + setSingle(CarPlatform.OLD_ENDING_DEVICE, CarPlatform.OLD_ENDING_FEATURE_ID, 1);
    }

    private String setSingle(int device, int featureId, int value) {
        // Produces text such as setSingle(device,featureId,value)=result; compatClose joins two of
        // these with a space.
        return "setSingle(" + device + "," + featureId + "," + value + ")=" + avas.rawSetInt(device, featureId, value);
    }
}
