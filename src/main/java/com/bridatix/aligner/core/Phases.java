/*
 * Builds phase labels and summarises earlier phases from tray records. history walks phases from
 * currentPhase−1 down to 1. For each phase it collects the highest tray no and the earliest and
 * latest start days of that phase's non-deleted trays, then extends the end to the day before any
 * later phase began. Phases that have no trays are left out.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;

/** 阶段名称 + 历史阶段区间汇总。 */
public final class Phases {
    private Phases() {}

    public static String label(int phase) {
        // A phase of 0 or below is labelled as phase 1.
        return phase <= 1 ? "第 1 阶段" : "第 " + phase + " 阶段（重启）";
    }

    public static class Summary {
        public int phase;
        public int trays;   // 区间内最高副号
        public long from;   // 最早戴上日 0 点
        public long to;     // 最晚戴上日与下一阶段首戴日 -1 天中较晚者

        public String title() {
            return phase == 1 ? "第 1 阶段（初始矫正）" : "第 " + phase + " 阶段（重启）";
        }

        public String sub() {
            return "共 " + trays + " 副 · " + T.ymd(from) + " 至 " + T.ymd(to);
        }
    }

    /** 历史阶段汇总（新→旧），仅 phase<currentPhase。 */
    public static List<Summary> history(List<Model.Tray> trays, int currentPhase) {
        List<Summary> out = new ArrayList<>();
        // A currentPhase of 1 or less yields an empty list.
        for (int p = currentPhase - 1; p >= 1; p--) {
            Summary s = null;
            for (Model.Tray t : trays) {
                if (t.deleted || t.phase != p) continue;
                if (s == null) {
                    s = new Summary();
                    s.phase = p;
                    // from starts at Long.MAX_VALUE and to at 0, so the first matching tray sets
                    // both.
                    s.from = Long.MAX_VALUE;
                    s.to = 0;
                }
                // Counts the highest no, not the number of records, so duplicate numbers do not
                // raise it.
                if (t.no > s.trays) s.trays = t.no;
                long d = T.startOfDay(t.startAt);
                if (d < s.from) s.from = d;
                if (d > s.to) s.to = d;
            }
            if (s != null) {
                // 结束日至少延到后续阶段最早戴上日的前一天
                long next = Long.MAX_VALUE;
                for (Model.Tray t : trays) {
                    if (t.deleted || t.phase <= p) continue;
                    long d = T.startOfDay(t.startAt);
                    if (d < next) next = d;
                }
                // Example: phase 1 trays end on day 10 and phase 2 starts on day 20, so to becomes
                // the day before day 20; if phase 2 had started on day 5, to would stay at day 10.
                if (next != Long.MAX_VALUE) s.to = Math.max(s.to, T.addDays(next, -1));
                out.add(s);
            }
        }
        return out;
    }
}
