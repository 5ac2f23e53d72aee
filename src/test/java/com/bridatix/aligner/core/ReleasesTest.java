/*
 * Checks release-list parsing, which drops entries with a zero versionCode, a null name or no
 * object and sorts newest first, the badge compared with the installed version code, and splitting
 * notes into trimmed non-empty lines.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReleasesTest {

    @Test
    public void parseDropsInvalidAndSortsNewestFirst() {
        List<Releases.Release> r = Releases.parse("[{\"versionCode\":3,\"versionName\":\"1.3\"},"
                + "{\"versionCode\":5,\"versionName\":\"1.5\",\"notes\":null},"
                + "{\"versionCode\":0,\"versionName\":\"x\"},{\"versionCode\":4,\"versionName\":null},7]");
        assertEquals(2, r.size());
        assertEquals(5, r.get(0).versionCode);
        // A null notes field becomes an empty string; text that is not JSON gives an empty list.
        assertEquals("", r.get(0).notes);
        assertEquals(0, Releases.parse("not json").size());
    }

    @Test
    public void badgeAndLines() {
        Releases.Release r = new Releases.Release();
        r.versionCode = 5;
        assertEquals("new", Releases.badge(r, 4));
        assertEquals("current", Releases.badge(r, 5));
        assertEquals("", Releases.badge(r, 6));
        assertEquals(Arrays.asList("a", "b"), Releases.lines("a\r\n\n  b  \n"));
    }
}
