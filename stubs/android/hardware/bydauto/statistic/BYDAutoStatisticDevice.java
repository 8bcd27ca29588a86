// Stand-in for the car's vendor framework (not available off the car): the trip-statistics device that
// audio/MetricReader reaches by reflection; its values are the statistics feature values (device 1014)
// in standin.car.CarState. STATISTIC_TRIP_MILEAGE is the stand-in's own id, in tenths of a km.
package android.hardware.bydauto.statistic;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoStatisticDevice {

    static final int DEVICE = 1014;
    public static final int DEVICE_STAT = DEVICE;
    public static final int STATISTIC_TRIP_MILEAGE = 1;
    static final int FID_ELEC_PERCENTAGE = 1246777400;
    static final int FID_FUEL_PERCENTAGE = 1246785600;

    private static BYDAutoStatisticDevice instance;

    public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoStatisticDevice();
        return instance;
    }

    public double getElecPercentageValue() {
        return CarState.readDouble(DEVICE, FID_ELEC_PERCENTAGE);
    }

    public int getFuelPercentageValue() {
        return CarState.readInt(DEVICE, FID_FUEL_PERCENTAGE);
    }
}
