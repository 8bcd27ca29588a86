// Stand-in for the car's vendor framework (not available off the car): the charging device that
// linkage/LinkageEvent reaches by reflection. Its values are the charging feature values (device 1009)
// the app reads by id elsewhere; they live in standin.car.CarState.
package android.hardware.bydauto.charging;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoChargingDevice {

    static final int DEVICE = 1009;
    /** Charging gun: CAN FD id, then the normal one. 1 unplugged, 2..4 plugged in. */
    static final int[] FIDS_GUN = {876609586, 876611634};

    private static BYDAutoChargingDevice instance;

    public static synchronized BYDAutoChargingDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoChargingDevice();
        return instance;
    }

    public int getChargingGunState() {
        return CarState.readFirstInt(DEVICE, FIDS_GUN);
    }
}
