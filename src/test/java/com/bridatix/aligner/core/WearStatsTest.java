/*
 * Checks daily wear totals and the summary built on them: each day is clipped to the tracking
 * start and to now, an open session counts as off up to now, and only complete days count toward
 * the average, the goal tally and the streak.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WearStatsTest {
    private static final long D = T.of(2025, 2, 10, 0, 0);
    private static final long H = T.HOUR;

    @Test
    public void dayIsClippedToTrackingWindowAndNow() {
        List<Model.Session> ss = Arrays.asList(
                new Model.Session("a", D + 10 * H, D + 12 * H, 0),
                new Model.Session("b", D + 23 * H, null, 0));        // still off
        long now = D + 30 * H;
        // Tracking from 6h gives an 18h span; off is 10–12h (2h) plus the open session's 23–24h
        // (1h), so 3h off, 15h worn over 2 sessions, and the day is not full.
        WearStats.Day first = WearStats.day(D, D + 6 * H, ss, now);
        assertEquals(18 * H, first.span);
        assertEquals(3 * H, first.off);
        assertEquals(15 * H, first.wear);
        assertEquals(2, first.count);
        assertFalse(first.full);
        // On the next day the session is still open up to now at 30h, so all six hours are off and
        // nothing is worn.
        WearStats.Day today = WearStats.day(D + 24 * H, D + 6 * H, ss, now);
        assertEquals(0, today.wear);
        assertFalse(today.full);
    }

    @Test
    public void summaryAndStreakCountOnlyFullDays() {
        Model.Snapshot s = new Model.Snapshot();
        s.settings = Model.Settings.defaults(D);   // goal 22 h, tracking from D
        s.sessions.add(new Model.Session("a", D + 24 * H, D + 27 * H, 0));   // day 2: 21 h worn
        long now = D + 4 * 24 * H + 12 * H;                                    // noon of day 5
        List<WearStats.Day> days = WearStats.range(s, 5, now);
        // Five days ending today give four complete ones; three reached the 22h goal, and the
        // average is 93h / 4.
        WearStats.Summary sum = WearStats.summary(days, s.settings.goalMs());
        assertEquals(4, sum.tracked);
        assertEquals(3, sum.met);
        assertEquals((24 * 3 + 21) * H / 4, sum.avgWear);
        // Days 3 and 4 met the goal; day 2 broke it; today's 12 h do not count yet.
        assertEquals(2, WearStats.streak(s, now));
        // At 23:00 on day 5, 23h worn meets the goal, so today joins days 3 and 4 for a streak of
        // 3.
        assertEquals(3, WearStats.streak(s, D + 4 * 24 * H + 23 * H));
    }
}
