// Stand-in for the car's vendor framework (not available off the car): the driver-assistance device that
// mirror/MirrorLinkSignals reaches by reflection; its blind-spot state is CarState.BSD_STATE.
package android.hardware.bydauto.adas;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoADASDevice {

    private static BYDAutoADASDevice instance;

    public static synchronized BYDAutoADASDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoADASDevice();
        return instance;
    }

    public int getBSDState() {
        return CarState.intOf(CarState.get(CarState.BSD_STATE));
    }
}
