/*
 * Checks the stats tab's week and month views against sessions saved straight into the repo. Dates
 * come from T's calendar helpers starting at midnight today, so expected labels are formatted the
 * same way the app formats them. The month test seeds last month; the week test steps back to a
 * week with no sessions.
 */
package com.bridatix.aligner;

import com.bridatix.aligner.core.T;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.*;

/** Stats tab: week/month views, navigation and the chosen day's detail. */
public class StatsTest extends AppCase {
    /**
     * Midnight today, fixed when the test instance is created.
     */
    private final long today = T.startOfDay(System.currentTimeMillis());

    /**
     * Formats a month heading, e.g. a date in March 2024 gives "2024年3月"; Calendar.MONTH counts
     * from 0, hence the +1.
     */
    private static String month(long ms) {
        Calendar c = T.cal(ms);
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
    }

    @Test public void monthViewShowsLastMonthsFiguresAndADaysSessions() {
        returning();
        Calendar c = T.cal(today);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        // first is midnight on day 1 of last month, day10 nine days later. The sessions are 10
        // minutes on day 1 and 08:00–13:00 (5 h) on day 10.
        long first = T.startOfDay(c.getTimeInMillis()), day10 = T.addDays(first, 9);
        int n = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        repo().saveSession(null, first, first + 10 * 60000L);
        repo().saveSession(null, T.atHour(day10, 8), T.atHour(day10, 13));
        launch();
        click("统计");
        assertNotNull(find("本周每日佩戴小时数"));
        click("月");
        assertNotNull(find("点日期查看当天明细"));
        assertNotNull(find(month(today)));
        click("‹");
        assertNotNull(find(month(first)));
        assertNotNull(find(n + " 天"));
        // For a 30-day month the expected figure is 29 × 100 / 30 = 96.67, rounded to 97%.
        assertNotNull(find(Math.round((n - 1) * 100f / n) + "%"));
        click("10");
        assertNotNull(find(T.md(day10) + " " + T.wk(day10)));
        assertNotNull(find("未达标"));
        assertNotNull(find("19h 0m"));
        assertNotNull(find("08:00  –  13:00"));
        assertNotNull(find("5h 0m"));
        click("›");
        assertNotNull(find(month(today)));
        click("周");
        assertNotNull(find("本周每日佩戴小时数"));
    }

    @Test public void theFutureIsClosedAndUntrackedDaysShowNoRecord() {
        returning();
        launch();
        click("统计");
        // (DAY_OF_WEEK + 5) % 7 counts days since Monday: Sunday (1) gives 6, Monday (2) gives 0,
        // Saturday (7) gives 5.
        long monday = T.addDays(today, -((T.cal(today).get(Calendar.DAY_OF_WEEK) + 5) % 7));
        String week = T.md(monday) + " – " + T.md(T.addDays(monday, 6));
        // › from the current week does not move into the future, so the range label stays.
        click("›");
        assertNotNull(find(week));
        click("‹");
        long prev = T.addDays(monday, -7);
        assertNotNull(find(T.md(prev) + " – " + T.md(T.addDays(prev, 6))));
        // The previous week has no sessions, so the summary shows -- and 0 days, and its Monday's
        // detail shows no record.
        assertNotNull(find("--"));
        assertNotNull(find("0 天"));
        click(String.valueOf(T.dayOfMonth(prev)));
        assertNotNull(find(T.md(prev) + " " + T.wk(prev)));
        assertNotNull(find("无记录"));
        assertNotNull(find("这一天没有佩戴记录"));
    }
}
