/*
 * Works out when the next follow-up visit falls for a batch of trays and keeps one automatic
 * appointment per kid in step with it. compute gets the batch's tray range from batchStartTray and
 * batchCount, clamped to totalTrays. It takes the last tray's start from recorded trays or
 * extrapolates it, finds that tray's last wear day, can pull it back to a weekend, and sets the
 * clock time. key names the appointment, and reconcile returns only the records to create, update
 * or tombstone. settingsStart and nextBatchStart move the batch on once it is used up, and all day
 * arithmetic goes through T in local days.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Visit plan: the trays of the current batch → follow-up visit → next batch. */
public final class VisitPlan {
    private VisitPlan() {}

    /**
     * isVisitId tests ids against this prefix, so ids built with any other prefix are not
     * recognised as auto-visits.
     */
    public static final String ID_PREFIX = "visit-";

    /**
     * compute fills this and returns it. firstNo..lastNo is inclusive, and clamped means the
     * requested batch ran past totalTrays and was cut back.
     */
    public static class Plan {
        public int firstNo, lastNo;
        public boolean finalBatch, clamped;
        public int trayDays;
        public long lastTrayStart;
        public long lastDay;   // last wear day of the batch's last tray
        public long day;       // lastDay, pulled back to weekend if weekendOnly
        public long at;        // epoch ms of the appointment

        public String rangeText() {
            return "第 " + (firstNo == lastNo ? firstNo : firstNo + "–" + lastNo) + " 副 · 每副 " + trayDays + " 天";
        }

        /**
         * reconcile compares this text with the stored note, so changing the wording makes every
         * live future auto-visit get rewritten.
         */
        public String autoNote() {
            return "预计复诊 · " + (firstNo == lastNo ? "第 " : "第 " + firstNo + "–") + lastNo + " 副戴完"
                    + (finalBatch ? "（最后一批）" : "");
        }
    }

    /**
     * A batch start of 0 or less means the batch follows the given tray's number.
     */
    public static int startNo(Model.Settings s, Model.Tray tray) {
        return s.batchStartTray > 0 ? s.batchStartTray : tray.no;
    }

    /**
     * For example, start 5 with batchCount 3 gives 7. With no batch size the batch runs to
     * totalTrays, or stays at start if start is already past it. The result may exceed totalTrays,
     * and compute clamps it.
     */
    static int rawLastNo(Model.Settings s, Model.Tray tray) {
        int start = startNo(s, tray);
        return s.batchCount > 0 ? start + s.batchCount - 1 : Math.max(start, s.totalTrays);
    }

    /** The batch's plan, or null when the batch would start beyond the last tray. */
    public static Plan compute(Model.Settings s, List<Model.Tray> trays, Model.Tray cur, long now) {
        // trayDays is floored at 1 so that the last wear day, start + trayDays - 1, is never
        // before the start.
        int trayDays = Math.max(1, s.trayDays);
        int firstNo = Math.max(1, startNo(s, cur));
        // This also returns null whenever totalTrays is 0 or less.
        if (firstNo > s.totalTrays) return null;

        Plan p = new Plan();
        p.trayDays = trayDays;
        p.firstNo = firstNo;
        int raw = rawLastNo(s, cur);
        // For example, with totalTrays 20, start 18 and batchCount 5, raw is 22. The plan is then
        // clamped, lastNo becomes 20 and finalBatch is true.
        p.clamped = raw > s.totalTrays;
        p.lastNo = p.clamped ? s.totalTrays : Math.max(firstNo, raw);
        p.finalBatch = p.lastNo >= s.totalTrays;
        p.lastTrayStart = trayStart(p.lastNo, trays, cur, trayDays);
        // The last wear day is inclusive: a tray started on day D and worn 10 days ends on D+9.
        p.lastDay = T.addDays(p.lastTrayStart, trayDays - 1);
        p.day = s.weekendOnly ? weekendOnOrBefore(p.lastDay, now) : p.lastDay;
        p.at = at(p.day, s.visitHour, s.visitMinute);
        return p;
    }

    /** A tray's start day: the latest recorded start if known, else extrapolated from the current tray by whole cycles. */
    public static long trayStart(int trayNo, List<Model.Tray> trays, Model.Tray cur, int trayDays) {
        Model.Tray match = null;
        // Among non-deleted trays with this number the latest startAt wins, so a restarted tray
        // uses its newest start. A null list falls through to extrapolation.
        if (trays != null) for (Model.Tray t : trays) {
            if (!t.deleted && t.no == trayNo && (match == null || t.startAt > match.startAt)) match = t;
        }
        if (match != null) return T.startOfDay(match.startAt);
        // For example, if current tray 4 started on day D and trayDays is 7, tray 6 starts on
        // D+14. A lower tray number gives an earlier day.
        return T.addDays(T.startOfDay(cur.startAt), (trayNo - cur.no) * Math.max(1, trayDays));
    }

    /** Nearest Sat/Sun on or before day (local days), if still today or later. */
    public static long weekendOnOrBefore(long day, long now) {
        long d = T.startOfDay(day);
        // Seven steps always reach a Saturday or Sunday, and a day that already is one stops at
        // once.
        for (int i = 0; i < 7; i++) {
            int dow = T.cal(d).get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) break;
            d = T.addDays(d, -1);
        }
        // For example, if day is a Wednesday and today is the Tuesday before, the walk stops on
        // Sunday. That Sunday is past, so Wednesday is kept.
        if (d < T.startOfDay(now)) d = T.startOfDay(day); // never before today
        return d;
    }

    public static long at(long day, int hour, int minute) {
        Calendar c = T.cal(T.startOfDay(day));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /** Deterministic appointment id per kid, including phase and batch start. */
    public static String key(String kid, Model.Settings s) {
        // A null or empty kid becomes "local", and longer ids are cut to their first 16
        // characters.
        String k = (kid == null || kid.isEmpty()) ? "local" : (kid.length() > 16 ? kid.substring(0, 16) : kid);
        // For example, kid "k1" in phase 2 with batch start 9 gives "visit-k1-2-9". A new phase or
        // batch start gives a new id, so reconcile tombstones the old visit if it is still in the
        // future.
        return ID_PREFIX + k + "-" + Math.max(1, s.phase) + "-" + Math.max(0, s.batchStartTray);
    }

    public static boolean isVisitId(String id) { return id != null && id.startsWith(ID_PREFIX); }

    /**
     * Reconcile the auto-visit for one kid against the existing appointments.
     * Other future auto-visits are tombstoned; the matching one is created or updated.
     * Past visits are left untouched. Manual appointments are never touched.
     */
    public static List<Model.Appt> reconcile(String key, Plan plan, List<Model.Appt> all, long now) {
        // out holds only changed copies: tombstones plus a new or updated visit, never the
        // unchanged rest.
        List<Model.Appt> out = new ArrayList<>();
        Model.Appt have = null;
        for (Model.Appt a : all) {
            // The keyed record is set aside instead of tombstoned. With a null key or plan nothing
            // is set aside, so every live future auto-visit is tombstoned.
            if (key != null && plan != null && key.equals(a.id)) { have = a; continue; }
            if (a.deleted || !a.auto || a.at <= now) continue;
            Model.Appt dead = copy(a);
            dead.deleted = true;
            out.add(dead);
        }
        if (key != null && plan != null) {
            if (have == null) {
                Model.Appt na = new Model.Appt(key, plan.at, plan.autoNote(), 0L);
                na.auto = true;
                out.add(na);
            } else if (!have.deleted && have.auto && have.at > now) {
                String note = plan.autoNote();
                // An update is emitted only on a real change, so once the output is applied, a
                // second run with the same plan returns nothing.
                if (have.at != plan.at || !note.equals(have.note)) {
                    Model.Appt up = copy(have);
                    up.at = plan.at;
                    up.note = note;
                    out.add(up);
                }
            }
        }
        return out;
    }

    /**
     * Whether a user edit should flip an auto-visit to manual: true when the time or the
     * trimmed note differs from the stored values.
     */
    public static boolean editMakesManual(Model.Appt current, long at, String note) {
        // Only auto-visits can flip; null or manual records give false.
        if (current == null || !current.auto) return false;
        // Null and blank notes compare equal after trimming, so whitespace-only edits do not flip
        // a visit.
        String cn = current.note == null ? "" : current.note.trim();
        String nn = note == null ? "" : note.trim();
        return current.at != at || !cn.equals(nn);
    }

    /** Where the next batch starts: right after this plan's last tray, clamped to the course. */
    public static int nextBatchStart(Plan plan, Model.Settings s) {
        // For example, lastNo 12 with 30 trays gives 13. lastNo 30 gives 31, capped to 30, and a
        // null plan gives 1.
        return Math.min(Math.max(1, plan == null ? 1 : plan.lastNo + 1), Math.max(1, s.totalTrays));
    }

    /**
     * The batch start to use. Normally the chosen start (or the current tray); once the current
     * tray is past the plan's range or the visit day has arrived, it advances to nextBatchStart.
     */
    public static int settingsStart(Plan plan, Model.Settings s, int curNo, long now) {
        // The batch advances only when the user fixed both start and count and the batch is not
        // final. The trigger is wearing a tray beyond lastNo, or the visit day being today or
        // earlier.
        int w = s.batchStartTray > 0 ? s.batchStartTray : curNo;
        if (s.batchStartTray > 0 && s.batchCount > 0 && plan != null && !plan.finalBatch
                && (curNo > plan.lastNo || plan.day <= T.startOfDay(now))) {
            return nextBatchStart(plan, s);
        }
        return w;
    }

    /** Whole local days from today to target (0 = today, negative = overdue). */
    public static int daysUntil(long target, long now) {
        // Dividing by a 24-hour day and rounding absorbs 23- and 25-hour daylight-saving days;
        // tomorrow gives 1.
        return (int) Math.round((T.startOfDay(target) - T.startOfDay(now)) / (double) T.DAY);
    }

    /**
     * All flags are copied unchanged, including dirty.
     */
    private static Model.Appt copy(Model.Appt a) {
        Model.Appt c = new Model.Appt(a.id, a.at, a.note, a.updatedAt);
        c.auto = a.auto;
        c.deleted = a.deleted;
        c.dirty = a.dirty;
        return c;
    }
}
