/*
 * Checks the coordinate helpers: the offset conversion and its inverse, which leaves points
 * outside China unchanged, great-circle distance and its rounded text, six-decimal formatting, and
 * place parsing that drops bad entries.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class GeoTest {

    @Test
    public void gcjToWgsInvertsWgsToGcjInChinaOnly() {
        double[] g = Geo.wgsToGcj(31.2304, 121.4737);
        assertTrue(Math.abs(g[1] - 121.4737) > 1e-3);
        // The inverse recovers the input within 1e-6 degrees, although the forward shift moved
        // longitude by more than 1e-3.
        assertArrayEquals(new double[]{31.2304, 121.4737}, Geo.gcjToWgs(g[0], g[1]), 1e-6);
        assertArrayEquals(new double[]{48.85, 2.35}, Geo.wgsToGcj(48.85, 2.35), 0);
    }

    @Test
    public void distanceAndItsText() {
        assertEquals(111195, Geo.distanceM(0, 0, 1, 0), 1);
        // Short distances round to tens of metres (4 shows as 10, 463 as 460); from a kilometre
        // one decimal is shown; NaN gives an empty string.
        assertEquals("10 米", Geo.fmtDistance(4));
        assertEquals("460 米", Geo.fmtDistance(463));
        assertEquals("1.2 公里", Geo.fmtDistance(1234));
        assertEquals("", Geo.fmtDistance(Double.NaN));
        assertEquals("31.230400", Geo.formatSix(31.2304));
    }

    @Test
    public void placesNeedNameAndValidCoordinates() throws Exception {
        JSONArray arr = new JSONArray("[{\"name\":\"A\",\"lat\":31,\"lng\":121},"
                + "{\"name\":\"\",\"lat\":31,\"lng\":121},{\"name\":\"B\",\"lat\":0,\"lng\":0},{\"name\":\"C\"}]");
        // Only A is kept: the second has an empty name, B sits at 0,0 and C has no coordinates.
        assertEquals(1, Geo.parsePlaces(arr).size());
    }
}
