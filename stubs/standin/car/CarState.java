// Stand-in for the car's vendor framework (not available off the car): the one place that holds the
// car's state. Every stand-in device, BYDAutoManager and the "autoservice" binder read from here and
// write here; a run (the README start, a test) sets values and reads back what the app wrote.
// Feature values are keyed by (device type, feature id) as the app names them; the few getters the app
// never reaches by feature id are keyed by the names below. A key that holds nothing answers as an
// absent car: Integer.MIN_VALUE from int reads, NaN from float reads, a failed status from the binder.
package standin.car;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CarState {

    /** Engine coolant temperature, °C (BYDAutoEngineDevice.getWaterTemperature). */
    public static final String WATER_TEMPERATURE = "engine.waterTemperature";
    /** PM2.5 inside and outside (BYDAutoPM2p5Device.getPM2p5Value, elements 0 and 1). */
    public static final String PM2P5_INSIDE = "pm2p5.inside";
    public static final String PM2P5_OUTSIDE = "pm2p5.outside";
    /** Blind-spot state (BYDAutoADASDevice.getBSDState). */
    public static final String BSD_STATE = "adas.bsdState";
    /** Steering-wheel value of one type: STEERING_WHEEL + type (BYDAutoBodyworkDevice.getSteeringWheelValue). */
    public static final String STEERING_WHEEL = "bodywork.steeringWheel.";
    /** Current media source (BYDAutoMultimediaDevice.getMediaType / setMediaType). */
    public static final String MEDIA_TYPE = "multimedia.mediaType";
    /** Play state of one source: MEDIA_PLAY_STATE + mode; 0 playing, 1 paused, 2 stopped. */
    public static final String MEDIA_PLAY_STATE = "multimedia.playState.";

    /** Told of every change of a value, on the thread that made it. */
    public interface Listener {
        /** device/feature are Integer.MIN_VALUE for a named key; value is null when cleared. */
        void onChanged(String key, int device, int feature, Number value);
    }

    private static final Map<String, Number> VALUES = new ConcurrentHashMap<>();
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private CarState() {}

    public static String key(int device, int feature) {
        return device + ":" + feature;
    }

    /** Sets one feature value (Integer, Double, ...); null clears it. */
    public static void set(int device, int feature, Number value) {
        put(key(device, feature), device, feature, value);
    }

    public static Number get(int device, int feature) {
        return VALUES.get(key(device, feature));
    }

    /** Sets one of the named values above; null clears it. */
    public static void set(String name, Number value) {
        put(name, Integer.MIN_VALUE, Integer.MIN_VALUE, value);
    }

    public static Number get(String name) {
        return VALUES.get(name);
    }

    /** A fresh car: no values, no listeners (the state outlives a Robolectric test). */
    public static void clear() {
        VALUES.clear();
        LISTENERS.clear();
    }

    /**
     * Registers the "autoservice" binder (interface android.gui.BYDAutoServer) with
     * android.os.ServiceManager.addService, reached by reflection as on the car, and the "auto" system
     * service (AutoService). Under Robolectric the test class path's robolectric.properties names the
     * shadow that keeps added services.
     */
    public static void registerAutoService() {
        android.app.StandinSystemServices.register(AutoService.NAME, AutoService.class, new AutoService());
        try {
            Class.forName("android.os.ServiceManager")
                    .getMethod("addService", String.class, android.os.IBinder.class)
                    .invoke(null, AutoServiceBinder.NAME, new AutoServiceBinder());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("ServiceManager.addService", e);
        }
    }

    public static int readInt(int device, int feature) {
        return intOf(get(device, feature));
    }

    public static double readDouble(int device, int feature) {
        Number v = get(device, feature);
        return v == null ? Double.NaN : v.doubleValue();
    }

    /** The first of the feature ids that holds a value, as an int. */
    public static int readFirstInt(int device, int... features) {
        for (int f : features) {
            Number v = get(device, f);
            if (v != null) return v.intValue();
        }
        return Integer.MIN_VALUE;
    }

    public static int intOf(Number v) {
        return v == null ? Integer.MIN_VALUE : v.intValue();
    }

    public static void addListener(Listener l) {
        LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    private static void put(String key, int device, int feature, Number value) {
        Number old = value == null ? VALUES.remove(key) : VALUES.put(key, value);
        if (old == null ? value == null : old.equals(value)) return;
        for (Listener l : LISTENERS) l.onChanged(key, device, feature, value);
    }
}
