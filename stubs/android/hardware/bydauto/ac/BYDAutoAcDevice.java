// Stand-in for the car's vendor framework (not available off the car): the air-conditioning device that
// audio/MetricReader reaches by reflection; temperatures are its feature values (device 1000) in
// standin.car.CarState.
package android.hardware.bydauto.ac;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoAcDevice {

    static final int DEVICE = 1000;
    /** Area 1, inside. */
    static final int FID_TEMP_INSIDE = 1031798832;
    /** Area 4, outside. */
    static final int FID_TEMP_OUTSIDE = 1077936184;

    private static BYDAutoAcDevice instance;

    public static synchronized BYDAutoAcDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoAcDevice();
        return instance;
    }

    /** °C. */
    public int getTemprature(int area) {
        if (area == 1) return CarState.readInt(DEVICE, FID_TEMP_INSIDE);
        if (area == 4) return CarState.readInt(DEVICE, FID_TEMP_OUTSIDE);
        return Integer.MIN_VALUE;
    }
}
