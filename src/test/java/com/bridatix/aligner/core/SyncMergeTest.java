/*
 * Checks the last-writer-wins rules for sync: pulled records replace local ones that are equally
 * old or older and arrive clean, settings keep a dirty local copy only while it is strictly newer,
 * dirty is cleared only when nothing changed during a push, and bump always moves time forward.
 */
package com.bridatix.aligner.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SyncMergeTest {

    private static Model.Tray tray(String id, long updatedAt, boolean dirty) {
        Model.Tray t = new Model.Tray(id, 1, 0, updatedAt);
        t.dirty = dirty;
        return t;
    }

    @Test
    public void pullTakesRemoteOnTieOrNewerOnly() {
        Map<String, Model.Tray> local = new HashMap<>();
        Model.Tray keep = tray("a", 101, true);
        local.put("a", keep);
        local.put("b", tray("b", 100, true));
        Model.Tray remoteB = tray("b", 100, true);
        // Local a at 101 beats remote a at 100 and stays the same object; b ties at 100, so the
        // remote copy wins; c is new; the count of 2 is the rows taken.
        int n = SyncMerge.mergeInto(local, Arrays.asList(tray("a", 100, false), remoteB, tray("c", 1, true)));
        assertEquals(2, n);
        assertSame(keep, local.get("a"));
        assertSame(remoteB, local.get("b"));
        // Taken rows are marked clean even if they arrived dirty.
        assertFalse(remoteB.dirty);
        assertFalse(local.get("c").dirty);
    }

    @Test
    public void settingsKeepNewerDirtyLocal() {
        Model.Settings l = Model.Settings.defaults(0), r = Model.Settings.defaults(0);
        l.updatedAt = 101;
        r.updatedAt = 100;
        l.dirty = true;
        assertFalse(SyncMerge.shouldTakeSettings(l, r));
        assertFalse(SyncMerge.shouldTakeSettings(l, null));
        // With no local settings the remote ones are taken; with no remote ones nothing is.
        assertTrue(SyncMerge.shouldTakeSettings(null, r));
        r.updatedAt = 101;
        // On equal updatedAt the remote settings win.
        assertTrue(SyncMerge.shouldTakeSettings(l, r));
    }

    @Test
    public void pushClearsDirtyOnlyWhenUntouched() {
        // Clearing needs the first two arguments to match, meaning the record was not edited after
        // the push started.
        assertTrue(SyncMerge.canClearDirty(5, 5, true));
        assertFalse(SyncMerge.canClearDirty(5, 6, true));
        // The result passes the first argument even when the second is smaller: 1000 with 900
        // gives 1001, 1000 with 1500 gives 1500.
        assertEquals(1001, SyncMerge.bump(1000, 900));
        assertEquals(1500, SyncMerge.bump(1000, 1500));
    }
}
