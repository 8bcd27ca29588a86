// Stand-in for the car's vendor framework (not available off the car): the seat-belt device that
// linkage/LinkageEvent reaches by reflection. Belt states are the safety-belt feature values (device 1042)
// that audio/BydAutoBridge reads by id; they live in standin.car.CarState.
package android.hardware.bydauto.safetybelt;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoSafetyBeltDevice {

    static final int DEVICE = 1042;
    /** Driver (1): normal id, then the CAN FD one. */
    static final int[] FIDS_DRIVER = {89129025, -1455423464};
    /** Passenger (2). */
    static final int FID_PASSENGER = 315621439;

    private static BYDAutoSafetyBeltDevice instance;

    public static synchronized BYDAutoSafetyBeltDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoSafetyBeltDevice();
        return instance;
    }

    /** 0 unfastened, 1 fastened, as the car reports. */
    public int getSafetyBeltStatus(int seat) {
        if (seat == 1) return CarState.readFirstInt(DEVICE, FIDS_DRIVER);
        if (seat == 2) return CarState.readInt(DEVICE, FID_PASSENGER);
        return Integer.MIN_VALUE;
    }
}
