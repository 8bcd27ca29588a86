// Stand-in for the car's vendor framework (not available off the car): the trip-statistics device that
// audio/MetricReader reaches by reflection; its values are the statistics feature values (device 1014)
// in standin.car.CarState.
package android.hardware.bydauto.statistic;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoStatisticDevice {

    static final int DEVICE = 1014;
    static final int FID_ELEC_PERCENTAGE = 1246777400;
    /** Held in tenths of a km. */
    static final int FID_TOTAL_MILEAGE = 1246765072;
    static final int FID_EV_MILEAGE = 1246773284;
    static final int FID_ELEC_DRIVING_RANGE = 1246765118;
    static final int FID_FUEL_DRIVING_RANGE = 1246773304;
    static final int FID_TOTAL_ELEC_CON_PHM = 1246761008;
    static final int FID_FUEL_PERCENTAGE = 1246785600;
    static final int FID_LAST_ELEC_CON_PHM = 1246785586;
    static final int FID_DRIVING_TIME = 1246789668;

    private static BYDAutoStatisticDevice instance;

    public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoStatisticDevice();
        return instance;
    }

    public double getElecPercentageValue() {
        return CarState.readDouble(DEVICE, FID_ELEC_PERCENTAGE);
    }

    /** km. */
    public double getTotalMileageValue() {
        return CarState.readDouble(DEVICE, FID_TOTAL_MILEAGE) / 10.0;
    }

    public int getEVMileageValue() {
        return CarState.readInt(DEVICE, FID_EV_MILEAGE);
    }

    public int getElecDrivingRangeValue() {
        return CarState.readInt(DEVICE, FID_ELEC_DRIVING_RANGE);
    }

    public int getFuelDrivingRangeValue() {
        return CarState.readInt(DEVICE, FID_FUEL_DRIVING_RANGE);
    }

    public double getTotalElecConPHMValue() {
        return CarState.readDouble(DEVICE, FID_TOTAL_ELEC_CON_PHM);
    }

    public int getFuelPercentageValue() {
        return CarState.readInt(DEVICE, FID_FUEL_PERCENTAGE);
    }

    public double getLastElecConPHMValue() {
        return CarState.readDouble(DEVICE, FID_LAST_ELEC_CON_PHM);
    }

    public double getDrivingTimeValue() {
        return CarState.readDouble(DEVICE, FID_DRIVING_TIME);
    }
}
