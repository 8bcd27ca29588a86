// Stand-in for the car's vendor framework (not available off the car): the feature-value manager that
// audio/BydAutoBridge builds with new BYDAutoManager(Context). Reads and writes go to standin.car.CarState;
// a registered OnBYDAutoListener hears every change of a (device, feature) value.
package android.hardware;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.car.CarState;

public class BYDAutoManager {

    public interface OnBYDAutoListener {
        void onChanged(int deviceType, int featureId, Object value);
    }

    private static final Map<OnBYDAutoListener, CarState.Listener> LISTENERS = new ConcurrentHashMap<>();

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

    public void registerListener(OnBYDAutoListener listener) {
        CarState.Listener l = (key, device, feature, value) -> {
            if (value != null && device != Integer.MIN_VALUE) listener.onChanged(device, feature, value);
        };
        if (LISTENERS.putIfAbsent(listener, l) == null) CarState.addListener(l);
    }

    public void unregisterListener(OnBYDAutoListener listener) {
        CarState.Listener l = LISTENERS.remove(listener);
        if (l != null) CarState.removeListener(l);
    }
}
