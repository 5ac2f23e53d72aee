/*
 * Builds the Today tab by appending views to the given container from one Model.Snapshot and the
 * current time. It first derives today's wear, off time and goal status through WearStats and the
 * settings. From those it fills a status banner with a take-off or put-on button, a progress ring
 * card with three stat tiles, a tray and checkup card, an optional email prompt, and today's
 * off-time records. Buttons go back to the activity's repo, sync or navigation. Both the record
 * rows and the add-record row open editSession, a sheet that checks and saves one off-time period.
 */
package com.bridatix.aligner;

import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.Account;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.Phases;
import com.bridatix.aligner.core.SoftHard;
import com.bridatix.aligner.core.T;
import com.bridatix.aligner.core.WearStats;

import java.util.ArrayList;
import java.util.List;

/** "今天" tab: wear ring, current tray, next checkup, today's records. */
final class TodayTab {

    private TodayTab() { }

    static void build(final MainActivity activity, Model.Snapshot s, LinearLayout room) {
        long now = System.currentTimeMillis();
        long dayStart = T.startOfDay(now);
        WearStats.Day day = WearStats.day(s, dayStart, now);
        // remain is the off time still allowed today: with a goal of 22h (79200000 ms) and 1h
        // already off, 86400000 - 79200000 - 3600000 leaves 1h; with 3h off it drops to -1h, which
        // the first tile shows as "-" in the alarm color.
        long goal = s.settings.goalMs();
        // off time still allowed today without missing the goal
        long remain = T.DAY - goal - day.off;
        // The goal is still reachable if current wear plus all time left until the next day start
        // covers it. At 20:00 with 14h worn, 4h remain, and 18h < 22h makes it unreachable.
        boolean achievable = day.wear + (T.addDays(dayStart, 1) - now) >= goal;
        // The goal-met check comes first, so a met goal always gets the first color even though it
        // is also achievable.
        int ringColor = day.wear >= goal ? 0xFF22A06B
                : achievable ? 0xFF1677FF : 0xFFE5484D;

        Model.Session open = s.openSession();
        // The open session, if any, decides the banner state, the button action, the third tile
        // and the extra record row below.
        Ui.Banner banner = Ui.banner(activity, 0.5f);
        room.addView(banner.view);
        LinearLayout o = banner.overlay;

        LinearLayout status = Ui.hbox(activity);
        View dot = new View(activity);
        GradientDrawable dd = new GradientDrawable();
        dd.setShape(GradientDrawable.OVAL);
        dd.setColor(open != null ? 0xFFF59E0B : 0xFF22A06B);
        // The ring around the dot uses the same hue as the fill but with alpha 0x40 in the top
        // byte.
        dd.setStroke(Ui.dp(activity, 3f), open != null ? 0x40F59E0B : 0x4022A06B);
        dot.setBackground(dd);
        status.addView(dot, new LinearLayout.LayoutParams(
                Ui.dp(activity, 14f), Ui.dp(activity, 14f)));
        TextView statusLabel = Ui.text(activity,
                open != null ? "已摘下" : "佩戴中", 26f, 0xFF111827, true);
        statusLabel.setIncludeFontPadding(false);
        LinearLayout.LayoutParams slp = Ui.wrap();
        slp.leftMargin = Ui.dp(activity, 8f);
        status.addView(statusLabel, slp);
        o.addView(status);

        TextView wornT = Ui.text(activity,
                "今日已佩戴 " + Ui.hm(day.wear), 14f, 0xFF374151, false);
        wornT.setPadding(0, Ui.dp(activity, 8f), 0, 0);
        o.addView(wornT);

        TextView goalT = Ui.text(activity,
                "目标 " + T.fmtHours(s.settings.goalHours) + "h", 13f, 0xFF6B7280, false);
        goalT.setPadding(0, Ui.dp(activity, 2f), 0, Ui.dp(activity, 12f));
        o.addView(goalT);

        Button cta;
        if (open != null) {
            cta = Ui.iconButtonText(activity, "戴回牙套",
                    R.drawable.ic_check, Ui.Style.PRIMARY, true);
            cta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ending the open session returns a duration; only a non-negative result shows
                    // the confirmation toast with that duration.
                    long dur = activity.repo.putOn();
                    if (dur >= 0) Ui.toast(activity, "已戴上，本次摘下 " + T.dur(dur, false));
                }
            });
        } else {
            cta = Ui.iconButtonText(activity, "摘下牙套",
                    R.drawable.ic_timer, Ui.Style.PRIMARY, true);
            cta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { activity.repo.takeOff(); }
            });
        }
        cta.setPadding(Ui.dp(activity, 18f), Ui.dp(activity, 10f),
                Ui.dp(activity, 20f), Ui.dp(activity, 10f));
        o.addView(cta);

        // ---- wear ring ----
        LinearLayout ringCard = Ui.card(activity, room);
        LinearLayout ringHead = Ui.hbox(activity);
        ringHead.addView(Ui.text(activity, "今日佩戴", 17f, 0xFF111827, true),
                Ui.weight(1f));
        ringHead.addView(Ui.pill(activity,
                day.wear >= goal ? "已达标" : achievable ? "可达标" : "难以达标",
                day.wear >= goal ? Ui.Pill.ON
                : achievable ? Ui.Pill.INFO : Ui.Pill.BAD));
        ringCard.addView(ringHead, Ui.matchW());

        FrameLayout ringWrap = new FrameLayout(activity);
        RingView ring = new RingView(activity);
        // The fraction is wear over goal and is not capped at 1, so time beyond the goal passes a
        // value above 1. A zero goal is guarded to 0 to avoid dividing by zero.
        ring.set(goal > 0 ? (float) day.wear / goal : 0f, ringColor);
        // ring side in dp: (screenW - 32 - 36) * 0.62, clamped to 170..220
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float swDp = dm.widthPixels / dm.density;
        // The side subtracts fixed margins from the screen width in dp and takes 62 percent,
        // clamped to 170..220. A 412dp screen gives (412-68)*0.62 = 213.28dp and a 360dp screen
        // gives 181.04dp.
        float ringDp = Math.max(170f, Math.min(220f, (swDp - 32f - 36f) * 0.62f));
        int side = Ui.dp(activity, ringDp);
        ringWrap.addView(ring, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        LinearLayout ringCenter = Ui.vbox(activity);
        ringCenter.setGravity(Gravity.CENTER_HORIZONTAL);
        // The center number's size scales with the ring, e.g. 213.28 / 6.5 rounds to 33.
        TextView big = Ui.num(activity, Ui.hmSpan(day.wear, 0.5f),
                Math.round(ringDp / 6.5f), 0xFF111827);
        big.setGravity(Gravity.CENTER);
        ringCenter.addView(big, new LinearLayout.LayoutParams(-2, -2));
        // A whole goal such as 22.0 prints as "22" through the long cast, while 22.5 keeps its
        // fraction. The percentage is wear*100/goal rounded, and 0 when the goal is 0.
        TextView caption = Ui.text(activity, "目标 "
                + (s.settings.goalHours == Math.floor(s.settings.goalHours)
                   ? String.valueOf((long) s.settings.goalHours)
                   : String.valueOf(s.settings.goalHours))
                + "h · 达成 " + (goal > 0 ? Math.round(day.wear * 100f / goal) : 0) + "%",
                12f, 0xFF9CA3AF, false);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, Ui.dp(activity, 6f), 0, 0);
        ringCenter.addView(caption, new LinearLayout.LayoutParams(-2, -2));
        ringWrap.addView(ringCenter, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, side);
        rlp.topMargin = Ui.dp(activity, 8f);
        ringCard.addView(ringWrap, rlp);

        // stats row
        LinearLayout stats = Ui.hbox(activity);
        Ui.Tile t1 = Ui.tile(activity, R.drawable.ic_clock, 0,
                "剩余可摘", (remain < 0 ? "-" : "") + Ui.hm(Math.abs(remain)),
                remain < 0 ? 0xFFE5484D : 0xFF111827, true);
        stats.addView(t1.view, Ui.weight(1f));
        Ui.Tile t2 = Ui.tile(activity, R.drawable.ic_target, 2,
                "摘下次数", day.count + " 次", 0xFF111827, true);
        LinearLayout.LayoutParams t2lp = Ui.weight(1f);
        t2lp.leftMargin = Ui.dp(activity, 8f);
        stats.addView(t2.view, t2lp);
        Ui.Tile t3;
        if (open != null) {
            long dur = now - open.startAt;
            // The session counts as over once it passes offRemindMin minutes: with 30 minutes, a
            // 31-minute removal switches the tile to icon 3 and the alarm color.
            boolean over = dur > s.settings.offRemindMin * T.MIN;
            int ic = over ? 3 : 4;
            t3 = Ui.tile(activity, R.drawable.ic_timer, ic,
                    "本次已摘", T.dur(dur, true),
                    over ? 0xFFE5484D : 0xFFD97706, true);
            if (over) t3.label.setTextColor(0xFFE5484D);
            // The value and label views, the start time and the threshold in ms are stored on the
            // activity. This branch overwrites them on every build, so after a rebuild with an
            // open session they refer to the latest tiles.
            activity.offTimer = t3.value;
            activity.offTimerLabel = t3.label;
            activity.offStart = open.startAt;
            activity.offRemindMs = s.settings.offRemindMin * T.MIN;
        } else {
            t3 = Ui.tile(activity, R.drawable.ic_timer, 4,
                    "摘下时长", Ui.hm(day.off), 0xFF111827, true);
        }
        LinearLayout.LayoutParams t3lp = Ui.weight(1f);
        t3lp.leftMargin = Ui.dp(activity, 8f);
        stats.addView(t3.view, t3lp);
        // The value size is set after the tiles are built, which makes all three tiles use 18sp.
        t1.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        t2.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        t3.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        LinearLayout.LayoutParams slp2 = Ui.matchW();
        slp2.topMargin = Ui.dp(activity, 14f);
        ringCard.addView(stats, slp2);

        TextView hint = Ui.text(activity, open != null
                        ? "摘下超过 " + s.settings.offRemindMin + " 分钟会提醒你戴回"
                        : achievable ? "今天能达标，继续保持" : "今天已难以达标，尽量少摘",
                13f, 0xFF6B7280, false);
        hint.setPadding(Ui.dp(activity, 2f), Ui.dp(activity, 12f), 0, 0);
        ringCard.addView(hint);

        // ---- current tray ----
        final Model.Tray ct = s.currentTray();
        long changeMs = s.trayChangeAt() - now;
        String subText;
        // The last-tray text takes precedence over the countdown. Otherwise the remaining ms are
        // divided by one day and rounded up, so 1.2 days left shows as 2. Zero or less means the
        // change is due today.
        if (ct.no >= s.settings.totalTrays) subText = "最后一副，坚持到底";
        else if (changeMs > 0) subText = "距离换下一副还有 " + (long) Math.ceil(changeMs / (double) T.DAY) + " 天";
        else subText = "今天该换下一副了";

        LinearLayout cardT = Ui.listCard(activity, room);
        final SoftHard.Stage stage = SoftHard.stage(s.settings, ct, now);
        TextView pillV;
        // The "change due" pill wins over the soft/hard stage pill, and it is never shown on the
        // last tray. With neither, the row gets no pill.
        if (changeMs <= 0 && ct.no < s.settings.totalTrays) {
            pillV = Ui.pill(activity, "该换了", Ui.Pill.OFF);
        } else if (stage != null) {
            pillV = Ui.pill(activity, stage.pill(),
                    stage.soft ? Ui.Pill.INFO : Ui.Pill.ON);
        } else {
            pillV = null;
        }
        cardT.addView(Ui.iconRow(activity, R.drawable.ic_tooth, 5,
                "第 " + ct.no + " / " + s.settings.totalTrays + " 副"
                        + (stage != null ? " · " + stage.label() : ""),
                subText + (s.settings.phase > 1 ? " · " + Phases.label(s.settings.phase) : ""),
                pillV, new View.OnClickListener() {
                    public void onClick(View v) { activity.go(1); }
                }));

        // ---- next checkup ----
        Model.Appt next = null;
        // The loop takes the first appointment in list order that is not deleted and is no more
        // than two hours in the past. That keeps an appointment that just started visible. It is
        // the soonest one only if s.appts is kept in time order.
        for (Model.Appt a : s.appts) {
            if (!a.deleted && a.at >= now - 2 * T.HOUR) { next = a; break; }
        }
        String sub;
        // The subtitle uses the hospital name when one is set. Otherwise it uses the trimmed note,
        // or a generic label when the note is null or blank.
        if (next == null) sub = "还没有安排复诊，去我的医院添加";
        else if (s.settings.hospitalName.isEmpty())
            sub = (next.note == null || next.note.trim().isEmpty()) ? "复诊" : next.note.trim();
        else sub = s.settings.hospitalName;
        // The day gap divides the difference of the two T.startOfDay values by T.DAY and rounds
        // it rather than truncating. A past-but-recent appointment gives 0 and is labeled as
        // today.
        long days = next == null ? 0 :
                Math.round((T.startOfDay(next.at) - T.startOfDay(now)) / (double) T.DAY);
        String title = next == null ? "复诊安排"
                : "下次复诊 · " + T.md(next.at) + " " + T.wk(next.at) + " " + T.hm(next.at);
        cardT.addView(Ui.insetDivider(activity));
        cardT.addView(Ui.iconRow(activity, R.drawable.ic_calendar, 1,
                title, sub, next == null ? null : Ui.pill(activity,
                        days <= 0 ? "今天" : days == 1 ? "明天" : days + " 天后",
                        days <= 1 ? Ui.Pill.OFF : Ui.Pill.INFO),
                new View.OnClickListener() {
                    public void onClick(View v) { activity.go(3); }
                }));

        // email binding guide — for signed-in accounts without a valid email, until dismissed
        if (activity.sync.isLoggedIn()) {
            String em = activity.sync.user().optString("email", "").trim();
            // The prompt shows only while the signed-in user's email fails Account.validEmail and
            // the "emailTipOff" key is unset.
            if (!Account.validEmail(em) && activity.repo.kv("emailTipOff") == null) {
                LinearLayout cardM = Ui.listCard(activity, room);
                TextView close = Ui.text(activity, "不再提示", 12f, 0xFF6B7280, false);
                close.setPadding(Ui.dp(activity, 10f), Ui.dp(activity, 8f),
                        0, Ui.dp(activity, 8f));
                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Dismissing stores the key and then re-renders, so the check above hides
                        // the card from the next build on.
                        activity.repo.putKv("emailTipOff", "1");
                        Ui.toast(activity, "可以随时在「我的 → 个人资料」里绑定邮箱");
                        activity.render();
                    }
                });
                cardM.addView(Ui.iconRow(activity, R.drawable.ic_mail, 0,
                        "绑定邮箱，换套不错过",
                        "到换牙套时间发邮件提醒，App 没打开也能收到", close,
                        new View.OnClickListener() {
                            public void onClick(View v) { activity.openEmailBind(); }
                        }));
            }
        }

        // ---- today's records ----
        List rows = new ArrayList<>();
        // The open session gets its own row at the top and is skipped in the loop below, so it is
        // listed once.
        if (open != null) {
            rows.add(Ui.iconRow(activity, R.drawable.ic_timer, 4,
                    T.hm(open.startAt) + " – 现在", "正在计时",
                    Ui.pill(activity, "进行中", Ui.Pill.OFF), null));
        }
        int closed = 0;
        // The loop walks sessions from the end of the list backwards, which lists newest first if
        // the list is chronological. A session that began before dayStart but ended after it is
        // kept and shows its full duration.
        for (int i = s.sessions.size() - 1; i >= 0; i--) {
            final Model.Session ses = s.sessions.get(i);
            if (ses.isOpen()) continue;
            if (ses.endAt <= dayStart) continue;
            closed++;
            rows.add(Ui.iconRow(activity, R.drawable.ic_clock, 0,
                    T.hm(ses.startAt) + " – " + T.hm(ses.endAt.longValue()),
                    "摘下 " + T.dur(ses.endAt.longValue() - ses.startAt, false), null,
                    new View.OnClickListener() {
                        public void onClick(View v) { editSession(activity, ses); }
                    }));
        }
        // The section count matches the rows: closed sessions that end today, plus one for an open
        // session.
        int total = closed + (open != null ? 1 : 0);
        room.addView(Ui.section(activity, "今日记录", total + " 次摘下"));
        LinearLayout cardS = Ui.listCard(activity, room);
        if (rows.isEmpty()) cardS.addView(Ui.empty(activity, "今天还没有摘下过，太棒了"));
        else Ui.addRows(cardS, rows);
        cardS.addView(Ui.insetDivider(activity));
        cardS.addView(Ui.iconRow(activity, R.drawable.ic_plus, 1,
                "补记一次摘下", "忘记点按钮时，可以手动补上", null, new View.OnClickListener() {
                    public void onClick(View v) { editSession(activity, null); }
                }));
    }

    /**
     * Opens a sheet to add a period (ses null) or edit a closed one. Edit rows are built only for
     * closed sessions, so ses.endAt is non-null here.
     */
    static void editSession(final MainActivity activity, final Model.Session ses) {
        final boolean isNew = ses == null;
        long now = System.currentTimeMillis();
        // One-element arrays are passed to the date-time fields and read only when Save runs.
        // Being final references, the anonymous Runnable may read them.
        final long[] start = new long[1];
        final long[] end = new long[1];
        final Ui.Sheet sheet = Ui.sheet(activity,
                isNew ? "补记一次摘下" : "编辑摘下记录");
        sheet.body.addView(Ui.field(activity, "摘下时间",
                Ui.dateTimeField(activity, isNew ? now - 30 * T.MIN : ses.startAt, true, start)));
        sheet.body.addView(Ui.field(activity, "戴回时间",
                Ui.dateTimeField(activity, isNew ? now : ses.endAt.longValue(), true, end)));
        if (isNew) {
            sheet.addButton("取消", Ui.Style.GHOST, new Runnable() {
                public void run() { sheet.dismiss(); }
            });
        } else {
            // Existing records get Delete in place of Cancel. The sheet is dismissed before the
            // repo deletes the session by id.
            sheet.addButton("删除", Ui.Style.DANGER, new Runnable() {
                public void run() { sheet.dismiss(); activity.repo.deleteSession(ses.id);
                    Ui.toast(activity, "已删除"); }
            });
        }
        sheet.addButton("保存", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                long s0 = start[0], e0 = end[0];
                // An empty or reversed period is rejected, and so is an end more than one minute
                // past the time of saving, taken fresh rather than from now. An invalid entry
                // leaves the sheet open for correction.
                if (s0 >= e0) { Ui.toast(activity, "戴回时间要晚于摘下时间"); return; }
                if (e0 > System.currentTimeMillis() + T.MIN) { Ui.toast(activity, "不能记录未来的时间"); return; }
                sheet.dismiss();
                // A null id tells the repo to save a new session, while an existing id saves the
                // new times to that session.
                activity.repo.saveSession(isNew ? null : ses.id, s0, e0);
            }
        });
        Ui.show(sheet);
    }
}
