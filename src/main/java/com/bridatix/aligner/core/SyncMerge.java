/*
 * Decides record by record whether server data replaces local data during sync, and when a pushed
 * record's dirty flag may be cleared. mergeInto() applies the pull side to a map of records, while
 * shouldTake() and shouldTakeSettings() answer the same question for single values.
 * canClearDirty() and bump() serve the push side, where a record edited during a push must stay
 * dirty.
 */
package com.bridatix.aligner.core;

import java.util.List;
import java.util.Map;

/**
 * Record-by-record merge of sync data by updatedAt, pure functions.
 * Sessions/trays/appointments are merged per record; settings are decided as a whole.
 */
public final class SyncMerge {
    private SyncMerge() {}

    /**
     * Pull merge: merge remote records into local (key = id).
     *  - local doesn't exist -> put the remote
     *  - remote updatedAt < local -> skip
     *  - remote updatedAt >= local -> take remote and set dirty=false
     * @return the number of records written locally
     */
    public static <R extends Model.Rec> int mergeInto(Map<String, R> local, List<R> remote) {
        int n = 0;
        for (R r : remote) {
            R lc = local.get(r.id);
            // Ties go to the remote. The remote object itself is stored and its dirty flag is
            // cleared, whatever the local record's flag was. Example: local 100 vs remote 100 is
            // taken; local 101 vs remote 100 is kept.
            if (lc == null || lc.updatedAt <= r.updatedAt) {
                r.dirty = false;          // taken from the server -> clear dirty
                local.put(r.id, r);
                n++;
            }
        }
        return n;
    }

    /**
     * Settings merge decision: whether to take the remote settings.
     *   - remoteSettings == null -> false
     *   - localSettings  == null -> true
     *   - otherwise as shouldTake for an existing local record
     */
    public static boolean shouldTakeSettings(Model.Settings localSettings, Model.Settings remoteSettings) {
        if (remoteSettings == null) return false;       // remote has no settings -> never overwrite local
        if (localSettings == null) return true;         // no local settings -> take remote
        return shouldTake(true, localSettings.updatedAt, localSettings.dirty, remoteSettings.updatedAt);
    }

    /**
     * Per-record take-remote decision.
     * Takes the remote when there is no local record, or when remoteUpdatedAt >= localUpdatedAt.
     *
     * @param hasLocal        whether a local record with the same id exists
     * @param localUpdatedAt  the local record's updatedAt; only used when hasLocal=true
     * @param localDirty      local dirty flag; only used when hasLocal=true
     * @param remoteUpdatedAt the remote record's updatedAt
     */
    public static boolean shouldTake(boolean hasLocal, long localUpdatedAt, boolean localDirty, long remoteUpdatedAt) {
        if (!hasLocal) return true;                              // no local record = take
        // Example: dirty local 101 vs remote 100 keeps local; local 100 vs remote 100 takes
        // remote.
        if (localDirty && localUpdatedAt > remoteUpdatedAt) return false; // dirty local is newer -> keep local
        return remoteUpdatedAt >= localUpdatedAt;
    }

    /**
     * Dirty flag may be cleared after a push only when the record is still dirty and its
     * updatedAt is unchanged since it was pushed.
     */
    public static boolean canClearDirty(long pushedUpdatedAt, long currentUpdatedAt, boolean dirty) {
        // If the record was edited while the push was in flight, its updatedAt has moved, so it
        // stays dirty and goes out with the next push.
        return dirty && pushedUpdatedAt == currentUpdatedAt;
    }

    /**
     * New updatedAt: at least prevUpdatedAt + 1, never below nowMs.
     */
    public static long bump(long prevUpdatedAt, long nowMs) {
        // Example: prev 1000 at now 900 gives 1001; at now 1500 it gives 1500.
        return Math.max(nowMs, prevUpdatedAt + 1);
    }
}
