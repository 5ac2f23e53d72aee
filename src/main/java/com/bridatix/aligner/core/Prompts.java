/*
 * Decides which tray-change prompt, if any, is due at a given moment, and when to look again.
 * due() and nextCheck() read the same snapshot values: the current tray, the planned change moment
 * and the soft-hard settings. They also take a snooze deadline and the last dismissed
 * hard-membrane moment, so a caller can show what due() returns and schedule its next look at
 * nextCheck(). The check-in helpers are separate yes/no gates over plain strings.
 */
package com.bridatix.aligner.core;

/** Snooze / due / next-check logic for tray-change prompts */
public final class Prompts {
    private Prompts() {}

    public static final long SNOOZE = 2 * T.HOUR;

    /** true when enabled and day matches neither doneDay nor promptDay */
    public static boolean checkinNeedsStatus(boolean enabled, String doneDay,
                                             String promptDay, String day) {
        if (!enabled) return false;
        // day must be non-null because equals is called on it; a null doneDay or promptDay
        // simply never matches.
        if (day.equals(doneDay) || day.equals(promptDay)) return false;
        return true;
    }

    /** checkin prompt should show now: enabled, open, not answered, not yet prompted on this day */
    public static boolean checkinShouldShow(boolean enabled, String promptDay,
                                            String day, boolean isOpen, boolean answered) {
        // A null promptDay never equals day, so a day that was never prompted still shows the
        // prompt.
        return enabled && isOpen && !answered && !day.equals(promptDay);
    }

    /**
     * The at field is the planned moment, not the moment the prompt was shown, and no is the tray
     * number the prompt refers to.
     */
    public static class Due {
        public final String kind; // tray | hard
        public final long at;
        public final int no;
        public final String title;
        public final String body;
        Due(String kind, long at, int no, String title, String body) {
            this.kind = kind; this.at = at; this.no = no; this.title = title; this.body = body;
        }
        @Override
        public String toString() { return kind + "#" + no + "@" + T.ymdhm(at); }
    }

    /**
     * Prompt that is due now for a planned tray change or hard-membrane switch, or null.
     * Nothing is due while now is before snoozeUntil; dismissed = the hard-membrane moment already handled.
     */
    public static Due due(Model.Snapshot s, long now, long snoozeUntil, long dismissed) {
        if (now < snoozeUntil) return null;
        Model.Settings cfg = s.settings;
        Model.Tray cur = s.currentTray();
        // done means the current tray is the last planned one or beyond, so no further tray change
        // can come.
        boolean done = cur.no >= cfg.totalTrays;
        long ncAt = s.trayChangeAt();
        boolean soft = cfg.softHardOn();
        // tray change is due once its planned moment has passed and trays remain
        if (!done && ncAt <= now) {
            // The tray prompt wins: when it is due, the same call never returns a hard-membrane
            // prompt.
            return new Due("tray", ncAt, cur.no + 1,
                    "该换第 " + (cur.no + 1) + " 副" + (soft ? "软膜" : "牙套") + "了",
                    "第 " + cur.no + " 副已经戴满 " + cfg.trayDays + " 天。换好后点「已更换」，会从今天开始计算第 " + (cur.no + 1) + " 副。");
        }
        // hard membrane of the same tray: its moment has passed and it was not dismissed
        if (soft && ncAt > now) {
            // Reached only while the tray change still lies ahead, so no hard prompt is returned
            // once the tray change is due, or once the trays are done and that moment has passed.
            long hardAt = SoftHard.hardAt(cfg, cur);
            // dismissed is compared by exact value, so it silences only this hardAt; a tray with a
            // different start day yields a different hardAt and prompts again.
            if (hardAt <= now && hardAt != dismissed) {
                return new Due("hard", hardAt, cur.no, "该换第 " + cur.no + " 副硬膜了",
                        "软膜已戴满 " + cfg.effSoftDays() + " 天，换上同一副的硬膜。");
            }
        }
        return null;
    }

    /** next moment to check for a due prompt; Long.MAX_VALUE = no need to check */
    public static long nextCheck(Model.Snapshot s, long now, long snoozeUntil, long dismissed) {
        Model.Settings cfg = s.settings;
        Model.Tray cur = s.currentTray(); long ncAt = s.trayChangeAt();
        long best = Long.MAX_VALUE;
        // Only future moments count, because a moment already passed is due() territory. Example:
        // now 10:00, tray change 20:00, hard moment 08:00 and snooze until 12:00 give 12:00.
        if (cur.no < cfg.totalTrays && ncAt > now) best = Math.min(best, ncAt);
        if (cfg.softHardOn()) { long h = SoftHard.hardAt(cfg, cur);
            if (h > now && h != dismissed) best = Math.min(best, h); }
        // An earlier moment may be returned while snoozed; at that point due() still gives null,
        // and nextCheck then yields snoozeUntil.
        if (snoozeUntil > now) best = Math.min(best, snoozeUntil);
        return best;
    }
}
