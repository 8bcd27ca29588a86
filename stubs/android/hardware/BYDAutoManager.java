// Stand-in for the car's vendor framework (not available off the car): the feature-value manager that
// audio/BydAutoBridge builds with new BYDAutoManager(Context). Reads go to standin.car.CarState.
package android.hardware;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoManager {

    public BYDAutoManager(Context context) {
    }

    /** Every device of the stand-in car is on; nothing to switch. */
    public void enableDevice(int deviceType) {
    }

    public int getInt(int deviceType, int featureId) {
        return CarState.readInt(deviceType, featureId);
    }

    public int[] getIntArray(int deviceType, int[] featureIds) {
        int[] out = new int[featureIds.length];
        for (int i = 0; i < featureIds.length; i++) out[i] = CarState.readInt(deviceType, featureIds[i]);
        return out;
    }
}
