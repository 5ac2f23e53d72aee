/*
 * Builds every reminder a snapshot calls for, keyed by a fixed id so each one can be replaced or
 * cancelled by id. Off-wear reminders exist only while a session is open, and the tray reminder
 * only while trays remain. The hard reminder exists only in soft-hard mode, and each appointment
 * that is not deleted adds two. No moment is compared with the current time, so past moments are
 * returned too.
 */
package com.bridatix.aligner.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reminder list computation: three off-wear reminders + tray/hard membrane reminders + appointment reminders. */
public final class Reminders {
    private Reminders() {}

    /** single reminder: id, moment, notification title and body */
    public static class Alarm {
        public final String id;       // off1 / off2 / off3 / tray / hard / appt_<id>_d / appt_<id>_h
        public final long at;         // reminder moment (epoch ms)
        public final String title;
        public final String body;
        Alarm(String id, long at, String title, String body) {
            this.id = id; this.at = at; this.title = title; this.body = body;
        }
        @Override public String toString() { return id + "@" + T.ymdhm(at) + " " + title; }
    }

    public static Map<String, Alarm> compute(Model.Snapshot s) {
        // LinkedHashMap keeps insertion order (off, tray, hard, appointments), and put() replaces
        // any earlier entry with the same id.
        Map<String, Alarm> m = new LinkedHashMap<String, Alarm>();
        Model.Settings cfg = s.settings;
        Model.Session open = s.openSession();
        if (open != null) {
            // Example: offRemindMin 30 and a session opened at 12:00 give off1 at 12:30, off2 at
            // 12:45 and off3 at 13:15.
            long t0 = open.startAt + cfg.offRemindMin * T.MIN;
            put(m, "off1", t0, "该戴回牙套啦", "已经摘下 " + cfg.offRemindMin + " 分钟了，吃完饭记得刷牙后尽快戴回去。");
            put(m, "off2", t0 + 15 * T.MIN, "牙套还没戴回去", "已摘下 " + (cfg.offRemindMin + 15) + " 分钟，今天的佩戴时间正在减少。");
            put(m, "off3", t0 + 45 * T.MIN, "别忘了牙套！", "已摘下超过 " + (cfg.offRemindMin + 45) + " 分钟，请尽快戴回。");
        }
        Model.Tray cur = s.currentTray();
        boolean soft = cfg.softHardOn();
        if (cur.no < cfg.totalTrays) {
            put(m, "tray", s.trayChangeAt(), "今天该换第 " + (cur.no + 1) + " 副" + (soft ? "软膜" : "牙套") + "了",
                    "打开齿刻，点「换下一副」记录一下。");
        }
        if (soft) {
            // soft-to-hard reminder follows the global change hour (cfg.changeHour)
            put(m, "hard", SoftHard.hardAt(cfg, cur), "今天该换第 " + cur.no + " 副硬膜了",
                    "软膜已戴满 " + cfg.effSoftDays() + " 天，换上同一副的硬膜。");
        }
        for (Model.Appt a : s.appts) {
            if (a.deleted) continue;
            // A null or blank note adds nothing; otherwise it is trimmed and appended after a
            // middle dot.
            String note = (a.note == null || a.note.trim().isEmpty()) ? "" : " · " + a.note.trim();
            // Example: an appointment at 09:30 gives the _d reminder at 20:00 the previous day and
            // the _h reminder at 07:30.
            long atH = T.atHour(T.addDays(T.startOfDay(a.at), -1), 20); // 20:00 the day before
            put(m, "appt_" + a.id + "_d", atH, "明天要复诊", "明天 " + T.hm(a.at) + note + "，记得带上牙套盒。");
            put(m, "appt_" + a.id + "_h", a.at - 2 * T.HOUR, "2 小时后复诊", T.hm(a.at) + note);
        }
        return m;
    }

    private static void put(Map<String, Alarm> m, String id, long at, String title, String body) {
        m.put(id, new Alarm(id, at, title, body));
    }
}
