// Stand-in for the car's vendor framework (not available off the car): puts a car system service under
// its name in SystemServiceRegistry, so that Context.getSystemService(name) answers it in every context
// of the app, as the car's framework does. The registry keeps registerService and its fetcher types
// private to android.app, so this class lives in that package and reaches registerService by reflection.
package android.app;

import java.lang.reflect.Method;

public final class StandinSystemServices {

    private StandinSystemServices() {}

    public static <T> void register(String name, Class<T> type, T service) {
        try {
            Method m = SystemServiceRegistry.class.getDeclaredMethod("registerService",
                    String.class, Class.class, SystemServiceRegistry.ServiceFetcher.class);
            m.setAccessible(true);
            m.invoke(null, name, type, new SystemServiceRegistry.StaticServiceFetcher<T>() {
                @Override
                public T createService() {
                    return service;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SystemServiceRegistry.registerService", e);
        }
    }
}
