// Stand-in for the car's vendor framework (not available off the car): the sensor device, whose slope
// feature id audio/MetricReader looks up by name (it falls back to the same number). The slope value
// itself is CarState's (BYDAutoDeviceManager.DEVICE_SENSOR, SENSOR_AUTO_SLOPE).
package android.hardware.bydauto.sensor;

public class BYDAutoSensorDevice {

    public static final int SENSOR_AUTO_SLOPE = 573571116;
}
