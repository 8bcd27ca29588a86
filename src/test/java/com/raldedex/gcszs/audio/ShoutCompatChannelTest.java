package com.raldedex.gcszs.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    @Test
    public void aProfileRefreshKeepsTheChosenBuiltInProfile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ProfileManager.class, "sInstance", null);
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "profiles_cache.json"))) {
            w.write("{\"profiles\":[{\"id\":\"remote_test\"}]}");
        }
        CarPlatform.setProfileId(ctx, "non23_general_v1");
        CountDownLatch done = new CountDownLatch(1);
        ProfileManager.get().refreshAsync(ctx, done::countDown);   // no mirror answers here, so the cache applies
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals("non23_general_v1", ProfileManager.get().current(ctx).id);
    }

    @Test
    public void musicPausedWhileTheChannelIsOpenAgainGetsNoPlayFromAnEarlierRetry() {
        Context ctx = RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();
        ReflectionHelpers.setStaticField(ChannelManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MusicDucker.class, "sInstance", null);
        MusicDucker.setEnabled(ctx, true);
        CarState.set(CarState.MEDIA_TYPE, 1);
        CarState.set(CarState.MEDIA_PLAY_STATE + 1, 0);   // the head unit's music plays

        ChannelManager.get().open(ctx, "实时喊话");         // pauses it
        CarState.set(CarState.MEDIA_PLAY_STATE + 1, 0);   // the pause has not taken yet
        ChannelManager.get().close(ctx, "实时喊话");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // still playing: the resume check retries
        ChannelManager.get().open(ctx, "实时喊话");
        CarState.set(CarState.MEDIA_PLAY_STATE + 1, 1);   // now it is paused, with the channel open
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, CarState.get(CarState.MEDIA_PLAY_STATE + 1));
    }
}
