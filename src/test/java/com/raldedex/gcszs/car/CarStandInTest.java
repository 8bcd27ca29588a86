package com.raldedex.gcszs.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.raldedex.gcszs.audio.AvasPlayer;
import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.audio.MetricReader;
import com.raldedex.gcszs.linkage.LinkageEvent;
import com.raldedex.gcszs.linkage.LinkageEventCatalog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.car.CarState;

/** The app reads the car's state through the vendor stand-in and writes it through "autoservice". */
@RunWith(RobolectricTestRunner.class)
public class CarStandInTest {

    private Context ctx;

    @Before
    public void freshCar() {
        ctx = RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();
    }

    @Test
    public void anOpenDoorIsSeenByTheLinkageEventsAndTheMetricReader() {
        LinkageEvent open = LinkageEventCatalog.get("door_1_open");
        assertFalse(open.isActive(open.read(ctx)));      // no car value yet

        CarState.set(1001, 692060168, 1);                 // left front open
        for (int fid : new int[]{692060170, 692060172, 692060174}) CarState.set(1001, fid, 0);
        CarState.set(1001, 692060186, 1);                 // boot open

        assertTrue(open.isActive(open.read(ctx)));
        LinkageEvent closed = LinkageEventCatalog.get("door_1_close");
        assertFalse(closed.isActive(closed.read(ctx)));
        LinkageEvent trunk = LinkageEventCatalog.get("trunk_open");  // read through getDoorState(6)
        assertTrue(trunk.isActive(trunk.read(ctx)));

        assertEquals("开,关,关,关", MetricReader.read(ctx,
                new String[]{"0", "BODY", "G:getDoorState", "车门", "", "door", "BOTH"}, null));
        assertEquals("1", MetricReader.read(ctx,
                new String[]{"0", "BODY", "F:1001:692060168", "左前门", "", "", "BOTH"}, null));
    }

    @Test
    public void channelAndEngineSoundWritesLandInTheCarState() {
        AvasPlayer avas = new AvasPlayer(ctx);
        // ChannelManager.open sends each command of the open sequence through rawSetInt
        for (com.raldedex.gcszs.audio.ProfileManager.Cmd c : CarPlatform.getOpenSequence(ctx)) {
            assertEquals("直连autoservice返回=0", avas.rawSetInt(c.device, (int) c.featureId, c.value));
        }
        assertEquals(1, CarState.get(CarPlatform.getOutsideDevice(ctx), CarPlatform.getOutsideFeatureId(ctx)));

        List<Number> engineWrites = new ArrayList<>();
        CarState.addListener((key, dev, fid, value) -> {
            if (dev == AvasPlayer.DEV_ENGINE && fid == AvasPlayer.FID_ENGINE_VOICE_SET) engineWrites.add(value);
        });
        assertEquals("skip(读状态失败)", avas.pulseEngineVoice(false, 0));   // engine state unknown: no write
        CarState.set(AvasPlayer.DEV_ENGINE, AvasPlayer.FID_ENGINE_VOICE_STATE, 1);
        avas.stopEngineSounds();
        assertEquals(List.of(0, 1), engineWrites);
    }
}
