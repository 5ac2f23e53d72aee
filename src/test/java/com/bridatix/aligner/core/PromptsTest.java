/*
 * Checks when the in-app prompt is due for one tray started at D, with 10-day trays and 3 soft
 * days. A tray change is due from its change moment unless it is snoozed past now or the tray is
 * the last. The hard-film change is due until it is marked done. nextCheck returns the next due
 * moment.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PromptsTest {
    private static final long D = T.of(2025, 2, 10, 15, 0);

    private static Model.Snapshot snap(int no, int total, boolean softHard) {
        Model.Snapshot s = new Model.Snapshot();
        s.settings = Model.Settings.defaults(D);   // change at 9:00
        s.settings.trayDays = 10;
        s.settings.totalTrays = total;
        s.settings.softHard = softHard;
        s.settings.softDays = 3;
        s.trays.add(new Model.Tray("t", no, D, 0));
        return s;
    }

    @Test
    public void trayChangeIsDueAfterItsMomentUnlessSnoozedOrLast() {
        long change = T.of(2025, 2, 20, 9, 0);
        // One millisecond before the change moment nothing is due; at the moment the next tray,
        // number 3, is.
        assertNull(Prompts.due(snap(2, 20, false), change - 1, 0, 0));
        Prompts.Due d = Prompts.due(snap(2, 20, false), change, 0, 0);
        assertEquals("tray", d.kind);
        assertEquals(3, d.no);
        // A snooze ending after now hides the prompt.
        assertNull(Prompts.due(snap(2, 20, false), change, change + Prompts.SNOOZE, 0));
        // Tray 20 of 20 has no next tray.
        assertNull(Prompts.due(snap(20, 20, false), change, 0, 0));
        assertEquals(change, Prompts.nextCheck(snap(2, 20, false), change - 1, 0, 0));
    }

    @Test
    public void hardMembraneIsDueOnceUntilDismissed() {
        long hard = T.of(2025, 2, 13, 9, 0);
        assertEquals("hard", Prompts.due(snap(2, 20, true), hard, 0, 0).kind);
        // A done marker equal to the hard moment hides it.
        assertNull(Prompts.due(snap(2, 20, true), hard, 0, hard));
        assertEquals(hard, Prompts.nextCheck(snap(2, 20, true), hard - 1, 0, 0));
    }
}
