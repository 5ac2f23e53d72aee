/*
 * Keeps all date math and time text on one calendar. Every conversion goes through cal(), which
 * builds a Calendar in Asia/Shanghai, so day boundaries and hours do not depend on the device
 * zone. The day helpers chain, as in atHour(addDays(startOfDay(ms), n), h); the rest format clock
 * times and durations.
 */
package com.bridatix.aligner.core;

import java.util.Calendar;
import java.util.TimeZone;

/** Date and time helpers fixed to Asia/Shanghai. */
public final class T {
    private T() {}

    public static final TimeZone TZ = TimeZone.getTimeZone("Asia/Shanghai");
    public static final long SEC = 1000L, MIN = 60 * SEC, HOUR = 60 * MIN, DAY = 24 * HOUR;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, where Sunday is 1.
     */
    private static final String[] WK = {"日","一","二","三","四","五","六"};

    public static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance(TZ); c.setTimeInMillis(ms); return c;
    }
    /** start of day = Shanghai time 00:00:00.000 */
    public static long startOfDay(long ms) {
        Calendar c = cal(ms);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    /** n calendar days later (negative = earlier) */
    public static long addDays(long ms, int n) {
        // Adding to Calendar.DATE moves by calendar days and keeps the time of day.
        Calendar c = cal(ms); c.add(Calendar.DATE, n); return c.getTimeInMillis();
    }
    public static long atHour(long dayMs, int h) {
        // Minutes and smaller stay zero from startOfDay, so the result is exactly h:00 on that
        // day.
        Calendar c = cal(startOfDay(dayMs)); c.set(Calendar.HOUR_OF_DAY, h); return c.getTimeInMillis();
    }
    public static long of(int y, int m0, int d, int h, int mi) {
        // m0 is zero-based (0 = January), and clear() leaves seconds and milliseconds at zero.
        Calendar c = Calendar.getInstance(TZ); c.clear(); c.set(y, m0, d, h, mi, 0); return c.getTimeInMillis();
    }
    public static String pad(long n) { return n < 10 ? "0" + n : String.valueOf(n); }

    public static String hm(long ms) { Calendar c = cal(ms);
        return pad(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE)); }
    public static String md(long ms) { Calendar c = cal(ms);
        return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日"; }
    public static String wk(long ms) { return "周" + WK[cal(ms).get(Calendar.DAY_OF_WEEK) - 1]; }
    public static String wkShort(long ms) { return WK[cal(ms).get(Calendar.DAY_OF_WEEK) - 1]; }
    public static int dayOfMonth(long ms) { return cal(ms).get(Calendar.DATE); }
    public static String ymd(long ms) { Calendar c = cal(ms);
        return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH) + 1) + "-" + pad(c.get(Calendar.DATE)); }
    public static String ymdhm(long ms) { return ymd(ms) + " " + hm(ms); }
    /**
     * Negative durations show as zero. Example: 3,725,000 ms gives h 1, m 2, s 5, so g=true yields
     * 1:02:05 and g=false the hours-and-minutes text.
     */
    public static String dur(long ms, boolean g) { long t = Math.max(0, ms);
        long h = t / HOUR, m = (t % HOUR) / MIN, ss = (t % MIN) / SEC;
        if (g) return (h > 0 ? h + ":" : "") + pad(m) + ":" + pad(ss);
        return h > 0 ? (h + "小时" + m + "分") : (m + "分钟"); }
    public static String hhmm(long ms) { long t = Math.max(0, ms);
        // Hours are not wrapped at 24, so 26 h 30 min prints 26:30.
        return (t / HOUR) + ":" + pad((t % HOUR) / MIN); }
    /**
     * Whole values print without a decimal: 8.0 gives 8, while 7.5 stays 7.5.
     */
    public static String fmtHours(double h) { return h == Math.floor(h) ? String.valueOf((long) h) : String.valueOf(h); }
}
