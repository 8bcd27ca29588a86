// Stand-in for the car's vendor framework (not available off the car): the car's "auto" system service
// (Context.getSystemService("auto")) that audio/AvasPlayer drives by reflection. It reads and writes
// CarState like the "autoservice" binder: a write answers 0, a read of a feature that holds nothing
// answers Integer.MIN_VALUE.
package standin.car;

public final class AutoService {

    public static final String NAME = "auto";

    public int setInt(int device, int featureId, int value) {
        CarState.set(device, featureId, value);
        return AutoServiceBinder.STATUS_OK;
    }

    public int getInt(int device, int featureId) {
        return CarState.readInt(device, featureId);
    }
}
