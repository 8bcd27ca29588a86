// Stand-in for the car's vendor framework (not available off the car): the body-work device that
// linkage/LinkageEvent, service/KeepAliveService, AccDelayController and debug/MediaTestReceiver reach by
// reflection. Doors and the arming state are the body-work feature values (device 1001) the app reads
// by id elsewhere; all of it lives in standin.car.CarState.
package android.hardware.bydauto.bodywork;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.car.CarState;

public class BYDAutoBodyworkDevice {

    static final int DEVICE = 1001;
    /** Door 1..4 (left front, right front, left rear, right rear): FID_DOOR + 2 × (door - 1). */
    static final int FID_DOOR = 692060168;
    /** Door 6, the boot: CAN FD id, then the normal one. */
    static final int[] FIDS_TRUNK = {692060186, 315621388};
    /** Whole-car arming state: 0 normal, 1 armed (the app also takes 2). */
    static final int FID_AUTO_SYSTEM_STATE = 315621421;

    private static BYDAutoBodyworkDevice instance;
    private final Map<AbsBYDAutoBodyworkListener, CarState.Listener> listeners = new ConcurrentHashMap<>();

    public static synchronized BYDAutoBodyworkDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoBodyworkDevice();
        return instance;
    }

    public int getDoorState(int door) {
        if (door >= 1 && door <= 4) return CarState.readInt(DEVICE, FID_DOOR + 2 * (door - 1));
        if (door == 6) return CarState.readFirstInt(DEVICE, FIDS_TRUNK);
        return Integer.MIN_VALUE;
    }

    public int getAutoSystemState() {
        return CarState.readInt(DEVICE, FID_AUTO_SYSTEM_STATE);
    }

    public int getSteeringWheelValue(int type) {
        return CarState.intOf(CarState.get(CarState.STEERING_WHEEL + type));
    }

    /** The listener hears onAutoSystemStateChanged whenever the arming state changes. */
    public void registerListener(AbsBYDAutoBodyworkListener listener) {
        String armed = CarState.key(DEVICE, FID_AUTO_SYSTEM_STATE);
        CarState.Listener l = (key, device, feature, value) -> {
            if (value != null && armed.equals(key)) listener.onAutoSystemStateChanged(value.intValue());
        };
        if (listeners.putIfAbsent(listener, l) == null) CarState.addListener(l);
    }

    public void unregisterListener(AbsBYDAutoBodyworkListener listener) {
        CarState.Listener l = listeners.remove(listener);
        if (l != null) CarState.removeListener(l);
    }
}
