/*
 * Builds a full-screen page that lists app releases as a vertical timeline, newest first. The
 * constructor builds a top bar and a scrolling column, shows any release list cached in the repo's
 * key-value store, then starts a background fetch. The fetch posts its result back to the UI
 * thread, saves the JSON and calls render. render rebuilds the column from the items, loading and
 * err fields, calling node once per release. destroy sets closed, so fetch results that arrive
 * late change nothing on screen.
 */
package com.bridatix.aligner;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Releases;

import java.util.List;

/**
 * "Update log" page, drawn in code.
 *
 * Newest release at top, versions connected by a vertical rail. A fresh
 * release gets the gradient dot + "当前版本"/"新版本" badges. Each node shows
 * its own notes (releases_json).
 */
final class TimelineView {
    /**
     * Owning activity, used for layout context, the repo, version info, toasts and navigation.
     */
    final MainActivity activity;
    final FrameLayout view;

    /**
     * The only container render clears and refills; the bar above it is built once.
     */
    private final LinearLayout content;
    /**
     * Null or empty when neither the cache nor a fetch has produced a list; render then shows an
     * empty state instead of the rail.
     */
    private List<Releases.Release> items;
    /**
     * True from the start of load until its result reaches the UI thread; it blocks a second fetch
     * and selects the loading text.
     */
    private boolean loading;
    /**
     * Message from the last failed fetch, cleared when a new fetch starts.
     */
    private String err;
    private boolean closed;

    TimelineView(final MainActivity activity) {
        this.activity = activity;
        view = new FrameLayout(activity);
        view.setBackground(Ui.pageBg());
        view.setClickable(true); // swallow taps meant for views underneath

        LinearLayout root = Ui.vbox(activity);

        // Bar: back · 更新日志 · current version label
        LinearLayout bar = Ui.hbox(activity);
        bar.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 12), Ui.dp(activity, 6));
        bar.addView(Ui.iconButton(activity, R.drawable.ic_back, 0xFF111827, new View.OnClickListener() {
            public void onClick(View v) { onBack(); }
        }), new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
        TextView title = Ui.text(activity, "更新日志", 20, 0xFF111827, true);
        LinearLayout.LayoutParams tp = Ui.weight(1);
        tp.leftMargin = Ui.dp(activity, 4);
        bar.addView(title, tp);
        bar.addView(Ui.text(activity, "当前 v" + activity.versionName(), 13, 0xFF9CA3AF, false));
        root.addView(bar, Ui.matchW());

        ScrollView scroll = new ScrollView(activity);
        // Fill the viewport so the short empty-state content still spans the page height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = Ui.vbox(activity);
        content.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8),
                Ui.dp(activity, 16), Ui.dp(activity, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view all the height left under the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1));

        view.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Show cached history first, then refresh.
        String cached = activity.repo.kv("releases_json");
        items = cached == null ? null : Releases.parse(cached);
        // load runs before render, so with no cache the first render already sees loading set and
        // shows the loading text, not the empty or error state.
        load();
        render();
    }

    private void load() {
        if (loading)
            return;
        loading = true;
        // Clearing the old error keeps render from showing a stale failure tip while the new fetch
        // runs.
        err = null;
        new Thread(new Runnable() {
            public void run() {
                String json = null;
                String error = "加载失败";
                try {
                    json = new Api("http://203.0.113.10/api", null).releases().toString();
                    // error ends up null only when releases() and toString() both succeed; an
                    // ApiException supplies its own message and any other exception keeps the
                    // generic one.
                    error = null;
                } catch (Api.ApiException e) {
                    error = e.getMessage();
                } catch (Exception e) { error = "加载失败"; }
                final String fj = json, fe = error;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared before the closed check so the flag is correct even after
                        // destroy.
                        loading = false;
                        if (closed)
                            return;
                        if (fj != null) {
                            // Saved under the same key the constructor reads, so the next open
                            // shows this list at once.
                            activity.repo.putKv("releases_json", fj);
                            items = Releases.parse(fj);
                        } else {
                            // On failure items stay unchanged; a toast appears only when an older
                            // list is still shown, since the empty state already prints the error.
                            err = fe;
                            if (items == null || items.isEmpty())
                                ; // keep empty state
                            else
                                Ui.toast(activity, "网络不可用，显示的是上次加载的记录");
                        }
                        render();
                    }
                });
            }
        }).start();
    }

    void render() {
        if (closed)
            return;
        content.removeAllViews();
        // With no items there are three outcomes: loading text, an error with a retry button, or a
        // plain empty message with a refresh button.
        if (items == null || items.isEmpty()) {
            if (loading)
                content.addView(Ui.empty(activity, "正在加载…"));
            else {
                content.addView(Ui.empty(activity, err != null
                        ? MainActivity.errText("加载失败：", err) : "暂无更新记录"));
                Button retry = Ui.button(activity, err != null ? "重试" : "刷新",
                        Ui.Style.GHOST, false);
                retry.setOnClickListener(new View.OnClickListener() {
                    // load sets loading before render runs, so the button is replaced by the
                    // loading text at once.
                    public void onClick(View v) { load(); render(); }
                });
                content.addView(retry);
            }
            return;
        }

        // The whole rail sits in one card so the line stays continuous.
        LinearLayout card = Ui.card(activity, content);
        card.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 18),
                Ui.dp(activity, 16), Ui.dp(activity, 6));
        int current = activity.versionCode();
        // first and last let node trim the rail line so it does not run past the top and bottom
        // dots.
        for (int i = 0; i < items.size(); i++)
            node(card, items.get(i), current, i == 0, i == items.size() - 1);
        // An error alongside a list means the fetch failed and the cached releases are shown, so a
        // tip follows the card.
        if (err != null) {
            TextView tip = Ui.tip(activity, "网络不可用，显示的是上次加载的记录。");
            content.addView(tip);
        }
    }

    /** One rail node. */
    private void node(LinearLayout card, Releases.Release r, int current, boolean first, boolean last) {
        String badge = Releases.badge(r, current);
        // Any non-empty badge marks the release as fresh, but only "current" and "new" get a pill
        // below.
        boolean fresh = badge.length() > 0;

        LinearLayout row = Ui.hbox(activity);
        row.setGravity(Gravity.TOP);

        // --- rail column: line segments + dot ---
        FrameLayout rail = new FrameLayout(activity);
        int railW = Ui.dp(activity, 22);
        View line = new View(activity);
        line.setBackgroundColor(0xFFEEF3FB);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Ui.dp(activity, 2), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        // The first segment starts 8dp down and the last is only 8dp tall, so the line begins and
        // ends behind a dot; with one release it spans 8dp to 16dp, hidden under the dot.
        lp.topMargin = first ? Ui.dp(activity, 8) : 0;
        if (last)
            lp.height = Ui.dp(activity, 8);
        rail.addView(line, lp);

        View dot = new View(activity);
        GradientDrawable dd = new GradientDrawable();
        dd.setShape(GradientDrawable.OVAL);
        if (fresh) {
            dd.setColors(new int[] { 0xFF1D6BFF, 0xFF3B9CFF });
            dd.setStroke(Ui.dp(activity, 3), 0xFFEAF2FF);
        } else {
            dd.setColor(0xFFFFFFFF);
            dd.setStroke(Ui.dp(activity, 2.5f), 0xFF1677FF);
        }
        dot.setBackground(dd);
        int ds = Ui.dp(activity, fresh ? 16 : 12);
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(ds, ds, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Both dot sizes centre 10dp from the top: 2 + 16/2 = 10 and 4 + 12/2 = 10, so the rail
        // line meets each dot at the same height.
        dp.topMargin = Ui.dp(activity, fresh ? 2 : 4);
        rail.addView(dot, dp);
        // Matching the row's height lets each row's segment join the next row's into one
        // continuous line.
        row.addView(rail, new LinearLayout.LayoutParams(railW, FrameLayout.LayoutParams.MATCH_PARENT));

        // --- content ---
        LinearLayout col = Ui.vbox(activity);
        // 22dp bottom padding separates nodes; the last uses 8dp to sit close to the card edge.
        col.setPadding(Ui.dp(activity, 12), 0, 0, Ui.dp(activity, last ? 8 : 22));

        LinearLayout header = Ui.hbox(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(Ui.text(activity, "v" + r.versionName, 18,
                fresh ? 0xFF1677FF : 0xFF111827, true));
        if ("current".equals(badge))
            addPill(header, Ui.pill(activity, "当前版本", Ui.Pill.INFO));
        else if ("new".equals(badge))
            addPill(header, Ui.pill(activity, "新版本", Ui.Pill.ON));
        // The force flag adds its pill independently of the badge, so a row can show two pills.
        if (r.force)
            addPill(header, Ui.pill(activity, "重要更新", Ui.Pill.OFF));
        col.addView(header);

        String date = Releases.date(r.createdAt);
        // An empty date string skips the date line entirely.
        if (date.length() > 0) {
            TextView ds2 = Ui.text(activity, date, 13, 0xFF9CA3AF, false);
            LinearLayout.LayoutParams dpm = Ui.wrap();
            dpm.topMargin = Ui.dp(activity, 2);
            col.addView(ds2, dpm);
        }

        // Notes box: this version's own lines, with a fallback when there are none.
        List<String> lines = Releases.lines(r.notes);
        // Fallback line shown when the notes yield no lines.
        if (lines.isEmpty())
            lines.add("性能优化与问题修复");
        LinearLayout box = Ui.vbox(activity);
        box.setBackground(Ui.round(fresh ? 0xFFF3F7FD : 0xFFF8FAFC, Ui.dp(activity, 14)));
        box.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        for (int i = 0; i < lines.size(); i++) {
            TextView t = Ui.text(activity, lines.get(i), 14, 0xFF111827, false);
            t.setLineSpacing(0, 1.35f);
            LinearLayout.LayoutParams tl = Ui.matchW();
            if (i > 0)
                tl.topMargin = Ui.dp(activity, 4);
            box.addView(t, tl);
        }
        LinearLayout.LayoutParams bml = Ui.matchW();
        bml.topMargin = Ui.dp(activity, 8);
        col.addView(box, bml);

        // Only a release newer than the installed one gets the update button, which calls
        // checkUpdate(true) on the activity.
        if ("new".equals(badge)) {
            Button up = Ui.button(activity, "立即更新", Ui.Style.PRIMARY, true);
            up.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { activity.checkUpdate(true); }
            });
            LinearLayout.LayoutParams ul = Ui.wrap();
            ul.topMargin = Ui.dp(activity, 10);
            col.addView(up, ul);
        }
        // Zero width with weight 1 gives the text column all the width left of the 22dp rail.
        row.addView(col, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row, Ui.matchW());
    }

    private void addPill(LinearLayout row, TextView pill) {
        LinearLayout.LayoutParams pl = Ui.wrap();
        // 8dp gap between the version title and each pill.
        pl.leftMargin = Ui.dp(activity, 8);
        row.addView(pill, pl);
    }

    void onBack() { activity.closeTimeline(); }

    /**
     * Only stops future UI updates; a running fetch thread still finishes, but its callback
     * returns early.
     */
    void destroy() { closed = true; }
}
