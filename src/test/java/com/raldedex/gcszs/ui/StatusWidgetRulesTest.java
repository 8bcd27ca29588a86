package com.raldedex.gcszs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedex.gcszs.audio.MetricsLoader;
import com.raldedex.gcszs.audio.StatusWidgetFields;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rules the status-widget page and strip rest on: the metric table and the tile grid's columns. */
public class StatusWidgetRulesTest {

    @Test
    public void tableHoldsExactlyTheAllowedFieldsThatHaveNoLocalMetric() {
        List<String[]> table = MetricsLoader.getMetricsTable(null);
        Set<String> names = new HashSet<>();
        for (String[] r : table) {
            assertEquals(7, r.length);
            assertEquals("0", r[0]);
            assertEquals("BOTH", r[6]);
            assertEquals(MetricsLoader.devOfSrc(r[2]), r[1]);
            assertTrue(r[3], names.add(r[3]));
        }
        int expected = 0;
        for (String[] f : StatusWidgetFields.ALLOWED_FIELDS) {
            if (f[1].startsWith("builtin:")) continue;
            boolean local = StatusWidgetFields.localMetric(f[1]) != null;
            assertEquals(f[1], !local, names.contains(f[1]));
            if (!local) expected++;
        }
        assertEquals(expected, table.size());
    }

    @Test
    public void devOfSrcNamesTheDeviceForEachSourceKind() {
        assertEquals("SENSOR", MetricsLoader.devOfSrc("K:SENSOR:SENSOR_AUTO_SLOPE"));
        assertEquals("GEAR", MetricsLoader.devOfSrc("F:1011:555745336"));
        assertEquals("STAT", MetricsLoader.devOfSrc("DF:1014:1246785586"));
        assertEquals("PM2P5", MetricsLoader.devOfSrc("GA:getPM2p5Value:0"));
        assertEquals("AC", MetricsLoader.devOfSrc("G:getTemprature:4"));
        assertEquals("", MetricsLoader.devOfSrc("S:persist.sys.gpsinfo:5"));
        assertEquals("", MetricsLoader.devOfSrc("F:x:1"));
        assertEquals("", MetricsLoader.devOfSrc(null));
    }

    @Test
    public void columnsFitWholeTilesAndStayInTheirBounds() {
        // 1280 px at density 2 is 640 dp: three 160 dp tiles with 10 dp gaps.
        assertEquals(3, AdaptiveTileGrid.columns(1280, 2f, 160, 10, 1, 9));
        assertEquals(1, AdaptiveTileGrid.columns(0, 2f, 160, 10, 1, 9));
        assertEquals(9, AdaptiveTileGrid.columns(4000, 1f, 160, 10, 1, 9));
    }
}
