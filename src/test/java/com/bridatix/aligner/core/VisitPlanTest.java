/*
 * Checks planning of the next check-up visit from the tray batch in settings. The batch is clamped
 * to the course and its end date is extrapolated from the tray length. Weekend moves go back but
 * not before a limit. reconcile creates one auto appointment per plan key, tombstones stale auto
 * ones and leaves manual ones alone, and the batch start advances only once the batch is used up.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VisitPlanTest {
    private static final long DAY0 = T.of(2025, 0, 6, 0, 0);   // a Monday

    /**
     * Every plan here uses 20 trays of 7 days; start and count describe the batch.
     */
    private static Model.Settings settings(int start, int count) {
        Model.Settings s = Model.Settings.defaults(DAY0);
        s.totalTrays = 20;
        s.trayDays = 7;
        s.batchStartTray = start;
        s.batchCount = count;
        return s;
    }

    @Test
    public void computeClampsBatchToCourseAndExtrapolatesDays() {
        Model.Tray cur = new Model.Tray("t", 18, DAY0, 0);
        // A 5-tray batch from tray 18 would pass tray 20, so it is clamped to trays 18–20 and
        // flagged as the final batch.
        VisitPlan.Plan p = VisitPlan.compute(settings(18, 5), Collections.singletonList(cur), cur, DAY0);
        assertEquals(18, p.firstNo);
        assertEquals(20, p.lastNo);
        assertTrue(p.clamped && p.finalBatch);
        // Tray 20 starts two cycles later and is worn 7 days: the visit is on day 20 at 10:00.
        assertEquals(T.of(2025, 0, 26, 10, 0), p.at);
        // A batch starting at 21 lies past the course, so there is no plan.
        assertNull(VisitPlan.compute(settings(21, 5), Collections.singletonList(cur), cur, DAY0));
    }

    @Test
    public void weekendOnlyMovesBackButNeverIntoThePast() {
        long wed = T.of(2025, 0, 1, 0, 0);
        // The weekend day before wed is returned while the limit is earlier; with a later limit
        // wed itself is kept.
        assertEquals(T.of(2024, 11, 29, 0, 0), VisitPlan.weekendOnOrBefore(wed, T.of(2024, 11, 20, 9, 0)));
        assertEquals(wed, VisitPlan.weekendOnOrBefore(wed, T.of(2024, 11, 31, 9, 0)));
    }

    @Test
    public void reconcileCreatesOnceTombstonesStaleAndLeavesManual() {
        Model.Tray cur = new Model.Tray("t", 1, DAY0, 0);
        Model.Settings s = settings(1, 4);
        VisitPlan.Plan p = VisitPlan.compute(s, Collections.singletonList(cur), cur, DAY0);
        String key = VisitPlan.key("u1", s);
        // An auto appointment under another key is stale; the manual one on the same day has no
        // auto flag.
        Model.Appt stale = new Model.Appt("visit-u1-1-9", DAY0 + 5 * T.DAY, "x", 0);
        stale.auto = true;
        Model.Appt manual = new Model.Appt("m", DAY0 + 5 * T.DAY, "x", 0);

        // The output lists the tombstone first, then the new appointment, and leaves out the
        // manual one.
        List<Model.Appt> out = VisitPlan.reconcile(key, p, Arrays.asList(stale, manual), DAY0);
        assertEquals(2, out.size());
        Model.Appt dead = out.get(0), created = out.get(1);
        assertEquals("visit-u1-1-9", dead.id);
        assertTrue(dead.deleted);
        assertEquals(key, created.id);
        assertTrue(created.auto);
        assertEquals(p.at, created.at);

        // Applying the output makes the next run a no-op.
        List<Model.Appt> all = new ArrayList<>(Arrays.asList(dead, manual, created));
        assertTrue(VisitPlan.reconcile(key, p, all, DAY0).isEmpty());
        // A deleted visit stays deleted.
        created.deleted = true;
        // The flag is set on the object already held in all, so reconcile sees the key as deleted
        // and does not recreate it.
        assertTrue(VisitPlan.reconcile(key, p, all, DAY0).isEmpty());
    }

    @Test
    public void settingsStartAdvancesOnlyOnceBatchIsUsedUp() {
        Model.Settings s = settings(5, 3);
        Model.Tray cur = new Model.Tray("t", 5, DAY0, 0);
        VisitPlan.Plan p = VisitPlan.compute(s, Collections.singletonList(cur), cur, DAY0);
        // Tray 6 is inside the batch 5–7, so the start stays 5; tray 8 moves it to 8; tray 7 on
        // the visit day also moves it to 8, the tray after the batch.
        assertEquals(5, VisitPlan.settingsStart(p, s, 6, DAY0));
        assertEquals(8, VisitPlan.settingsStart(p, s, 8, DAY0));
        assertEquals(8, VisitPlan.settingsStart(p, s, 7, p.day));
    }
}
