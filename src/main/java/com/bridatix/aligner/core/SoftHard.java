/*
 * Works out soft-hard membrane timing for one tray. hardAt() gives the switch moment from the
 * tray's start day, and stage() uses it to tell which membrane is worn and which day of that
 * membrane's span today is.
 */
package com.bridatix.aligner.core;

/** soft-hard membrane: hard membrane of the same tray + hard-membrane switch time */
public final class SoftHard {
    private SoftHard() {}

    public static class Stage {
        public boolean soft; public int day; public int of; public long hardAt;
        public String label() { return (soft ? "软膜" : "硬膜") + " 第 " + day + "/" + of + " 天"; }
        public String pill() { return soft ? "软" : "硬"; }
    }

    /** hard membrane moment = soft membrane days after the tray start day, at the change hour */
    public static long hardAt(Model.Settings s, Model.Tray t) {
        // Example: a tray started at 15:00 with effSoftDays 3 and changeHour 9 switches at 09:00
        // three calendar days after its start day.
        long d = T.addDays(T.startOfDay(t.startAt), s.effSoftDays());
        return T.atHour(d, s.changeHour);
    }

    /** current stage (soft/hard + day/total + hard-membrane time); null = soft-hard mode off */
    public static Stage stage(Model.Settings s, Model.Tray t, long now) {
        if (!s.softHardOn()) return null;
        Stage r = new Stage();
        int soft = s.effSoftDays();
        int hardDays = Math.max(1, s.trayDays - soft);
        r.hardAt = hardAt(s, t);
        // Day 1 is the tray's start day, and rounding keeps the difference whole. Example: with
        // trayDays 10 and soft 3, day 5 past the switch is hard day 2 of 7.
        int d = (int) Math.round((T.startOfDay(now) - T.startOfDay(t.startAt)) / (double) T.DAY) + 1;
        if (now < r.hardAt) { r.soft = true; r.of = soft; r.day = Math.max(1, Math.min(d, soft)); }
        else { r.soft = false; r.of = hardDays; r.day = Math.max(1, Math.min(d - soft, hardDays)); }
        return r;
    }
}
