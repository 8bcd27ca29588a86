// Stand-in for the car's vendor framework (not available off the car): the device manager that
// audio/BydAutoBridge and mirror/MirrorLinkSignals reach by reflection. Reads come from
// standin.car.CarState.
package android.hardware.bydauto;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoDeviceManager {

    private static BYDAutoDeviceManager instance;

    public static synchronized BYDAutoDeviceManager getInstance(Context context) {
        if (instance == null) instance = new BYDAutoDeviceManager();
        return instance;
    }

    public int getInt(int deviceType, int featureId) {
        return CarState.readInt(deviceType, featureId);
    }

    public int[] getIntArray(int deviceType, int[] featureIds) {
        int[] out = new int[featureIds.length];
        for (int i = 0; i < featureIds.length; i++) out[i] = CarState.readInt(deviceType, featureIds[i]);
        return out;
    }

    public double getDouble(int deviceType, int featureId) {
        return CarState.readDouble(deviceType, featureId);
    }
}
