package com.raldedex.gcszs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.car.CarState;

/** A profile in compat mode opens and closes the outside channel as ChannelManager.actionDesc tells, on the car. */
@RunWith(RobolectricTestRunner.class)
public class ShoutCompatChannelTest {

    @Test
    public void compatProfileOpensTheOutsideFeatureAndClosesItWithTheEndingFlag() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();
        // ChannelManager keeps the first Context of the process; under Robolectric every test has a new Application
        ReflectionHelpers.setStaticField(ChannelManager.class, "sInstance", null);
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "profiles_cache.json"))) {
            w.write("{\"profiles\":[{\"id\":\"compat_test\",\"channel\":{\"openMode\":\"compat\",\"featureId\":-1442839775}}]}");
        }
        ProfileManager.get().reloadProfilesFromDisk(ctx);
        CarPlatform.setProfileId(ctx, "compat_test");

        ChannelManager.get().open(ctx, "实时喊话");
        assertEquals(1, CarState.get(1000, -1442839775));
        assertNull(CarState.get(1002, -1442839933));

        ChannelManager.get().close(ctx, "实时喊话");
        assertEquals(0, CarState.get(1000, -1442839775));
        assertEquals(1, CarState.get(1002, -1442839933));   // the ending flag follows in compat mode
    }
}
