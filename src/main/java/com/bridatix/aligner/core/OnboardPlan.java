/*
 * Works out the start day of each tray batch entered at first use. starts computes the array, and
 * trays wraps each entry in a new Model.Tray numbered from 1. The last entry is always
 * currentStart and the first is the requested first day capped at it. currentStart,
 * defaultFirstDay and validFirstDay give callers the same bounds that starts enforces.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次使用时各批托盘戴上日的方案（纯函数）。
 * 末批 = 当前批（戴上日 = 今天 −(trayDays−1)），首批 = 首戴日（不晚于当前批），
 * 中间按间隔递增，不超过为后续批留出的天数，且戴上日不递减。
 */
public class OnboardPlan {

    /** 当前批的戴上日（start of day）= 今天 − (trayDays−1)。 */
    public static long currentStart(long now, int trayDays) {
        // A trayDays below 1 is treated as 1, which makes the offset 0.
        return T.addDays(T.startOfDay(now), -(Math.max(1, trayDays) - 1));
    }

    /** 自动首戴日（start of day）= 当前批戴上日往前 (count−1)×gap 天。 */
    public static long defaultFirstDay(long now, int count, int gap, int trayDays) {
        long last = currentStart(now, trayDays);
        return T.addDays(last, -(Math.max(1, count) - 1) * Math.max(1, gap));
    }

    /** 校验首戴日：须 ≤ 当前批戴上日。 */
    public static boolean validFirstDay(long now, int trayDays, long first) {
        return T.startOfDay(first) <= currentStart(now, trayDays);
    }

    /**
     * 各批戴上日（start of day），共 {@code count} 个。
     * 首=first（夹到 ≤ 当前批），末=当前批；中间按 gap 递增，不超过为后续批留出的上限，且不早于前一批。
     */
    public static long[] starts(long now, int count, int gap, int trayDays, long first) {
        int n = Math.max(1, count);
        int g = Math.max(1, gap);
        long last = currentStart(now, trayDays);               // 末=当前批
        long f = T.startOfDay(first);
        long[] r = new long[n];
        // A single batch takes first capped at T.startOfDay(now), not at currentStart.
        if (n == 1) { r[0] = Math.min(f, T.startOfDay(now)); return r; }
        if (f > last) f = last;                                // 首批不能晚于当前批
        r[0] = f;
        r[n - 1] = last;
        for (int i = 1; i < n - 1; i++) {
            long v = T.addDays(f, i * g);
            // Example: with n=4 and g=3 and an early first day, entry 1 is T.addDays(f, 3) capped
            // at T.addDays(last, -2), and entry 2 is T.addDays(f, 6) capped at T.addDays(last,
            // -1).
            long hi = T.addDays(last, -(n - 1 - i));            // 为后续留够天数
            if (v > hi) v = hi;
            if (v < r[i - 1]) v = r[i - 1];                     // 戴上日不递减
            r[i] = v;
        }
        return r;
    }

    /** 排出 {@code count} 批 Tray（no 1..count，phase 由调用方传入）。 */
    public static List<Model.Tray> trays(long now, int count, int gap, int trayDays, long first, int phase) {
        long[] s = starts(now, count, gap, trayDays, first);
        List<Model.Tray> out = new ArrayList<>();
        for (int i = 0; i < s.length; i++) {
            Model.Tray t = new Model.Tray(Model.uuid(), i + 1, s[i], 0);
            t.phase = Math.max(1, phase);
            out.add(t);
        }
        return out;
    }

    /** 两日相差天数（按本地 0 点）。 */
    public static int daysBetween(long a, long b) {
        // Rounds the millisecond difference to whole days, so a gap an hour away from 24 hours
        // still counts as one day.
        return (int) Math.round((T.startOfDay(b) - T.startOfDay(a)) / (double) T.DAY);
    }
}
