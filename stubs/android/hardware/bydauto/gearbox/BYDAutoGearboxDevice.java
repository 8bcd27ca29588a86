// Stand-in for the car's vendor framework (not available off the car): the gearbox device that
// audio/MetricReader reaches by reflection; its values are the gearbox feature values (device 1011) in
// standin.car.CarState.
package android.hardware.bydauto.gearbox;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoGearboxDevice {

    static final int DEVICE = 1011;
    /** 1 P, 2 R, 3 N, 4 D, 5 S, 6 M. */
    static final int FID_GEAR = 555745336;
    static final int FID_GEARBOX_TYPE = 1087373344;

    private static BYDAutoGearboxDevice instance;

    public static synchronized BYDAutoGearboxDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoGearboxDevice();
        return instance;
    }

    public int getGearAuto() {
        return CarState.readInt(DEVICE, FID_GEAR);
    }

    public int getGearboxType() {
        return CarState.readInt(DEVICE, FID_GEARBOX_TYPE);
    }
}
