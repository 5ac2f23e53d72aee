/*
 * Holds the arithmetic and text for daily check-in streaks and periodic bonuses, and the
 * month-string helpers behind a Monday-first calendar grid. The streak helpers take the current
 * streak and whether today's check-in is already done. An every or bonus of zero or less disables
 * the bonus cycle throughout. The calendar methods expect strings shaped like validMonth accepts:
 * year and month read fixed substrings and throw on other input.
 */
package com.bridatix.aligner.core;

import java.util.Calendar;

/**
 * 每日签到的纯逻辑（无 android 依赖，JVM 可测）：
 *   - 连续天数 streak 累计，签到 +1；第 n 天 (n % every == 0) 额外得 bonus 积分。
 *   - 周期进度：(streak % every)，恰整除且今天已签 → every（本周期满）。
 *   - 日历：年月串 yyyy-MM 与日期串 yyyy-MM-dd 的换算。
 */
public final class Checkin {
    private Checkin() {}

    public static int nextBonusIn(int streak, int every, int bonus) {
        // With every 7, streak 5 gives 2 and streak 7 gives 7, because a finished cycle counts as
        // a fresh one. A negative streak is treated as 0.
        return every > 0 && bonus > 0 ? every - (Math.max(0, streak) % every) : 0;
    }

    public static int streakAfter(int streak, boolean checkedInToday) {
        // Calling this again on the same day leaves the streak unchanged instead of counting
        // twice.
        return checkedInToday ? streak : Math.max(0, streak) + 1;
    }

    public static int bonusFor(int streak, int every, int bonus) {
        // With every 7, streaks of 7 and 14 earn the bonus and 6 does not. A streak of 0 never
        // does, even though 0 % every is 0.
        return every > 0 && bonus > 0 && streak > 0 && streak % every == 0 ? bonus : 0;
    }

    public static String streakText(int streak, boolean checkedInToday) {
        return streak <= 0 ? "今天还没有签到" : "已连续签到 " + streak + " 天";
    }

    public static String progressText(int streak, boolean checkedInToday, int every, int bonus) {
        int d = nextBonusIn(streak, every, bonus);
        if (d <= 0) return null;
        // d == 1 before checking in means today's check-in completes the cycle. After checking in,
        // it means tomorrow's check-in does. For example, streak 6 of 7 unchecked gives the
        // "today" text.
        if (!checkedInToday && d == 1) return "今天签到额外得 " + bonus + " 积分";
        if (checkedInToday && d == 1) return "明天签到额外得 " + bonus + " 积分";
        // Right after a cycle completes (streak 7, every 7, checked in), d is 7, so this shows "再签
        // 7 天".
        return "再签 " + d + " 天额外得 " + bonus + " 积分";
    }

    /** 本周期已完成签到（做周期进度圈用）：满周期且今天已签→every，满周期未签→0，否则 streak%every。 */
    public static int cycleDone(int streak, boolean checkedInToday, int every) {
        if (every <= 0 || streak <= 0) return 0;
        int x = streak % every;
        // With every 7: streak 7 checked in today gives a full ring of 7. Streak 7 not yet checked
        // in gives 0, since today starts a new cycle. Streak 9 gives 2.
        return x == 0 ? (checkedInToday ? every : 0) : x;
    }

    public static String gainedText(int gained) { return "+" + gained + " 积分"; }

    public static String bonusNote(int streak, int bonus) {
        // Returns null when bonus is zero or less, so callers can skip the note.
        return bonus > 0 ? "连续签到 " + streak + " 天，额外奖励 " + bonus + " 积分" : null;
    }

    // ── 日历（yyyy-MM / yyyy-MM-dd）────────────────────────────────────────

    public static boolean validMonth(String m) { return m != null && m.matches("\\d{4}-(0[1-9]|1[0-2])"); }

    public static int year(String ym) { return Integer.parseInt(ym.substring(0, 4)); }

    public static int month(String ym) { return Integer.parseInt(ym.substring(5, 7)); }

    public static String month(int y, int m) { return y + "-" + (m < 10 ? "0" : "") + m; }

    /** 月份偏移（delta 月），跨年正确。 */
    public static String shift(String ym, int delta) {
        // Months are counted from year 0 so a shift can cross a year. shift("2024-01", -1): base =
        // 2024*12 + 0 - 1 = 24287, then 24287 / 12 = 2023 and 24287 % 12 + 1 = 12, giving
        // "2023-12".
        int base = year(ym) * 12 + (month(ym) - 1) + delta;
        return month(base / 12, base % 12 + 1);
    }

    public static String day(String ym, int d) { return ym + "-" + (d < 10 ? "0" : "") + d; }

    public static String monthOf(String yyyyMMdd) {
        return yyyyMMdd == null || yyyyMMdd.length() < 7 ? "" : yyyyMMdd.substring(0, 7);
    }

    public static String title(String ym) { return year(ym) + "年" + month(ym) + "月"; }

    public static int daysIn(String ym) {
        Calendar c = Calendar.getInstance(T.TZ);
        // clear() resets the current time fields that getInstance fills in, so only the date set
        // next counts.
        c.clear();
        c.set(year(ym), month(ym) - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** 周一起始网格首格前的空格数（0=周一…6=周日）。 */
    public static int leadBlanks(String ym) {
        Calendar c = Calendar.getInstance(T.TZ);
        c.clear();
        c.set(year(ym), month(ym) - 1, 1);
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 mod 7 maps Monday
        // (2) to 0 and Sunday (1) to 6.
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** 某时刻 ms 的日期串 yyyy-MM-dd（日历高亮今天用）。 */
    public static String today(long ms) {
        Calendar b = T.cal(ms);
        // Calendar.MONTH is zero-based, hence the + 1 before the month is formatted.
        return day(month(b.get(Calendar.YEAR), b.get(Calendar.MONTH) + 1), b.get(Calendar.DAY_OF_MONTH));
    }
}
