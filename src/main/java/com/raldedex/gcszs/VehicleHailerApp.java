package com.raldedex.gcszs;

import android.app.Application;

public class VehicleHailerApp extends Application {

    private static VehicleHailerApp instance;

    public static VehicleHailerApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
