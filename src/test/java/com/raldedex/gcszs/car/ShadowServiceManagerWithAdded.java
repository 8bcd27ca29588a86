package com.raldedex.gcszs.car;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Host side of the car stand-in: Robolectric's ServiceManager drops addService, so this shadow
 * (named in robolectric.properties) keeps added binders and answers getService/checkService with
 * them, as the device's service manager does. Everything else is Robolectric's. Cleared between tests
 * like the rest of ServiceManager; standin.car.CarState.registerAutoService() adds the car's binder.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManagerWithAdded extends ShadowServiceManager {

    private static final Map<String, IBinder> ADDED = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        ADDED.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder b = ADDED.get(name);
        return b != null ? b : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder b = ADDED.get(name);
        return b != null ? b : ShadowServiceManager.checkService(name);
    }

    @Resetter
    public static void resetAdded() {
        ADDED.clear();
        ShadowServiceManager.reset();
    }
}
