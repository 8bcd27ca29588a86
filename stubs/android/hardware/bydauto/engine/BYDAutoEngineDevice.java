// Stand-in for the car's vendor framework (not available off the car): the engine device that
// audio/MetricReader reaches by reflection; the coolant temperature is CarState.WATER_TEMPERATURE. The
// named constants are the stand-in's own ids: the speeds are CarState values under (DEVICE_ENGINE, id).
package android.hardware.bydauto.engine;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoEngineDevice {

    public static final int DEVICE_ENGINE = 1012;
    /** rpm. */
    public static final int ENGINE_SPEED = 1;
    public static final int ENGINE_FRONT_MOTOR_SPEED = 2;
    public static final int ENGINE_REAR_MOTOR_SPEED = 3;

    private static BYDAutoEngineDevice instance;

    public static synchronized BYDAutoEngineDevice getInstance(Context context) {
        if (instance == null) instance = new BYDAutoEngineDevice();
        return instance;
    }

    /** °C. */
    public int getWaterTemperature() {
        return CarState.intOf(CarState.get(CarState.WATER_TEMPERATURE));
    }
}
