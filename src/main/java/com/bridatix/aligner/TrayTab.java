/*
 * Builds the tray-change screen into a caller-supplied LinearLayout from a Model.Snapshot. It
 * shows a card for the current tray with overall and per-tray progress, then action buttons, a
 * dated list of the current phase's trays, and a collapsible summary of earlier phases. Every
 * figure comes from the current tray's startAt, settings.trayDays and settings.totalTrays,
 * measured against one reading of the clock. The buttons open bottom sheets (editCurrent,
 * restartSheet), and their confirmed actions go through activity.repo. The static phasesOpen flag
 * survives rebuilds, so the history section comes back in the state the user left it.
 */
package com.bridatix.aligner;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.Phases;
import com.bridatix.aligner.core.Pickers;
import com.bridatix.aligner.core.SoftHard;
import com.bridatix.aligner.core.T;

import java.util.ArrayList;
import java.util.List;

/** 「换牙套」：当前进度 + 开始替换新牙套 + 换牙套记录（默认折叠的历史阶段）。 */
final class TrayTab {

    private TrayTab() {}

    /** "历史阶段"折叠区的展开状态。 */
    static boolean phasesOpen = false;

    /**
     * Reads the clock and the snapshot once at the top, then stacks the cards into content in
     * display order. The click listeners capture the final cur and settings, so a dialog always
     * acts on the values from this build.
     */
    static void build(final MainActivity activity, Model.Snapshot state, LinearLayout content) {
        final Model.Settings settings = state.settings;
        final Model.Tray cur = state.currentTray();
        final long now = System.currentTimeMillis();
        final long nextChange = state.trayChangeAt();
        // Clamped at zero, so a start date later than now gives day 1 and zero progress rather
        // than negative values.
        long elapsed = Math.max(0, now - cur.startAt);
        // Fraction of the planned wear period, capped at 1. With trayDays 10, five elapsed days
        // give 0.5, and twelve elapsed days give 1.
        float prog = Math.min(1f, elapsed / (float) (settings.trayDays * T.DAY));
        // One-based day count. Any elapsed time under 24 hours is day 1, and 36 hours is day 2.
        long day = elapsed / T.DAY + 1;
        // Counts only trays already finished, not the one being worn. Tray 1 of 20 gives 0, and
        // tray 11 of 20 gives 0.5.
        float overall = Math.max(0f, Math.min(1f, (cur.no - 1) / (float) settings.totalTrays));

        // 当前牙套卡
        LinearLayout card = Ui.card(activity, content);
        LinearLayout head = Ui.hbox(activity);
        LinearLayout left = Ui.vbox(activity);
        // The brand is appended only when it is non-empty, and the phase label only from phase 2
        // onward.
        left.addView(Ui.text(activity,
                (settings.brand.isEmpty() ? "当前佩戴" : "当前佩戴 · " + settings.brand)
                        + (settings.phase > 1 ? " · " + Phases.label(settings.phase) : ""),
                14, 0xFF6B7280, false));

        LinearLayout bigRow = Ui.hbox(activity);
        bigRow.setGravity(Gravity.BOTTOM);
        Ui.GradText big = new Ui.GradText(activity, 0xFF1D6BFF, 0xFF3B9CFF);
        big.setText("第 " + cur.no);
        big.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        big.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        big.setIncludeFontPadding(false);
        bigRow.addView(big);
        // Computed here but used only by the soft/hard strip below; a null stage means the strip
        // is not drawn.
        SoftHard.Stage stage = SoftHard.stage(settings, cur, now);
        TextView small = Ui.text(activity, " / " + settings.totalTrays + " 副", 18, 0xFF6B7280, true);
        small.setPadding(0, 0, 0, Ui.dp(activity, 3));
        bigRow.addView(small);
        LinearLayout.LayoutParams bigLp = Ui.wrap();
        bigLp.topMargin = Ui.dp(activity, 6);
        left.addView(bigRow, bigLp);
        head.addView(left, Ui.weight(1));
        head.addView(Ui.iconCircle(activity, R.drawable.ic_tooth, 0, 56));
        card.addView(head, Ui.matchW());

        // 整副进度
        Ui.ProgressLine overallBar = new Ui.ProgressLine(activity, overall, 0xFF1677FF, 10);
        // The margins are set on the params the bar already carries, and addView without params
        // keeps them.
        LinearLayout.LayoutParams obp = (LinearLayout.LayoutParams) overallBar.getLayoutParams();
        obp.topMargin = Ui.dp(activity, 14);
        obp.bottomMargin = Ui.dp(activity, 6);
        card.addView(overallBar);
        LinearLayout stats = Ui.hbox(activity);
        stats.addView(Ui.pill(activity, "已完成 " + Math.round(overall * 100) + "%", Ui.Pill.INFO));
        LinearLayout.LayoutParams p1 = Ui.wrap();
        p1.leftMargin = Ui.dp(activity, 8);
        // The day shown never exceeds trayDays and gets a "+" once overdue, so with 14-day trays
        // day 16 reads "14+ / 14". The pill switches to the OFF style once prog reaches 1.
        stats.addView(Ui.pill(activity, "本副第 " + Math.min(day, settings.trayDays)
                + (day > settings.trayDays ? "+" : "") + " / " + settings.trayDays + " 天",
                prog >= 1 ? Ui.Pill.OFF : Ui.Pill.ON), p1);
        // On the last tray nothing remains, so this pill is left out.
        if (cur.no < settings.totalTrays) {
            LinearLayout.LayoutParams p2 = Ui.wrap();
            p2.leftMargin = Ui.dp(activity, 8);
            stats.addView(Ui.pill(activity,
                    "剩 " + (settings.totalTrays - cur.no) + " 副", Ui.Pill.INFO), p2);
        }
        card.addView(stats);

        // 软膜换硬膜阶段提示条
        if (stage != null) {
            LinearLayout miniRow = Ui.hbox(activity);
            miniRow.setGravity(Gravity.CENTER_VERTICAL);
            miniRow.setPadding(0, Ui.dp(activity, 10), 0, 0);
            miniRow.addView(Ui.pill(activity, stage.pill(),
                    stage.soft ? Ui.Pill.INFO : Ui.Pill.ON));
            // In the soft stage the line also shows the date, from stage.hardAt, when the hard
            // aligner is due.
            TextView sl = Ui.text(activity, "第 " + cur.no + " 副 · " + stage.label()
                    + (stage.soft ? " · " + T.md(stage.hardAt) + " 换硬膜" : ""), 14,
                    0xFF111827, true);
            sl.setPadding(Ui.dp(activity, 8), 0, 0, 0);
            miniRow.addView(sl, Ui.weight(1));
            card.addView(miniRow, Ui.matchW());
        }

        // 本副进度卡与操作按钮
        LinearLayout pCard = Ui.card(activity, content);
        pCard.addView(Ui.row(activity,
                Ui.text(activity, "本副进度", 17, 0xFF111827, true),
                Ui.num(activity, Math.round(prog * 100) + "%", 17,
                        prog >= 1 ? 0xFFD97706 : 0xFF1677FF)));
        pCard.addView(Ui.space(activity, 4));
        pCard.addView(Ui.row(activity,
                Ui.text(activity, "从 " + T.md(cur.startAt) + " 开始", 14, 0xFF6B7280, false),
                Ui.text(activity, "第 " + Math.min(day, settings.trayDays)
                        + (day > settings.trayDays ? "+" : "") + " / " + settings.trayDays + " 天", 14, 0xFF6B7280, false)));
        // The bar takes a different colour once the wear period is complete, matching the
        // percentage colour above.
        Ui.ProgressLine trayBar = new Ui.ProgressLine(activity, prog,
                prog >= 1 ? 0xFFF59E0B : 0xFF1677FF, 10);
        LinearLayout.LayoutParams tbp = (LinearLayout.LayoutParams) trayBar.getLayoutParams();
        tbp.topMargin = Ui.dp(activity, 8);
        tbp.bottomMargin = Ui.dp(activity, 8);
        pCard.addView(trayBar);
        // The last tray gets an encouragement instead of a plan. Otherwise the line shows the next
        // change date from trayChangeAt(), its weekday and the reminder hour.
        TextView note = Ui.text(activity, cur.no >= settings.totalTrays
                ? "这是最后一副，坚持到底！"
                : "计划 " + T.md(nextChange) + " " + T.wk(nextChange)
                        + " 换第 " + (cur.no + 1) + " 副，当天 " + settings.changeHour + ":00 会提醒你",
                13, 0xFF6B7280, false);
        note.setLineSpacing(0, 1.3f);
        pCard.addView(note);

        pCard.addView(Ui.space(activity, 16));
        Button ok = Ui.button(activity, "换下一副（第 " + (cur.no + 1) + " 副）",
                Ui.Style.PRIMARY, false);
        // Disabled once cur.no reaches totalTrays, so no tray beyond the plan can be started from
        // here.
        Ui.setEnabled(ok, cur.no < settings.totalTrays);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written until the user confirms. The soft-film sentence is added only
                // when soft/hard mode is on.
                Ui.confirm(activity, "换上第 " + (cur.no + 1) + " 副？",
                        "会从今天开始计算第 " + (cur.no + 1) + " 副的天数，" + settings.trayDays
                                + " 天后提醒你再换。"
                                + (settings.softHardOn()
                                        ? "先戴软膜 " + settings.effSoftDays() + " 天，到时提醒你换硬膜。" : ""), "换好了",
                        Ui.Style.PRIMARY, new Runnable() {
                            @Override public void run() {
                                // The toast shows the number returned by the repo rather than
                                // cur.no + 1.
                                int next = activity.repo.nextTray();
                                Ui.toast(activity, "已记录：第 " + next + " 副");
                            }
                        });
            }
        });
        pCard.addView(ok);

        pCard.addView(Ui.space(activity, 10));
        Button edit = Ui.button(activity, "修改当前副数 / 开始日期", Ui.Style.GHOST, false);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editCurrent(activity, cur);
            }
        });
        pCard.addView(edit);

        pCard.addView(Ui.space(activity, 10));
        Button restart = Ui.button(activity, "重启矫正（精调 / 新一轮牙套）",
                Ui.Style.GHOST, false);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartSheet(activity, settings);
            }
        });
        pCard.addView(restart);

        content.addView(Ui.tip(activity,
                "换新牙套最好在晚上睡前，第一晚佩戴时间长，适应得更快。"
                        + "新牙套前两天有压痛感是正常的。"));

        // 换牙套记录：每副 + 日期区间/开始日期。
        List<Model.Tray> trays = state.phaseTrays();
        // When the phase has no recorded trays yet, the current tray is listed on its own, so the
        // list is never empty.
        if (trays.isEmpty()) trays.add(cur);
        // 切过阶段后把标题改成「第 N 阶段」，历史阶段收进下面的折叠区。
        content.addView(Ui.section(activity,
                settings.phase > 1 ? "换牙套记录 · 第 " + settings.phase + " 阶段" : "换牙套记录",
                trays.size() + " 副"));
        LinearLayout trayCard = Ui.listCard(activity, content);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < trays.size(); i++) {
            Model.Tray t = trays.get(i);
            // The list is read newest first. The entry before index i is the tray that replaced
            // tray i, so its startAt closes tray i's range. Index 0 has no successor and is
            // treated as the tray in progress.
            Long nextStart = i > 0 ? trays.get(i - 1).startAt : null;
            String meta;
            View pill = null;
            if (nextStart != null) {
                // The range ends the day before the successor started, but never before the tray's
                // own start. The length is rounded to whole days and is at least 1. A successor
                // starting 14 × 86,400,000 ms later gives 14 days, and rounding absorbs a
                // difference of part of a day.
                long end = Math.max(t.startAt, T.addDays(nextStart, -1));
                long d = Math.max(1, Math.round((nextStart - t.startAt) / (double) T.DAY));
                meta = T.md(t.startAt) + " – " + T.md(end) + " · " + d + " 天";
            } else {
                meta = T.md(t.startAt) + " 起";
                pill = Ui.pill(activity, "进行中", Ui.Pill.INFO);
            }
            // 进行中的一副用 0，其余按序号奇偶交替。
            int tone = nextStart == null ? 0 : (i % 2 == 0 ? 5 : 2);
            rows.add(Ui.iconRow(activity, R.drawable.ic_tooth, tone,
                    "第 " + t.no + " 副", meta, pill, null));
        }
        Ui.addRows(trayCard, rows);

        // 历史阶段：当前阶段仍走上面的换牙套记录；切过阶段后，折叠区再补历史阶段汇总。
        List<Phases.Summary> hist = Phases.history(state.trays, settings.phase);
        if (!hist.isEmpty()) {
            final LinearLayout hdr = Ui.section(activity, "历史阶段",
                    phasesOpen ? "收起 ▲" : "展开 ▼");
            content.addView(hdr);
            final LinearLayout body = Ui.listCard(activity, content);
            List<View> hrows = new ArrayList<View>();
            for (Phases.Summary s : hist)
                hrows.add(Ui.iconRow(activity, R.drawable.ic_check, 2,
                        s.title(), s.sub(), null, null));
            Ui.addRows(body, hrows);
            // The initial visibility comes from the static flag, so a rebuild keeps the user's
            // choice.
            body.setVisibility(phasesOpen ? View.VISIBLE : View.GONE);
            hdr.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Toggling flips the shared flag and updates the body and hint in place,
                    // without rebuilding the screen.
                    phasesOpen = !phasesOpen;
                    body.setVisibility(phasesOpen ? View.VISIBLE : View.GONE);
                    TextView hint = findHint(hdr);
                    if (hint != null) hint.setText(phasesOpen ? "收起 ▲" : "展开 ▼");
                }
            });
        }
    }

    /** 从分区头布局里取右侧提示文字，用于展开/收起切换。 */
    private static TextView findHint(LinearLayout hdr) {
        // Expects the section header's first child to be a row whose second child is the hint. Any
        // other layout returns null, and the toggle then skips the label update.
        View v = hdr.getChildAt(0);
        if (v instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) v;
            if (row.getChildCount() > 1 && row.getChildAt(1) instanceof TextView)
                return (TextView) row.getChildAt(1);
        }
        return null;
    }

    /** 「重启矫正」表单：精调或换新牙套后从第 1 副重新计数，开始下一阶段。 */
    static void restartSheet(final MainActivity activity, final Model.Settings settings) {
        // Collects the new phase's tray count, days per tray, start date and handed-out count. The
        // phase starts only after the validation checks and a second confirmation.
        final Ui.Sheet sh = Ui.sheet(activity, "重启矫正");

        TextView intro = Ui.text(activity,
                "精调或重新取模后会拿到新一轮牙套，从第 1 副重新计数。之前的牙套记录和佩戴统计都会保留。",
                14, 0xFF6B7280, false);
        intro.setLineSpacing(0, 1.3f);
        intro.setPadding(Ui.dp(activity, 2), 0, 0, Ui.dp(activity, 12));
        sh.body.addView(intro);

        // Starts empty with only a hint. The total must be 1–999, or the sheet stays open with a
        // toast.
        final EditText total = SettingsTab.num(activity, sh.body, "新阶段总副数", "", "副", false);
        total.setHint("如 12");

        final Ui.PickField days = SettingsTab.pick(activity, sh.body, "每副佩戴天数",
                "每副佩戴天数", Pickers.range(1, 60, 1, settings.trayDays),
                settings.trayDays, "天");

        // A one-element array used as an out-parameter: the date field writes the chosen time into
        // it, and it is read when the button is clicked.
        final long[] dateMs = new long[1];
        sh.body.addView(Ui.field(activity, "开始日期",
                Ui.dateTimeField(activity, T.startOfDay(System.currentTimeMillis()), false, dateMs)));

        // The option 0 comes first and is labelled "全部", meaning all trays; 1 to 60 follow.
        final Ui.PickField changes = Ui.pickField(activity, "本次领取副数",
                Pickers.withFirst(0, Pickers.range(1, 60, 1, Double.NaN)), 0,
                new Ui.Fmt() { @Override public String label(double v) {
                    return v <= 0 ? "全部" : Pickers.fmt(v) + " 副";
                } });
        sh.body.addView(Ui.field(activity, "本次领取副数（用于自动预约复诊）", changes.view));

        sh.addButton("取消", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { sh.dismiss(); }
        });
        sh.addButton("下一步", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() {
                final int t = VisitUi.toInt(total);
                final int d = days.intValue();
                final int ch = changes.intValue();
                // Each check that fails shows a toast and returns, leaving the sheet open for
                // correction.
                if (t < 1 || t > 999) { Ui.toast(activity, "请填写新阶段总副数"); return; }
                if (d < 1 || d > 365) { Ui.toast(activity, "每副天数需在 1–365 之间"); return; }
                if (ch < 0 || ch > 200) { Ui.toast(activity, "领取副数需在 1–200 之间"); return; }
                // 领取副数不超过新阶段总数；0 表示全部。
                final int chEff = Math.min(ch, t);
                final long firstMs = T.startOfDay(dateMs[0]);
                // A start date in the past is accepted; one more than 30 days after the start of
                // today is refused.
                if (firstMs > T.addDays(T.startOfDay(System.currentTimeMillis()), 30)) {
                    Ui.toast(activity, "开始日期太远了"); return;
                }
                // Based on the settings captured when the sheet opened.
                final int nextPhase = settings.phase + 1;
                Ui.confirm(activity, "开始第 " + nextPhase + " 阶段？",
                        "从 " + T.md(firstMs) + " 开始第 1 副，共 " + t + " 副、每副 "
                                + d + " 天。当前阶段的牙套记录会移到「历史阶段」。", "开始",
                        Ui.Style.PRIMARY, new Runnable() {
                            @Override public void run() {
                                // The sheet is closed before the repo call, so the sheet does not
                                // stay open over the result.
                                sh.dismiss();
                                activity.repo.restartPhase(t, d, firstMs, chEff);
                                Ui.toast(activity, "已开始第 " + nextPhase + " 阶段");
                            }
                        });
            }
        });
        Ui.show(sh);
    }

    /** 修改当前副数 / 开始日期。 */
    static void editCurrent(final MainActivity activity, final Model.Tray cur) {
        // Prefills the current tray number and its start day. It hands both to
        // repo.editCurrentTray only after they pass the checks.
        final Ui.Sheet sh = Ui.sheet(activity, "修改当前牙套");
        final EditText no = SettingsTab.num(activity, sh.body, "当前是第几副",
                String.valueOf(cur.no), "副", 1, 999);
        final long[] dateMs = new long[1];
        TextView date = Ui.dateTimeField(activity,
                T.startOfDay(cur.startAt), false, dateMs);
        sh.body.addView(Ui.field(activity, "这一副开始佩戴的日期", date));

        sh.addButton("取消", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { sh.dismiss(); }
        });
        sh.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() {
                int n;
                // Text that does not parse becomes 0, which the range check below rejects.
                try { n = Integer.parseInt(no.getText().toString().trim()); }
                catch (NumberFormatException e) { n = 0; }
                if (n < 1 || n > 999) { Ui.toast(activity, "请填写完整"); return; }
                // The date is normalised to the start of its day, so today is always accepted,
                // while any later day fails the not-in-the-future check.
                long start = T.startOfDay(dateMs[0]);
                if (start > System.currentTimeMillis()) { Ui.toast(activity, "开始日期不能是未来"); return; }
                sh.dismiss();
                activity.repo.editCurrentTray(n, start);
            }
        });
        Ui.show(sh);
    }
}
