/*
 * Daily check-in screen: the constructor builds a fixed header and a scrolling content column
 * once, and render() clears and rebuilds that column from the current state (login status, the
 * status JSON, cached per-month day sets, and the loading, busy and error flags). Data arrives
 * through a.sync.run. load fetches a month's status and apply stores it and merges that month's
 * checked-in days into months. doCheckin submits a check-in, patches status locally for instant
 * feedback, then reloads. onAccountChanged wipes everything when the account id changes, and after
 * destroy sets closed, pending callbacks and render do nothing.
 */
package com.bridatix.aligner;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Checkin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每日签到页。展示打卡状态 + 月历，一键签到得积分。
 */
final class CheckinView {

    /**
     * Owning activity, used for sync, key-value storage, the points cache and navigation to other
     * screens.
     */
    final MainActivity a;
    /**
     * Root view handed to the host; a clickable view consumes touches that land on it.
     */
    final FrameLayout view;
    private final ScrollView scroll;
    private final LinearLayout content;

    /**
     * Account id the cached data belongs to: "" when logged out, and null only until the
     * constructor's onAccountChanged call.
     */
    private String uid = "";
    /**
     * Last status JSON from the server, patched in place after a successful check-in; null means
     * nothing loaded yet, and render then shows a placeholder or error instead of the cards.
     */
    private JSONObject status;
    /**
     * Checked-in day strings keyed by month, kept across month navigation so goMonth only requests
     * months not yet cached.
     */
    private final HashMap<String, HashSet<String>> months = new HashMap<>();
    /**
     * Month shown by the calendar; goMonth and the disabled next arrow keep it from moving past
     * the current month.
     */
    private String viewMonth;
    /**
     * loading is true while a status request is outstanding; busy is true while a check-in request
     * is outstanding and blocks a second submit.
     */
    private boolean loading, busy;
    /**
     * Error from the most recent load; only shown while status is still null.
     */
    private String err;
    /**
     * Set by destroy so late async callbacks and render calls become no-ops.
     */
    private boolean closed;

    // 本次签到的结果（签到成功后展示「+N 积分」庆祝）
    private int lastGained = -1;
    /**
     * lastBonus and lastStreak come from the latest successful check-in response and feed the
     * celebration note in hero, alongside lastGained (-1 means no celebration).
     */
    private int lastBonus = 0;
    private int lastStreak = 0;

    CheckinView(MainActivity a) {
        this.a = a;
        view = new FrameLayout(a);
        view.setBackground(Ui.pageBg());
        view.setClickable(true);

        LinearLayout root = Ui.vbox(a);

        LinearLayout top = Ui.hbox(a);
        top.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        // Back button delegates to onBack, which asks the activity to close this screen.
        top.addView(Ui.iconButton(a, R.drawable.ic_back, 0xFF111827,
                v -> onBack()), new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView title = Ui.text(a, "每日签到", 20, 0xFF111827, true);
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.leftMargin = Ui.dp(a, 4);
        top.addView(title, lp);
        root.addView(top, Ui.matchW());

        scroll = new ScrollView(a);
        // Fill the viewport so short content still stretches to the full scroll height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll area take all space left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        view.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Start the calendar on the month of the local date; apply and calendar re-anchor it if it
        // turns out invalid.
        viewMonth = Checkin.monthOf(Checkin.today(System.currentTimeMillis()));
        // curUid never returns null, so the equality check in onAccountChanged fails even for a
        // logged-out user, and the first render always runs.
        uid = null; // 强制首次进入时加载
        onAccountChanged();
    }

    /**
     * Returns "" when logged out or when the user object is missing, so callers can test isEmpty()
     * instead of null.
     */
    private String curUid() {
        if (!a.sync.isLoggedIn()) return "";
        JSONObject u = a.sync.user();
        return u != null ? u.optString("id", "") : "";
    }

    /** 账号切换：清数据；已登录则重拉状态 */
    void onAccountChanged() {
        String u = curUid();
        // Same account: keep cached status and months and skip the reload and render.
        if (u.equals(uid)) return;
        uid = u;
        status = null;
        months.clear();
        err = null;
        // Hide any celebration left from the previous account's check-in.
        lastGained = -1;
        // null asks for the current month; load sets loading first, so the render below shows the
        // loading placeholder.
        if (!uid.isEmpty()) load(null);
        render();
    }

    /** 拉打卡状态（month 为 null 时取当前月，否则取该月） */
    private void load(String month) {
        loading = true;
        // One-element array carries the response from the request lambda to the completion lambda,
        // since lambdas can only capture effectively final locals.
        final JSONObject[] out = new JSONObject[1];
        final String forUid = uid;
        a.sync.run(api -> out[0] = api.checkinStatus(month), err -> {
            // loading is cleared before the closed check so the flag never stays stuck.
            loading = false;
            // A reply for an account that has since changed is dropped.
            if (closed || !forUid.equals(uid)) return;
            // err is overwritten on every completion, so a successful reload clears an earlier
            // error.
            this.err = err;
            // A failed request leaves the previous status and months untouched.
            if (out[0] != null) apply(out[0]);
            render();
        });
    }

    private void apply(JSONObject j) {
        status = j;
        String m = j.optString("month", "");
        HashSet<String> days = new HashSet<>();
        JSONArray md = j.optJSONArray("monthDays");
        // monthDays entries are read with optString so the set holds strings matching Checkin.day
        // output.
        if (md != null) for (int i = 0; i < md.length(); i++) days.add(md.optString(i));
        // Days of an invalid month key are dropped, but status is still replaced.
        if (Checkin.validMonth(m)) months.put(m, days);
        // 首次 / 月份非法时锚到今日所在月
        if (viewMonth == null || !Checkin.validMonth(viewMonth)) viewMonth = Checkin.monthOf(j.optString("today"));
        // Hands the server's points total to the activity cache, 0 if absent.
        a.cachePoints(j.optInt("points", 0));
        if (j.optBoolean("checkedToday", false)) {
            // Marks today, by local date, as done under "checkin_done_day" whenever the server
            // says the user already checked in.
            a.repo.putKv("checkin_done_day", Checkin.today(System.currentTimeMillis()));
        }
    }

    /** 当前权威今天（随状态刷新）；无效时用本地日期 */
    private String today() {
        // Only a ten-character server value is accepted; for example a missing or empty "today"
        // falls back to the local date from Checkin.today.
        String t = status != null ? status.optString("today", "") : "";
        return t.length() == 10 ? t : Checkin.today(System.currentTimeMillis());
    }

    private void doCheckin() {
        // Ignore taps while a submit is pending or before any status has loaded.
        if (busy || status == null) return;
        busy = true;
        // Render before the request so the button shows its in-progress text and is rebuilt
        // without a click listener.
        render();
        final JSONObject[] out = new JSONObject[1];
        final String forUid = uid;
        a.sync.run(api -> out[0] = api.checkin(), err -> {
            busy = false;
            if (closed || !forUid.equals(uid)) return;
            if (err != null) {
                // 「已经签到」提示直接展示，不加前缀
                Ui.toast(a, err.contains("已经签到") ? err : MainActivity.errText("签到失败：", err));
                // Reload after any failure so the page resyncs with the server, for example when
                // today was already checked in elsewhere.
                load(viewMonth);
                render();
                return;
            }
            JSONObject j = out[0];
            lastGained = j.optInt("gained", 0);
            lastBonus = j.optInt("bonus", 0);
            // streak defaults to 1 because a successful check-in starts at least a one-day streak.
            lastStreak = j.optInt("streak", 1);
            Ui.toast(a, "签到成功 " + Checkin.gainedText(lastGained));
            NoticeSync.fetch(a, true, null); // 即时同步通知
            // 立即把本地状态推进到「今日已签」，不等整页刷新
            try {
                // Prefer the server's day for the calendar mark, falling back to today().
                String day = j.optString("day", today());
                // JSONObject.put declares JSONException, hence the try; a put that throws skips
                // the remaining local updates, and the reload below still corrects them.
                status.put("checkedToday", true);
                a.repo.putKv("checkin_done_day", Checkin.today(System.currentTimeMillis()));
                status.put("streak", lastStreak);
                status.put("points", j.optInt("points", status.optInt("points")));
                // total is not read from the response, so the local count is simply incremented by
                // one.
                status.put("total", status.optLong("total", 0) + 1);
                status.put("nextBonusIn", j.optInt("nextBonusIn", 0));
                // Add the day to its month's set, creating the set if that month was not cached,
                // so the calendar shows the tick before the reload returns.
                HashSet<String> set = months.get(Checkin.monthOf(day));
                if (set == null) {
                    set = new HashSet<>();
                    months.put(Checkin.monthOf(day), set);
                }
                set.add(day);
            } catch (Exception ignored) {
            }
            a.cachePoints(status.optInt("points", 0));
            render();
            load(viewMonth); // 后台刷新一次以校正权威数据
        });
    }

    // ---------- 渲染 ----------

    void render() {
        // Everything below content is rebuilt from scratch on every call, so views hold no state
        // of their own.
        if (closed) return;
        content.removeAllViews();
        // Login is checked live from sync rather than from uid, so a logout shows the login card
        // even before onAccountChanged runs.
        if (!a.sync.isLoggedIn()) {
            loginCard();
            return;
        }
        if (status == null) {
            if (loading) {
                content.addView(Ui.empty(a, "正在加载…"));
            } else if (err != null) {
                content.addView(Ui.empty(a, MainActivity.errText("加载失败：", err)));
                Button re = Ui.button(a, "重试", Ui.Style.GHOST, false);
                // Retry reloads the viewed month and renders at once to show the loading
                // placeholder.
                re.setOnClickListener(v -> {
                    load(viewMonth);
                    render();
                });
                content.addView(re);
            } else {
                content.addView(Ui.empty(a, "正在加载…"));
            }
            return;
        }
        // With status loaded, the page is the hero card, then calendar, rules and shortcut links,
        // in that order.
        hero();
        calendar();
        rules();
        links();
    }

    // ---------- 未登录 ----------

    private void loginCard() {
        LinearLayout card = Ui.card(a, content);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(Ui.iconCircle(a, R.drawable.ic_calendar, 0, 56));
        TextView t1 = Ui.text(a, "登录后每天签到领积分", 18, 0xFF111827, true);
        t1.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 6));
        card.addView(t1);
        TextView t2 = Ui.text(a, "每天签到得积分，连续签到还有额外奖励，积分可在积分商城兑换好礼", 14, 0xFF6B7280, false);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, 0, 0, Ui.dp(a, 16));
        card.addView(t2);
        Button login = Ui.button(a, "登录 / 注册", Ui.Style.PRIMARY, false);
        login.setOnClickListener(v -> a.showAuth(null, true));
        card.addView(login, Ui.matchW());
    }

    // ---------- 主卡：连签 + 签到按钮 + 进度 ----------

    private void hero() {
        boolean done = status.optBoolean("checkedToday", false);
        // enabled defaults to true, so a server without the flag still allows check-in.
        boolean enabled = status.optBoolean("enabled", true);
        int streak = status.optInt("streak", 0);
        int every = status.optInt("bonusEvery", 0);
        int bp = status.optInt("bonusPoints", 0);
        int daily = status.optInt("dailyPoints", 0);

        LinearLayout hero = Ui.vbox(a);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF, Ui.dp(a, 24)));
        Ui.shadow(hero, 8, 0xFF1677FF);
        hero.setPadding(Ui.dp(a, 18), Ui.dp(a, 20),
                Ui.dp(a, 18), Ui.dp(a, 18));
        LinearLayout.LayoutParams hlp = Ui.matchW();
        hlp.bottomMargin = Ui.dp(a, 14);
        content.addView(hero, hlp);

        // 顶行：左文案 + 右我的积分
        LinearLayout top = Ui.hbox(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = Ui.vbox(a);
        left.addView(Ui.text(a, Checkin.streakText(streak, done), 20, Color.WHITE, true));
        TextView sub = Ui.text(a, "累计签到 " + status.optLong("total", 0) + " 天", 13, 0xD9FFFFFF, false);
        sub.setPadding(0, Ui.dp(a, 4), 0, 0);
        left.addView(sub);
        top.addView(left, Ui.weight(1));

        LinearLayout points = Ui.vbox(a);
        points.setGravity(Gravity.CENTER);
        points.setBackground(Ui.round(0x33FFFFFF, Ui.dp(a, 16)));
        points.setPadding(Ui.dp(a, 12), Ui.dp(a, 6),
                Ui.dp(a, 12), Ui.dp(a, 6));
        TextView pv = Ui.num(a, String.valueOf(status.optInt("points", 0)), 20, Color.WHITE);
        pv.setGravity(Gravity.CENTER);
        points.addView(pv);
        TextView pl = Ui.text(a, "我的积分", 11, 0xD9FFFFFF, false);
        pl.setGravity(Gravity.CENTER);
        points.addView(pl);
        // Tapping the points pill opens the same invite tab 2 as the points detail row in links.
        points.setOnClickListener(v -> a.openInvite(InviteView.PAGE_LOGS));
        top.addView(points, Ui.wrap());
        hero.addView(top, Ui.matchW());

        // 签到按钮（环形）
        FrameLayout ho = new FrameLayout(a);
        TextView btn = Ui.text(a, "", 20,
                (!done && enabled) ? 0xFF1677FF : 0xFF7FA8E8, true);
        btn.setGravity(Gravity.CENTER);
        btn.setLineSpacing(0, 1.15f);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor((!done && enabled) ? Color.WHITE : 0xFFDCEAFF);
        circle.setStroke(Ui.dp(a, 6), 0x55FFFFFF);
        btn.setBackground(Ui.ripple(circle, 0x221677FF));
        // Label priority: disabled first, then already done, then submitting, otherwise the prompt
        // with the daily points.
        if (!enabled) btn.setText("签到\n暂未开放");
        else if (done) btn.setText("今日\n已签到");
        else if (busy) btn.setText("签到中…");
        else btn.setText("签到\n+" + daily + " 积分");
        // The listener is attached only in the pressable state; because render rebuilds the
        // button, a busy or done render leaves it without any click handler.
        if (!done && enabled && !busy) {
            btn.setOnClickListener(v -> doCheckin());
            Ui.pressScale(btn);
            Ui.shadow(btn, 6, 0xFF0B4FC9);
        }
        int bs = Ui.dp(a, 128);
        ho.addView(btn, new FrameLayout.LayoutParams(bs, bs, Gravity.CENTER));
        LinearLayout.LayoutParams blp = Ui.matchW();
        blp.topMargin = Ui.dp(a, 18);
        blp.bottomMargin = Ui.dp(a, 14);
        hero.addView(ho, blp);

        // Shown only after a check-in made in this session for the current account, since
        // lastGained is reset on account change.
        if (done && lastGained >= 0) {
            TextView g = Ui.text(a, "签到成功 " + Checkin.gainedText(lastGained), 16, Color.WHITE, true);
            g.setGravity(Gravity.CENTER);
            hero.addView(g, Ui.matchW());
            // A null note from bonusNote means no bonus line is added.
            String note = Checkin.bonusNote(lastStreak, lastBonus);
            if (note != null) {
                TextView b = Ui.text(a, "🎉 " + note, 13, 0xFFFFF3C4, true);
                b.setGravity(Gravity.CENTER);
                b.setPadding(0, Ui.dp(a, 4), 0, 0);
                hero.addView(b, Ui.matchW());
            }
        }

        // A null progress text hides both dots and caption. Dots are drawn only for cycles of up
        // to 14 days; for example every = 7 with cycleDone = 3 gives three filled dots and four
        // dim ones, the last drawn larger.
        String prog = Checkin.progressText(streak, done, every, bp);
        if (prog != null && enabled) {
            if (every <= 14) {
                LinearLayout dots = Ui.hbox(a);
                dots.setGravity(Gravity.CENTER);
                int cd = Checkin.cycleDone(streak, done, every);
                for (int i = 0; i < every; i++) {
                    View d = new View(a);
                    GradientDrawable dd = new GradientDrawable();
                    dd.setShape(GradientDrawable.OVAL);
                    dd.setColor(i < cd ? Color.WHITE : 0x44FFFFFF);
                    d.setBackground(dd);
                    // The last dot of the cycle is larger than the rest.
                    int s = Ui.dp(a, i == every - 1 ? 12 : 9);
                    LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(s, s);
                    dl.leftMargin = dl.rightMargin = Ui.dp(a, 4);
                    dots.addView(d, dl);
                }
                LinearLayout.LayoutParams dlp = Ui.matchW();
                dlp.topMargin = Ui.dp(a, 12);
                hero.addView(dots, dlp);
            }
            TextView pt = Ui.text(a, prog, 13, 0xE6FFFFFF, false);
            pt.setGravity(Gravity.CENTER);
            pt.setPadding(0, Ui.dp(a, 8), 0, 0);
            hero.addView(pt, Ui.matchW());
        }
    }

    // ---------- 月历 ----------

    private void calendar() {
        LinearLayout card = Ui.card(a, content);
        String te = today();
        String cur = Checkin.monthOf(te);
        // Repair an invalid viewMonth to the server's current month before any comparisons.
        if (!Checkin.validMonth(viewMonth)) viewMonth = cur;

        LinearLayout head = Ui.hbox(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, Ui.dp(a, 8));
        // Relies on month keys comparing chronologically as strings; next is enabled only for
        // months before the current one.
        boolean canNext = viewMonth.compareTo(cur) < 0;
        // Previous is always enabled; there is no lower bound on how far back one can browse.
        TextView prev = arrow("‹", true, v -> goMonth(Checkin.shift(viewMonth, -1)));
        head.addView(prev, new LinearLayout.LayoutParams(Ui.dp(a, 36), Ui.dp(a, 36)));
        TextView title = Ui.text(a, Checkin.title(viewMonth), 15, 0xFF111827, true);
        title.setGravity(Gravity.CENTER);
        head.addView(title, Ui.weight(1));
        TextView next = arrow("›", canNext, v -> goMonth(Checkin.shift(viewMonth, 1)));
        head.addView(next, new LinearLayout.LayoutParams(Ui.dp(a, 36), Ui.dp(a, 36)));
        card.addView(head, Ui.matchW());

        LinearLayout wk = Ui.hbox(a);
        wk.setPadding(0, 0, 0, Ui.dp(a, 4));
        // Weeks start on Monday, so leadBlanks must count blanks from Monday.
        for (String w : new String[]{"一", "二", "三", "四", "五", "六", "日"}) {
            TextView t = Ui.text(a, w, 12, 0xFF9CA3AF, false);
            t.setGravity(Gravity.CENTER);
            wk.addView(t, Ui.weight(1));
        }
        card.addView(wk, Ui.matchW());

        // null when the month has not loaded yet; no day is then marked and the counter shows the
        // loading text or nothing.
        HashSet<String> set = months.get(viewMonth);
        int lead = Checkin.leadBlanks(viewMonth);
        int days = Checkin.daysIn(viewMonth);
        // Ceiling of (lead + days) / 7; for example lead 3 and 31 days give (3 + 31 + 6) / 7 = 5
        // rows.
        int rows = (lead + days + 6) / 7;
        int monthDone = 0;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = Ui.hbox(a);
            for (int c = 0; c < 7; c++) {
                // With lead 3, row 0 column 3 gives 0*7 + 3 - 3 + 1 = 1, the first of the month;
                // values outside 1..days become blank spacers of the same size.
                int day = r * 7 + c - lead + 1;
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                        0, Ui.dp(a, 52), 1);
                if (day < 1 || day > days) {
                    row.addView(new View(a), dlp);
                    continue;
                }
                String dstr = Checkin.day(viewMonth, day);
                boolean d = set != null && set.contains(dstr);
                boolean isToday = dstr.equals(te);
                // Future days are found by string comparison against today(), under the same
                // ordering assumption as canNext.
                boolean future = dstr.compareTo(te) > 0;
                if (d) monthDone++;
                row.addView(dayCell(day, d, isToday, future), dlp);
            }
            card.addView(row, Ui.matchW());
        }

        LinearLayout legend = Ui.hbox(a);
        legend.setGravity(Gravity.CENTER_VERTICAL);
        legend.setPadding(0, Ui.dp(a, 10), 0, 0);
        legend(legend, 0xFF1677FF, "已签到");
        legend(legend, 0xFFEAF2FF, "今天");
        TextView cnt = Ui.text(a,
                set != null ? "本月已签 " + monthDone + " 天" : (loading ? "加载中…" : ""), 12, 0xFF6B7280, false);
        cnt.setGravity(Gravity.END);
        legend.addView(cnt, Ui.weight(1));
        card.addView(legend, Ui.matchW());
    }

    /**
     * Rejects any month after the current one, loads only uncached months, and renders immediately
     * with cached data or a loading counter.
     */
    private void goMonth(String m) {
        String te = Checkin.monthOf(today());
        if (m.compareTo(te) > 0) return; // 不超过当前月
        viewMonth = m;
        if (!months.containsKey(m)) load(m);
        render();
    }

    /**
     * Done days get white text on a gradient disc, ringed when it is also today; an undone today
     * gets a tinted outlined disc; future days are dimmed. Text is bold for done or today.
     */
    private View dayCell(int day, boolean done, boolean isToday, boolean future) {
        LinearLayout cell = Ui.vbox(a);
        cell.setGravity(Gravity.CENTER);
        FrameLayout hold = new FrameLayout(a);
        TextView num = Ui.text(a, String.valueOf(day), 15,
                done ? Color.WHITE : (future ? 0xFFE5E7EB : (isToday ? 0xFF1677FF : 0xFF111827)),
                done || isToday);
        num.setGravity(Gravity.CENTER);
        if (done) {
            GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF1D6BFF, 0xFF3B9CFF});
            d.setShape(GradientDrawable.OVAL);
            if (isToday) d.setStroke(Ui.dp(a, 2), 0xFFB9D3FF);
            num.setBackground(d);
        } else if (isToday) {
            GradientDrawable r = new GradientDrawable();
            r.setShape(GradientDrawable.OVAL);
            r.setColor(0xFFEAF2FF);
            r.setStroke(Ui.dp(a, 1.5f), 0xFF1677FF);
            num.setBackground(r);
        }
        hold.addView(num, new FrameLayout.LayoutParams(
                Ui.dp(a, 34), Ui.dp(a, 34), Gravity.CENTER));
        cell.addView(hold, new LinearLayout.LayoutParams(Ui.dp(a, 38), Ui.dp(a, 34)));
        // Sub-label is a tick for done days, a "today" label for an undone today, otherwise empty
        // to keep row heights equal.
        String sub = done ? "✓" : (isToday ? "今天" : "");
        TextView s = Ui.text(a, sub, 10, 0xFF1677FF, true);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, Ui.dp(a, 1), 0, 0);
        cell.addView(s, Ui.matchW());
        return cell;
    }

    private void legend(LinearLayout row, int color, String label) {
        View dot = new View(a);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        // Only the dot matching the today fill colour gets an outline, so it looks like the today
        // cell in dayCell.
        if (color == 0xFFEAF2FF) d.setStroke(Ui.dp(a, 1), 0xFF1677FF);
        dot.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Ui.dp(a, 10), Ui.dp(a, 10));
        lp.rightMargin = Ui.dp(a, 5);
        row.addView(dot, lp);
        TextView t = Ui.text(a, label, 12, 0xFF6B7280, false);
        LinearLayout.LayoutParams tp = Ui.wrap();
        tp.rightMargin = Ui.dp(a, 14);
        row.addView(t, tp);
    }

    private TextView arrow(String s, boolean enabled, View.OnClickListener cb) {
        TextView t = Ui.text(a, s, 22, enabled ? 0xFF1677FF : 0xFFE5E7EB, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.ripple(
                Ui.round(enabled ? 0xFFEAF2FF : 0xFFF5F6F8, Ui.dp(a, 18)), 0x1A1677FF));
        // A disabled arrow gets no listener; goMonth also refuses future months, which guards the
        // next arrow twice.
        if (enabled) t.setOnClickListener(cb);
        return t;
    }

    // ---------- 规则 ----------

    private void rules() {
        int every = status.optInt("bonusEvery", 0);
        int bp = status.optInt("bonusPoints", 0);
        int daily = status.optInt("dailyPoints", 0);
        content.addView(Ui.section(a, "签到规则", null));
        LinearLayout card = Ui.card(a, content);
        StringBuilder sb = new StringBuilder();
        sb.append("1. 每天可签到一次，得 ").append(daily).append(" 积分（以北京时间 0 点为一天）\n");
        // The bonus rule is listed only when both cycle length and bonus are positive, and the
        // later items are renumbered: with it they are 3 and 4, without it 2 and 3.
        if (every > 0 && bp > 0) {
            sb.append("2. 每连续签到满 ").append(every).append(" 天，额外奖励 ").append(bp).append(" 积分\n");
        }
        int n = (every > 0 && bp > 0) ? 3 : 2;
        sb.append(n).append(". 中断一天连续天数从 1 重新计算，漏签不能补签\n");
        sb.append(n + 1).append(". 积分可在「积分商城」兑换好礼");
        TextView rt = Ui.text(a, sb.toString(), 13, 0xFF4B5563, false);
        rt.setLineSpacing(0, 1.45f);
        card.addView(rt);
    }

    // ---------- 快捷入口 ----------

    private void links() {
        LinearLayout card = Ui.listCard(a, content);
        List<View> rows = new ArrayList<>();
        rows.add(Ui.iconRow(a, R.drawable.ic_gift, 4, "积分商城", "用积分兑换好礼", null,
                v -> a.openInvite(InviteView.PAGE_SHOP)));
        rows.add(Ui.iconRow(a, R.drawable.ic_stat, 1, "积分明细", "签到、邀请得到的每一笔积分", null,
                v -> a.openInvite(InviteView.PAGE_LOGS)));
        Ui.addRows(card, rows);
    }

    // ---------- 外部接口 ----------

    /** 已登录且未在加载时刷新状态 */
    void refresh() {
        // Skips the request when logged out or when a load is already pending, avoiding duplicate
        // concurrent loads.
        if (!uid.isEmpty() && !loading) load(viewMonth);
    }

    void onBack() {
        a.closeCheckin();
    }

    void destroy() {
        // Requests are not cancelled; their callbacks see closed and return without touching state
        // or views.
        closed = true;
    }
}
