/*
 * Builds the appointment tab into container c from a model snapshot, and opens the appointment
 * editor sheet. build splits appointments into upcoming and past using a two-hour grace window. It
 * shows the treatment progress card when trays exist, a gradient hero for the next appointment
 * unless the visit card already shows it, an add button, and then the upcoming and past lists.
 * Every row and the hero open edit for their own appointment, and edit passes the chosen time and
 * note to the repository's saveAppt or deleteAppt.
 */
package com.bridatix.aligner;

import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.MapNav;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import java.util.ArrayList;
import java.util.List;

/** 复诊 tab: a progress card while undergoing treatment, the appointment list, the
 *  next-appointment highlight, and the appointment editor sheet. */
final class ApptTab {
    private ApptTab() {}

    static void build(final MainActivity a, Model.Snapshot snap, LinearLayout c) {
        long now = System.currentTimeMillis();
        List<Model.Appt> upcoming = new ArrayList<Model.Appt>();
        List<Model.Appt> past = new ArrayList<Model.Appt>();
        // upcoming keeps snapshot order, and its first entry is taken as the next appointment.
        // past is built by prepending, so it lists in reverse of snapshot order.
        for (Model.Appt ap : snap.appts) {
            // An appointment 90 minutes ago stays upcoming; one 3 hours ago moves to past.
            boolean keep = ap.at >= now - 2 * T.HOUR; // <2h ago counts as upcoming
            if (keep) upcoming.add(ap); else past.add(0, ap);
        }

        // ── Treatment progress (only while undergoing) ──
        if (!snap.trays.isEmpty()) VisitUi.card(a, snap, c);

        // ── Next appointment hero (the visit card above already highlights it) ──
        Model.Appt visit = a.repo.visitAppt();
        // Comparing against the visit appointment's id stops the hero from repeating what
        // VisitUi's card already highlights.
        String visitId = visit == null ? "" : visit.id;
        if (!upcoming.isEmpty() && !upcoming.get(0).id.equals(visitId)) {
            Model.Appt next = upcoming.get(0);
            // Days are counted between the two start-of-day instants, and rounding absorbs any
            // hour offset between them. For example, with now at 22:00 and the appointment
            // tomorrow at 09:00, d = 1, giving 明天. d <= 0 covers an appointment earlier today that
            // is still inside the grace window.
            long d = Math.round((T.startOfDay(next.at) - T.startOfDay(now)) / (double) T.DAY);
            LinearLayout hero = Ui.vbox(a);
            float rr = Ui.dp(a, 22);
            GradientDrawable hbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF3B9CFF, 0xFF1677FF, 0xFF1D5FE6});
            hbg.setCornerRadius(rr);
            // The ripple is layered over the gradient so taps on the hero show feedback.
            hero.setBackground(Ui.ripple(hbg, 0x33FFFFFF));
            Ui.shadow(hero, 8, 0xFF1677FF);
            hero.setPadding(Ui.dp(a, 20), Ui.dp(a, 18),
                Ui.dp(a, 20), Ui.dp(a, 18));
            LinearLayout hr = Ui.hbox(a);
            hr.addView(Ui.text(a, "下次复诊", 14, 0xD9FFFFFF, false), Ui.weight(1));
            ImageView hico = Ui.icon(a, R.drawable.ic_calendar, 0xFFFFFFFF, 40);
            hico.setBackground(Ui.round(0x33FFFFFF, Ui.dp(a, 999)));
            int hp = Ui.dp(a, 9); hico.setPadding(hp, hp, hp, hp);
            hr.addView(hico);
            hero.addView(hr, Ui.matchW());
            TextView big = Ui.text(a,
                d <= 0 ? "就是今天" : d == 1 ? "明天" : "还有 " + d + " 天", 30, 0xFFFFFFFF, true);
            big.setIncludeFontPadding(false); hero.addView(big);
            TextView when = Ui.text(a,
                T.md(next.at) + " " + T.wk(next.at) + " " + T.hm(next.at),
                16, 0xFFFFFFFF, true);
            when.setPadding(0, Ui.dp(a, 10), 0, 0); hero.addView(when);
            TextView heronote = Ui.text(a,
                next.note != null && !next.note.trim().isEmpty() ? next.note : "复诊",
                14, 0xD9FFFFFF, false);
            heronote.setMaxLines(2); heronote.setEllipsize(TextUtils.TruncateAt.END);
            heronote.setPadding(0, Ui.dp(a, 4), 0, 0); hero.addView(heronote);
            hero.setOnClickListener(click(a, next));
            LinearLayout.LayoutParams hlp = Ui.matchW();
            hlp.bottomMargin = Ui.dp(a, 14); c.addView(hero, hlp);
        }

        // ── Add ──
        Button add = Ui.iconButtonText(a, "添加复诊", R.drawable.ic_plus, Ui.Style.PRIMARY, false);
        // Passing null opens the editor in new-appointment mode.
        add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { edit(a, null); } });
        LinearLayout.LayoutParams alp = Ui.matchW(); alp.bottomMargin = Ui.dp(a, 10); c.addView(add, alp);
        TextView tip = Ui.text(a, "复诊前一天 20:00 和当天提前 2 小时会提醒你。",
            13, 0xFF6B7280, false);
        tip.setGravity(Gravity.CENTER); tip.setPadding(0, 0, 0, Ui.dp(a, 6));
        c.addView(tip, Ui.matchW());

        // ── Upcoming ──
        c.addView(Ui.section(a, "即将到来", upcoming.size() + " 个"));
        LinearLayout card = Ui.listCard(a, c);
        List<View> rows = new ArrayList<View>();
        for (Model.Appt ap : upcoming) {
            long d = Math.round((T.startOfDay(ap.at) - T.startOfDay(now)) / (double) T.DAY);
            // Auto-created appointments get a prefix, and the settings hospital name, when set, is
            // appended to every row alike.
            String sub = (ap.auto ? "自动 · " : "") + note(ap)
                + (snap.settings.hospitalName.isEmpty() ? "" : "\n🏥 " + snap.settings.hospitalName);
            // Icon variant 1 marks auto appointments and 0 marks manual ones. The pill uses OFF
            // for today or tomorrow and INFO for later days.
            rows.add(Ui.iconRow(a, R.drawable.ic_calendar, ap.auto ? 1 : 0,
                T.md(ap.at) + " " + T.wk(ap.at) + " " + T.hm(ap.at),
                sub, Ui.pill(a, d <= 0 ? "今天" : d == 1 ? "明天" : d + " 天后",
                d <= 1 ? Ui.Pill.OFF : Ui.Pill.INFO), click(a, ap)));
        }
        // With no upcoming appointments the card shows an empty-state message instead of rows.
        if (rows.isEmpty()) card.addView(Ui.empty(a, "还没有安排复诊"));
        else Ui.addRows(card, rows);

        // ── Past ──
        if (!past.isEmpty()) {
            c.addView(Ui.section(a, "历史复诊", past.size() + " 次"));
            LinearLayout pc = Ui.listCard(a, c);
            List<View> prows = new ArrayList<View>();
            // Past rows omit the weekday and the pill, and use icon variant 2.
            for (Model.Appt ap : past)
                prows.add(Ui.iconRow(a, R.drawable.ic_check, 2,
                    T.md(ap.at) + " " + T.hm(ap.at), note(ap), null, click(a, ap)));
            Ui.addRows(pc, prows);
        }
    }

    /**
     * Null, empty or whitespace-only notes display as the default label.
     */
    private static String note(Model.Appt a) {
        return a.note != null && !a.note.trim().isEmpty() ? a.note : "复诊";
    }

    /**
     * Each listener captures its own appointment, so edit opens that one entry.
     */
    private static View.OnClickListener click(final MainActivity a, final Model.Appt x) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) { edit(a, x); }
        };
    }

    private static View twoLine(MainActivity a, String t, String s, boolean bold) {
        LinearLayout l = Ui.vbox(a);
        l.addView(Ui.text(a, t, 15, 0xFF111827, bold));
        TextView sub = Ui.mute(a, s == null || s.trim().isEmpty() ? "复诊" : s);
        sub.setMaxLines(3);
        l.addView(sub);
        return l;
    }

    static void edit(final MainActivity a, final Model.Appt x) {
        final boolean isNew = x == null;
        // The default time for a new appointment is a week from now, passed through T.atHour with
        // 10.
        long def = T.atHour(T.addDays(System.currentTimeMillis(), 7), 10);
        // This final one-element array is handed to the date-time field. Save reads at[0], so the
        // field must fill it, or the saved time is 0.
        final long[] at = new long[1];
        final Ui.Sheet s = Ui.sheet(a, isNew ? "添加复诊" : "编辑复诊");
        s.body.addView(Ui.field(a, "时间", Ui.dateTimeField(a, isNew ? def : x.at, true, at)));
        final EditText note = Ui.input(a, "例如：XX口腔 王医生，问一下附件掉了怎么办", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setMinLines(3); note.setGravity(Gravity.TOP | Gravity.START);
        final Model.Settings st = a.repo.settings();
        // An existing appointment keeps its note; a new one is prefilled with the hospital name
        // when one is set.
        if (!isNew) note.setText(x.note);
        else if (!st.hospitalName.isEmpty()) note.setText(st.hospitalName);
        // The note is capped at 200 characters.
        s.body.addView(Ui.field(a, "备注（医院 / 医生 / 要问的问题）", Ui.maxLen(note, 200)));
        // Only auto-created appointments show the tip that editing stops automatic adjustment.
        if (!isNew && x.auto) {
            TextView tip = Ui.text(a, "这是系统按牙套进度自动预约的复诊；改动时间或备注后不会再自动调整。",
                13, 0xFF6B7280, false);
            tip.setPadding(Ui.dp(a, 2), 0, 0, Ui.dp(a, 6));
            s.body.addView(tip);
        }
        if (!st.hospitalName.isEmpty() || !st.hospitalAddress.isEmpty()) {
            VisitUi.hospital(a, st, s.body);
            // The navigate button appears only when MapNav.canNavigate accepts the address and
            // coordinates.
            if (MapNav.canNavigate(st.hospitalAddress, st.hospitalLat, st.hospitalLng)) {
                Button nav = Ui.button(a, "导航到医院", Ui.Style.GHOST, true);
                nav.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { VisitUi.navigate(a, st); }
                });
                LinearLayout.LayoutParams nlp = Ui.matchW();
                nlp.topMargin = Ui.dp(a, 10);
                s.body.addView(nav, nlp);
            }
        }
        // A new appointment gets a cancel button; an existing one gets delete instead.
        if (isNew) s.addButton("取消", Ui.Style.GHOST, new Runnable() { @Override public void run() { s.dismiss(); } });
        else s.addButton("删除", Ui.Style.DANGER, new Runnable() { @Override public void run() {
            // The sheet is dismissed before the delete, and the toast wording depends on whether
            // the entry was auto-created.
            s.dismiss(); a.repo.deleteAppt(x.id);
            Ui.toast(a, x.auto
                ? "已删除，这一批不会再自动预约"
                : "已删除");
        } });
        s.addButton("保存", Ui.Style.PRIMARY, new Runnable() { @Override public void run() {
            // A null id tells saveAppt to create a new appointment. The note is trimmed before it
            // is stored.
            s.dismiss(); a.repo.saveAppt(isNew ? null : x.id, at[0], note.getText().toString().trim());
            Ui.toast(a, "已保存，会按时提醒");
        } });
        Ui.show(s);
    }
}
