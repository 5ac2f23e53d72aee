/*
 * Measures, for each local day, how much of the tracked time was worn, counting session time as
 * time out. day clips the day to the window from startedAt to now and subtracts the session
 * overlaps. range lists consecutive days ending today, oldest first. summary averages and counts
 * goal hits over complete days only, and streak counts back from yesterday through complete days
 * that met the goal, plus today once its wear so far meets it.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;

/** Per-day wear derivation from sessions ∩ tracking window. */
public final class WearStats {
    private WearStats() {}

    public static class Day {
        public long day;        // epoch ms of local day start
        public long wear;       // worn ms within tracking window
        public long span;       // tracked ms this day
        public long off;        // unworn ms within tracking window
        public int count;       // session count within window
        public boolean full;    // tracking covered the whole day
    }

    public static Day day(long day, long startedAt, List<Model.Session> sessions, long now) {
        Day d = new Day();
        d.day = day;
        long end = T.addDays(day, 1);

        // Days before tracking starts, or after now, get a span of 0 and are not scanned.
        long tStart = Math.max(day, startedAt);
        long tEnd = Math.min(end, now);
        d.span = Math.max(0, tEnd - tStart);

        long off = 0;
        int count = 0;
        if (d.span > 0) {
            for (Model.Session s : sessions) {
                if (s.deleted) continue;
                long a = Math.max(s.startAt, tStart);
                // The session end comes from endOr(now) and is then clipped to the window.
                long b = Math.min(s.endOr(now), tEnd);
                if (b > a) {
                    // Overlapping sessions are each added in full, so off can exceed span; the
                    // floor at 0 on wear keeps wear from going negative.
                    off += b - a;
                    count++;
                }
            }
        }
        d.off = off;
        d.count = count;
        d.wear = Math.max(0, d.span - off);
        // Today and the partly tracked first day are never full.
        d.full = startedAt <= day && end <= now;
        return d;
    }

    public static Day day(Model.Snapshot s, long day, long now) {
        return day(day, s.settings.startedAt, s.sessions, now);
    }

    public static List<Day> range(Model.Snapshot s, int nDays, long now) {
        long today = T.startOfDay(now);
        List<Day> out = new ArrayList<>();
        // nDays of 0 or less gives an empty list.
        for (int i = nDays - 1; i >= 0; i--) {
            out.add(day(s, T.addDays(today, -i), now));
        }
        return out;
    }

    public static class Summary {
        public int tracked, met;
        public long avgWear;

        public int metPct() {
            // For example, 2 met out of 3 tracked gives 67.
            return tracked == 0 ? 0 : Math.round(met * 100f / tracked);
        }
    }

    public static Summary summary(List<Day> days, long goalMs) {
        Summary s = new Summary();
        long total = 0;
        for (Day d : days) {
            // Skipping days that are not full keeps today's partial wear out of the average.
            if (!d.full || d.span <= 0) continue;
            s.tracked++;
            total += d.wear;
            if (d.wear >= goalMs) s.met++;
        }
        s.avgWear = s.tracked == 0 ? 0 : total / s.tracked;
        return s;
    }

    public static int streak(Model.Snapshot s, long now) {
        long goal = s.settings.goalMs();
        int n = 0;
        // The count starts at yesterday because today is never full.
        long cursor = T.addDays(T.startOfDay(now), -1);
        // The cap of 3650 bounds the backward walk.
        while (n < 3650) {
            Day d = day(s, cursor, now);
            if (!d.full || d.wear < goal) break;
            n++;
            cursor = T.addDays(cursor, -1);
        }
        // Today counts once its wear so far reaches the goal.
        if (day(s, T.startOfDay(now), now).wear >= goal) n++;
        return n;
    }
}
