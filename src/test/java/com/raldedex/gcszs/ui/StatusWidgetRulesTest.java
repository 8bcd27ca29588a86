/*
 * Checks MetricsLoader's table against StatusWidgetFields.ALLOWED_FIELDS: every row is 7 columns
 * starting "0" and ending "BOTH", with a unique key in column 3. The table holds exactly the
 * non-builtin fields that have no local metric.
 */
package com.raldedex.gcszs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldedex.gcszs.audio.MetricsLoader;
import com.raldedex.gcszs.audio.StatusWidgetFields;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The status widget's metric table: every field the page offers has one source the strip can read. */
public class StatusWidgetRulesTest {

    @Test
    public void tableHoldsExactlyTheAllowedFieldsThatHaveNoLocalMetric() {
        List<String[]> table = MetricsLoader.getMetricsTable(null);
        Set<String> names = new HashSet<>();
        for (String[] r : table) {
            assertEquals(7, r.length);
            assertEquals("0", r[0]);
            assertEquals("BOTH", r[6]);
            // add returns false on a duplicate key, and the key is used as the failure message.
            assertTrue(r[3], names.add(r[3]));
        }
        int expected = 0;
        for (String[] f : StatusWidgetFields.ALLOWED_FIELDS) {
            if (f[1].startsWith("builtin:")) continue;
            boolean local = StatusWidgetFields.localMetric(f[1]) != null;
            assertEquals(f[1], !local, names.contains(f[1]));
            if (!local) expected++;
        }
        // Combined with the check above, equal sizes leave no table row outside the expected
        // fields.
        assertEquals(expected, table.size());
    }
}
