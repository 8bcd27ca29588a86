// Stand-in for the car's vendor framework (not available off the car): the PM2.5 device that
// audio/MetricReader reaches by reflection; its readings are CarState.PM2P5_INSIDE / PM2P5_OUTSIDE.
package android.hardware.bydauto.pm2p5;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoPM2p5Device {

    private static BYDAutoPM2p5Device instance;

    public static synchronized BYDAutoPM2p5Device getInstance(Context context) {
        if (instance == null) instance = new BYDAutoPM2p5Device();
        return instance;
    }

    /** {inside, outside} in μg/m³; null unless the car holds both. */
    public int[] getPM2p5Value() {
        Number in = CarState.get(CarState.PM2P5_INSIDE), out = CarState.get(CarState.PM2P5_OUTSIDE);
        if (in == null || out == null) return null;
        return new int[]{in.intValue(), out.intValue()};
    }
}
