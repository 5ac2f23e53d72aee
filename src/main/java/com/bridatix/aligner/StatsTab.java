/*
 * Builds the wear-time statistics screen for either a Monday-based week or a calendar month,
 * chosen and navigated through the statsRange, statsAnchor and statsSel fields held on
 * MainActivity. build works out the period bounds from the anchor and keeps the selected day
 * inside them. It then collects one WearStats.Day per day and summarises only the days up to
 * today. Next it lays out the header toggle, the navigation row, an optional bar chart, the day
 * grid, the legend, the selected day's detail card and four summary tiles. Every click handler
 * only changes those three activity fields and calls activity.render(), so the whole tab is
 * rebuilt from the new state.
 */
package com.bridatix.aligner;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;
import com.bridatix.aligner.core.WearStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class StatsTab {
    /**
     * Private constructor, so the class is only used through its static build method.
     */
    private StatsTab() {
    }

    static void build(final MainActivity activity, Model.Snapshot s, LinearLayout body) {
        long now = System.currentTimeMillis();
        long today0 = T.startOfDay(now);
        long goal = s.settings.goalMs();
        // Any range other than 30 counts as week mode, so a range of 0 or 7 both give the weekly
        // layout. An anchor or selection of 0 or less falls back to the start of today.
        boolean week = activity.statsRange != 30;
        long anchor = activity.statsAnchor > 0 ? activity.statsAnchor : today0;
        long sel = activity.statsSel > 0 ? activity.statsSel : today0;

        Calendar c = T.cal(anchor);
        long start;
        long end;
        if (week) {
            // Moves back by mondayIndex days so the week always begins on its Monday. For example,
            // a Thursday anchor has index 3, so the start is three days earlier, and the end is
            // seven days after that.
            start = T.addDays(T.startOfDay(anchor), -mondayIndex(anchor));
            end = T.addDays(start, 7);
        } else {
            // Month bounds run from the first of the anchor's month up to, but not including, the
            // first of the next month. The same Calendar is reused for both, so the add must
            // follow the set.
            c.set(Calendar.DAY_OF_MONTH, 1);
            start = T.startOfDay(c.getTimeInMillis());
            c.add(Calendar.MONTH, 1);
            end = T.startOfDay(c.getTimeInMillis());
        }
        // A selection left over from another period is replaced. It becomes today if today falls
        // in [start, end), otherwise the period's first day.
        if (sel < start || sel >= end) {
            sel = today0 >= start && today0 < end ? today0 : start;
        }

        List<WearStats.Day> days = new ArrayList<>();
        for (long d = start; d < end; d = T.addDays(d, 1)) {
            days.add(WearStats.day(s, d, now));
        }
        // Future days are kept in days for the grid and chart but left out of the summary.
        // Averages and met percentage therefore cover only today and earlier.
        List<WearStats.Day> counted = new ArrayList<>();
        for (WearStats.Day d : days) {
            if (d.day <= today0) {
                counted.add(d);
            }
        }
        WearStats.Summary sum = WearStats.summary(counted, goal);

        LinearLayout card = Ui.card(activity, body);

        // Header row: section title left; week/month capsule right.
        LinearLayout head = Ui.hbox(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout headCol = Ui.vbox(activity);
        headCol.addView(Ui.text(activity, "佩戴时长", 17,
                0xFF111827, true));
        TextView sub = Ui.text(activity,
                week ? "本周每日佩戴小时数" : "点日期查看当天明细", 12, 0xFF9CA3AF, false);
        sub.setPadding(0, Ui.dp(activity, 2), 0, 0);
        headCol.addView(sub);
        head.addView(headCol, Ui.weight(1));

        LinearLayout toggle = Ui.hbox(activity);
        toggle.setBackground(Ui.round(0xFFEAF2FF, Ui.dp(activity, 999)));
        toggle.setPadding(Ui.dp(activity, 3), Ui.dp(activity, 3),
                Ui.dp(activity, 3), Ui.dp(activity, 3));
        // ranges and names are parallel arrays: index 0 is the week toggle (7), index 1 the month
        // toggle (30).
        int[] ranges = {7, 30};
        String[] names = {"周", "月"};
        for (int i = 0; i < 2; i++) {
            final int range = ranges[i];
            boolean on = activity.statsRange == range;
            TextView tab = Ui.text(activity, names[i], 13,
                    on ? 0xFFFFFFFF : 0xFF6B7280, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 6),
                    Ui.dp(activity, 20), Ui.dp(activity, 6));
            tab.setBackground(Ui.ripple(on
                    ? Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF,
                    Ui.dp(activity, 999)) : null, 0x1A1677FF));
            if (on) {
                Ui.shadow(tab, 3, 0xFF1677FF);
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching range resets anchor and selection to 0, so the new view opens on
                    // the period containing today. Clicking the already active tab does nothing.
                    if (activity.statsRange != range) {
                        activity.statsRange = range;
                        activity.statsAnchor = 0;
                        activity.statsSel = 0;
                        activity.render();
                    }
                }
            });
            toggle.addView(tab, Ui.wrap());
        }
        head.addView(toggle, Ui.wrap());
        head.setPadding(0, 0, 0, Ui.dp(activity, 10));
        card.addView(head, Ui.matchW());

        LinearLayout navRow = Ui.hbox(activity);
        navRow.setGravity(Gravity.CENTER_VERTICAL);
        navRow.setPadding(0, 0, 0, Ui.dp(activity, 8));
        final long navStart = start;
        final long navEnd = end;
        String title;
        if (week) {
            // The week title spans from Monday to end minus one day, the last day actually inside
            // the half-open range.
            title = T.md(navStart) + " – " + T.md(T.addDays(navEnd, -1));
        } else {
            Calendar first = T.cal(navStart);
            title = first.get(Calendar.YEAR) + "年" + (first.get(Calendar.MONTH) + 1) + "月";
        }
        // Next is enabled only when the shown period ends at or before the start of today. The
        // period holding today therefore can't be moved past into the future.
        boolean canNext = navEnd <= today0;
        navRow.addView(arrow(activity, "‹", true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a month, stepping back one day from the first lands in the previous month,
                // which the next render expands to that whole month. For a week, it jumps seven
                // days back to the previous Monday.
                activity.statsAnchor = week ? T.addDays(navStart, -7)
                        : T.addDays(navStart, -1);
                activity.statsSel = 0;
                activity.render();
            }
        }), new LinearLayout.LayoutParams(Ui.dp(activity, 36),
                Ui.dp(activity, 36)));
        TextView titleView = Ui.text(activity, title, 15, 0xFF111827, true);
        titleView.setGravity(Gravity.CENTER);
        navRow.addView(titleView, Ui.weight(1));
        navRow.addView(arrow(activity, "›", canNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navEnd is the first day of the following period, so using it as the anchor shows
                // the next week or month.
                activity.statsAnchor = navEnd;
                activity.statsSel = 0;
                activity.render();
            }
        }), new LinearLayout.LayoutParams(Ui.dp(activity, 36),
                Ui.dp(activity, 36)));
        card.addView(navRow, Ui.matchW());

        if (week) {
            int n = days.size();
            float[] hours = new float[n];
            boolean[] under = new boolean[n];
            boolean[] todayFlags = new boolean[n];
            String[] labels = new String[n];
            for (int i = 0; i < n; i++) {
                WearStats.Day d = days.get(i);
                // Future days get a zero bar. Wear is converted from milliseconds at 3,600,000 per
                // hour, so 19,800,000 ms draws as 5.5.
                hours[i] = d.day > today0 ? 0 : d.wear / (float) T.HOUR;
                // Only finished past days that are marked full and fell short of the goal are
                // flagged under. Today and incomplete days never are.
                under[i] = d.day < today0 && d.full && d.wear < goal;
                todayFlags[i] = d.day == today0;
                labels[i] = T.wkShort(d.day);
            }
            BarChartView chart = new BarChartView(activity);
            chart.setData(hours, under, todayFlags, labels, (float) s.settings.goalHours);
            card.addView(chart, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT,
                    Ui.dp(activity, 170)));
        }

        LinearLayout weekHeader = Ui.hbox(activity);
        weekHeader.setPadding(0, Ui.dp(activity, week ? 4 : 0), 0, Ui.dp(activity, 4));
        String[] wdLabels = {"一", "二", "三", "四", "五", "六", "日"};
        for (String wdLabel : wdLabels) {
            TextView wd = Ui.text(activity, wdLabel, 12, 0xFF9CA3AF, false);
            wd.setGravity(Gravity.CENTER);
            weekHeader.addView(wd, Ui.weight(1));
        }
        // The weekday header row is attached only in month view.
        if (!week) {
            card.addView(weekHeader, Ui.matchW());
        }

        // offset blanks out the cells before the first day. rows is a ceiling division: a 31-day
        // month starting on a Wednesday has offset 2, giving (31+2+6)/7 = 5 rows. A week starts on
        // Monday, so offset is 0 and there is one row.
        int offset = mondayIndex(navStart);
        int total = days.size();
        int rows = (total + offset + 6) / 7;
        for (int row = 0; row < rows; row++) {
            LinearLayout rowView = Ui.hbox(activity);
            if (week) {
                rowView.setPadding(Ui.dp(activity, 26), 0, 0, 0);
            }
            for (int col = 0; col < 7; col++) {
                // idx maps the grid position to a day in days. Positions before the first day or
                // after the last are filled with empty Views so every row keeps seven equal-weight
                // columns.
                int idx = row * 7 + col - offset;
                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0,
                        Ui.dp(activity, 54), 1);
                if (week && col > 0) {
                    cellLp.leftMargin = Ui.dp(activity, 10);
                }
                if (idx >= 0 && idx < total) {
                    rowView.addView(dayCell(activity, days.get(idx), today0, sel, goal), cellLp);
                } else {
                    rowView.addView(new View(activity), cellLp);
                }
            }
            card.addView(rowView, Ui.matchW());
        }

        LinearLayout legend = Ui.hbox(activity);
        legend.setPadding(0, Ui.dp(activity, 10), 0, 0);
        legend(activity, legend, 0xFF22A06B, "达标");
        legend(activity, legend, 0xFFF05A7E, "未达标");
        legend(activity, legend, 0xFF1677FF, "今天");
        if (week) {
            legend(activity, legend, 0xFFF59E0B, "目标线");
        }
        card.addView(legend);

        // The detail card always shows the selected day. That day is guaranteed to lie inside the
        // current period by the clamp above, and it is computed fresh with WearStats.day.
        dayDetail(activity, s, body, WearStats.day(s, sel, now), today0, goal, now);

        String sumLabel = week ? "本周" : "本月";
        // Average and met rate show "--" when no day was tracked in the range, instead of a figure
        // from an empty summary. The streak comes from the whole snapshot, not just the shown
        // range.
        String[][] cells = {
                {sumLabel + "平均", sum.tracked > 0 ? Ui.hm(sum.avgWear) : "--"},
                {sumLabel + "达标率", sum.tracked > 0 ? sum.metPct() + "%" : "--"},
                {"连续达标", WearStats.streak(s, now) + " 天"},
                {sumLabel + "统计", sum.tracked + " 天"},
        };
        // icons, tones and cells are indexed together by r * 2 + j, filling a two-by-two layout
        // row by row.
        int[] icons = {R.drawable.ic_clock, R.drawable.ic_target,
                R.drawable.ic_flame, R.drawable.ic_calendar};
        int[] tones = {0, 1, 4, 2};
        for (int r = 0; r < 2; r++) {
            LinearLayout rowView = Ui.hbox(activity);
            for (int j = 0; j < 2; j++) {
                int idx = r * 2 + j;
                LinearLayout cardCell = Ui.hbox(activity);
                cardCell.setBackground(Ui.round(0xFFFFFFFF,
                        Ui.dp(activity, 22)));
                Ui.shadow(cardCell, 6, 0x661677FF);
                cardCell.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 16),
                        Ui.dp(activity, 10), Ui.dp(activity, 16));
                cardCell.addView(Ui.iconCircle(activity, icons[idx],
                        tones[idx], 44));
                LinearLayout cellCol = Ui.vbox(activity);
                TextView cLabel = Ui.text(activity, cells[idx][0], 13,
                        0xFF6B7280, false);
                cLabel.setSingleLine(true);
                cellCol.addView(cLabel);
                TextView cValue = Ui.num(activity, cells[idx][1], 20,
                        0xFF111827);
                cValue.setSingleLine(true);
                cValue.setPadding(0, Ui.dp(activity, 4), 0, 0);
                cellCol.addView(cValue);
                LinearLayout.LayoutParams lm = Ui.weight(1);
                lm.leftMargin = Ui.dp(activity, 10);
                cardCell.addView(cellCol, lm);

                LinearLayout.LayoutParams rp = Ui.weight(1);
                if (j > 0) {
                    rp.leftMargin = Ui.dp(activity, 12);
                }
                rowView.addView(cardCell, rp);
            }
            LinearLayout.LayoutParams rlp = Ui.matchW();
            rlp.bottomMargin = Ui.dp(activity, 12);
            body.addView(rowView, rlp);
        }
    }

    private static int mondayIndex(long ms) {
        // Calendar numbers Sunday as 1 through Saturday as 7. Adding 5 modulo 7 gives Monday 0,
        // Tuesday 1 and so on, with Sunday 6, matching the Monday-first weekday header.
        return (T.cal(ms).get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static TextView arrow(MainActivity a, String label, boolean active,
                                  View.OnClickListener click) {
        TextView t = Ui.text(a, label, 22,
                active ? 0xFF1677FF : 0xFFE5E7EB, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.ripple(Ui.round(
                active ? 0xFFEAF2FF : 0xFFF5F6F8, Ui.dp(a, 18)), 0x1A1677FF));
        // An inactive arrow still draws in a faded colour but gets no click listener, so tapping
        // it does nothing.
        if (active) {
            t.setOnClickListener(click);
        }
        return t;
    }

    private static View dayCell(MainActivity a, final WearStats.Day d, long today0,
                                long sel, long goal) {
        LinearLayout cell = Ui.vbox(a);
        cell.setGravity(Gravity.CENTER);
        boolean future = d.day > today0;
        boolean selected = d.day == sel;
        // A day counts as having data only if its span is positive and it is not in the future.
        boolean hasData = d.span > 0 && !future;
        int dot = 0;
        // The dot colour is chosen in priority order: today is blue, an incomplete day amber, then
        // green or pink depending on whether wear met the goal. It stays 0 when there is no data,
        // and the tag then uses grey.
        if (hasData) {
            if (d.day == today0) {
                dot = 0xFF1677FF;
            } else if (!d.full) {
                dot = 0xFFF59E0B;
            } else {
                dot = d.wear >= goal ? 0xFF22A06B : 0xFFF05A7E;
            }
        }

        String txt = String.valueOf(T.dayOfMonth(d.day));
        // Text colour follows the same precedence, with selected first, then future, then today,
        // then normal.
        int fg = selected ? 0xFFFFFFFF : (future ? 0xFFE5E7EB : (d.day == today0 ? 0xFF1677FF : 0xFF111827));
        TextView day = Ui.text(a, txt, 15, fg, selected || d.day == today0);
        day.setGravity(Gravity.CENTER);
        if (selected) {
            day.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF,
                    Ui.dp(a, 17)));
        } else if (d.day == today0) {
            day.setBackground(Ui.round(0xFFEAF2FF, Ui.dp(a, 17)));
        }
        cell.addView(day, new LinearLayout.LayoutParams(Ui.dp(a, 34),
                Ui.dp(a, 34)));

        // Hours are floored, not rounded, so 7.9 hours of wear shows as "7h". Days without data
        // show an empty tag to keep the cell height.
        TextView tag = Ui.text(a, hasData
                        ? String.format(Locale.US, "%.0fh", Math.floor(d.wear / (double) T.HOUR)) : "",
                10, dot == 0 ? 0xFF9CA3AF : dot, true);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(0, Ui.dp(a, 2), 0, 0);
        cell.addView(tag, Ui.matchW());

        // Only today and past days are clickable. A click sets both selection and anchor to that
        // day, so the rerender keeps the period that contains it.
        if (!future) {
            cell.setBackground(Ui.ripple(null, 0x1A1677FF));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.statsSel = d.day;
                    a.statsAnchor = d.day;
                    a.render();
                }
            });
        }
        return cell;
    }

    private static void dayDetail(final MainActivity a, final Model.Snapshot s,
                                  LinearLayout body, WearStats.Day d, long today0,
                                  long goal, long now) {
        LinearLayout card = Ui.card(a, body);
        LinearLayout head = Ui.hbox(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(a, T.md(d.day) + " " + T.wk(d.day),
                17, 0xFF111827, true), Ui.weight(1));
        // The status pill uses the same precedence as the grid dot: no record, then today, then
        // incomplete, then met or unmet against the goal.
        if (d.span <= 0) {
            head.addView(Ui.pill(a, "无记录", Ui.Pill.OFF), Ui.wrap());
        } else if (d.day == today0) {
            head.addView(Ui.pill(a, "今天", Ui.Pill.INFO), Ui.wrap());
        } else if (!d.full) {
            head.addView(Ui.pill(a, "不完整", Ui.Pill.OFF), Ui.wrap());
        } else {
            head.addView(d.wear >= goal ? Ui.pill(a, "达标", Ui.Pill.ON)
                    : Ui.pill(a, "未达标", Ui.Pill.BAD), Ui.wrap());
        }
        head.setPadding(0, 0, 0, Ui.dp(a, 14));
        card.addView(head, Ui.matchW());

        // With no recorded span, the card shows only the empty message. The stats tiles and the
        // session list are skipped.
        if (d.span <= 0) {
            card.addView(Ui.empty(a, "这一天没有佩戴记录"));
            return;
        }

        LinearLayout stats = Ui.hbox(a);
        String[] values = {Ui.hm(d.wear), Ui.hm(d.off), d.count + " 次"};
        String[] labels = {"佩戴时长", "摘下时长", "摘下次数"};
        // Wear turns pink only for a past day below the goal. Today stays blue while it can still
        // reach the goal.
        int[] colors = {d.day != today0 && d.wear < goal ? 0xFFF05A7E : 0xFF1677FF,
                0xFFF59E0B, 0xFF7C5CFF};
        for (int i = 0; i < 3; i++) {
            LinearLayout tile = Ui.vbox(a);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setBackground(Ui.round(0xFFF6F9FF, Ui.dp(a, 16)));
            tile.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 12));
            TextView num = Ui.num(a, values[i], 18, colors[i]);
            num.setSingleLine(true);
            tile.addView(num);
            TextView name = Ui.text(a, labels[i], 12, 0xFF6B7280, false);
            name.setPadding(0, Ui.dp(a, 4), 0, 0);
            tile.addView(name);
            LinearLayout.LayoutParams lp = Ui.weight(1);
            if (i > 0) {
                lp.leftMargin = Ui.dp(a, 8);
            }
            stats.addView(tile, lp);
        }
        card.addView(stats, Ui.matchW());

        long nextDay = T.addDays(d.day, 1);
        List<Model.Session> sessions = new ArrayList<>();
        for (Model.Session sess : s.sessions) {
            if (sess.deleted) {
                continue;
            }
            // A session is listed when it overlaps the half-open day [d.day, nextDay), using
            // endOr(now) as its end. A session from 23:30 the day before until 00:40 is therefore
            // included.
            if (sess.startAt < nextDay && sess.endOr(now) > d.day) {
                sessions.add(sess);
            }
        }
        // Sessions are sorted by start time so the numbered rows read in chronological order.
        Collections.sort(sessions, new Comparator<Model.Session>() {
            @Override
            public int compare(Model.Session x, Model.Session y) {
                return Long.compare(x.startAt, y.startAt);
            }
        });

        TextView list = Ui.text(a, "摘取记录", 14, 0xFF111827, true);
        list.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 4));
        card.addView(list);
        if (sessions.isEmpty()) {
            TextView e = Ui.text(a, "全天没有摘下，太棒了", 13, 0xFF9CA3AF, false);
            e.setPadding(0, Ui.dp(a, 6), 0, 0);
            card.addView(e);
        } else {
            int no = 1;
            for (Model.Session ss : sessions) {
                LinearLayout row = Ui.hbox(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
                TextView badge = Ui.text(a, String.valueOf(no), 12, 0xFFF59E0B, true);
                badge.setGravity(Gravity.CENTER);
                badge.setBackground(Ui.round(0xFFFFF4E5, Ui.dp(a, 12)));
                row.addView(badge, new LinearLayout.LayoutParams(Ui.dp(a, 24),
                        Ui.dp(a, 24)));
                // Times outside the selected day get a previous-day or next-day prefix. A session
                // with no endAt is labelled as still in progress.
                String startTxt = ss.startAt < d.day ? "前一天 " + T.hm(ss.startAt)
                        : T.hm(ss.startAt);
                String endTxt = ss.endAt == null ? "进行中"
                        : ss.endAt >= nextDay ? "次日 " + T.hm(ss.endAt) : T.hm(ss.endAt);
                TextView times = Ui.text(a, startTxt + "  –  " + endTxt, 15,
                        0xFF111827, false);
                LinearLayout.LayoutParams tp = Ui.weight(1);
                tp.leftMargin = Ui.dp(a, 12);
                row.addView(times, tp);
                long len = ss.endOr(now) - ss.startAt;
                // A removal longer than offRemindMin minutes is highlighted. For example, with 30
                // minutes the threshold is 1,800,000 ms, measured against the length up to
                // endOr(now).
                boolean tooLong = len > s.settings.offRemindMin * T.MIN;
                row.addView(Ui.text(a, Ui.hm(len), 14,
                        tooLong ? 0xFFF05A7E : 0xFF6B7280, true), Ui.wrap());
                // A divider goes before every row except the first, so dividers only separate
                // rows.
                if (no > 1) {
                    card.addView(Ui.divider(a));
                }
                card.addView(row, Ui.matchW());
                no++;
            }
        }
    }

    private static void legend(MainActivity a, LinearLayout legend, int tint, String label) {
        View dot = new View(a);
        dot.setBackground(Ui.round(tint, Ui.dp(a, 3)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 10),
                Ui.dp(a, 10));
        // Only entries after the first get a left margin, so the first legend dot lines up with
        // the card's edge.
        if (legend.getChildCount() > 0) {
            lp.leftMargin = Ui.dp(a, 14);
        }
        legend.addView(dot, lp);
        TextView name = Ui.text(a, label, 12, 0xFF6B7280, false);
        name.setPadding(Ui.dp(a, 5), 0, 0, 0);
        legend.addView(name);
    }
}
