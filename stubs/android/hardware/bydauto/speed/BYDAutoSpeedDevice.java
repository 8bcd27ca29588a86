// Stand-in for the car's vendor framework (not available off the car): the speed device that
// audio/MetricReader reaches by reflection; its values are the speed feature values (device 1013) in
// standin.car.CarState.
package android.hardware.bydauto.speed;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoSpeedDevice {

    static final int DEVICE = 1013;
    static final int FID_SPEED = -1807745016;
    static final int FID_ACCELERATOR = 874512392;
    static final int FID_BRAKE = 874512400;

    private static BYDAutoSpeedDevice instance;

    public static synchronized BYDAutoSpeedDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoSpeedDevice();
        return instance;
    }

    /** km/h. */
    public double getCurrentSpeed() {
        return CarState.readDouble(DEVICE, FID_SPEED);
    }

    public int getAccelerateDeepness() {
        return CarState.readInt(DEVICE, FID_ACCELERATOR);
    }

    public int getBrakeDeepness() {
        return CarState.readInt(DEVICE, FID_BRAKE);
    }
}
