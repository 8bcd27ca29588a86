// Stand-in for the car's vendor framework (not available off the car): the engine device that
// audio/MetricReader reaches by reflection; the coolant temperature is CarState.WATER_TEMPERATURE.
package android.hardware.bydauto.engine;

import android.content.Context;

import standin.car.CarState;

public class BYDAutoEngineDevice {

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
