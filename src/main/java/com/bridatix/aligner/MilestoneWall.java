/*
 * Builds a full-screen, scrollable wall of milestone cards. The constructor assembles a header and
 * a scrolling column. render() then fills that column with a tip line, a three-column grid of the
 * current phase's milestones, and one grid per earlier phase taken from the ledger. Each unlocked
 * cell registers its ImageView in slots under an id@at key. loadThumbs() renders missing
 * thumbnails on the manager's executor and posts them back through the activity handler into
 * thumbs and the matching slot, with findRec() mapping keys back to records. Once destroy() sets
 * closed, render() does nothing and pending thumbnail posts are dropped.
 */
package com.bridatix.aligner;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Milestones;
import com.bridatix.aligner.core.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 弹出的「纪念卡墙」（3 列网格）：当前阶段的全部纪念卡（含未解锁），以及按阶段分组的历史卡。
 * 点已解锁卡 → 纪念卡详情。
 *
 * <p>缩略图异步加载；{@link #destroy()} 之后不再回填。
 */
final class MilestoneWall {

    /** 一个网格格子的展示数据：已解锁（{@link #rec} 非空）或未解锁（{@link #milestone}）。 */
    static final class Cell {
        /**
         * rec being non-null is what marks a cell unlocked; milestone is set only for
         * current-phase cells, so cells built from history carry no progress.
         */
        String key; Milestones.Rec rec; Milestones.M milestone;
    }

    final MainActivity a;
    final FrameLayout view;
    private final LinearLayout content;

    /** 缩略图缓存（id → bitmap）。 */
    private final HashMap<String, Bitmap> thumbs = new HashMap<>();
    /** 当前已绑定格子 id → ImageView，渲染后用于异步把缩略图回填到对应格。 */
    private final HashMap<String, ImageView> slots = new HashMap<>();
    /** 懒建的 Rec 索引（id → Rec）。 */
    private final HashMap<String, Milestones.Rec> recs = new HashMap<>();
    /**
     * Set once by destroy() and checked both by render() and by every queued thumbnail callback on
     * the main thread.
     */
    private boolean closed;

    MilestoneWall(MainActivity activity) {
        this.a = activity;

        view = new FrameLayout(activity);
        view.setBackground(Ui.pageBg());
        // Clickable so that taps on the overlay are consumed here instead of reaching the views
        // beneath it.
        view.setClickable(true);

        LinearLayout root = Ui.vbox(activity);

        // 头条：返回 + 标题。
        LinearLayout header = Ui.hbox(activity);
        header.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6),
                Ui.dp(activity, 12), Ui.dp(activity, 6));
        View back = Ui.iconButton(activity, R.drawable.ic_back, 0xFF111827,
                new View.OnClickListener() { public void onClick(View vv) { onBack(); } });
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 44),
                Ui.dp(activity, 44)));
        TextView title = Ui.text(activity, "纪念卡", 20, 0xFF111827, true);
        LinearLayout.LayoutParams tlp = Ui.weight(1);
        tlp.leftMargin = Ui.dp(activity, 4);
        header.addView(title, tlp);
        root.addView(header, Ui.matchW());

        // 滚动内容区：留出底部空白便于上下拖动。
        ScrollView scroll = new ScrollView(activity);
        // Lets the content column stretch to the scroll view's full height when there are only a
        // few rows.
        scroll.setFillViewport(true);
        content = Ui.vbox(activity);
        content.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 4),
                Ui.dp(activity, 16), Ui.dp(activity, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A zero height with weight 1 gives the scroll view all the space left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        view.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // render() writes into content and the maps, so it can only run after content has been
        // created above.
        render();
    }

    /** （重）渲染网格。进度/解锁数据来自 {@link MilestoneManager#result()}。 */
    void render() {
        if (closed) return;
        content.removeAllViews();
        // slots is rebuilt by cell() during this pass so it never points at detached views; thumbs
        // is kept, so cached bitmaps reappear at once.
        slots.clear();
        MilestoneManager m = a.milestones();
        Milestones.Result res;
        // When the computation fails, the wall shows only an error line, and no grids or thumbnail
        // loads follow.
        try { res = m.result(); } catch (RuntimeException e) {
            content.addView(Ui.empty(a, "计算出错：" + e.getMessage()));
            return;
        }
        Milestones.Ledger ledger = m.ledger();

        // 顶部：格数概览 + 帮助文字。
        List<Cell> current = new ArrayList<>();
        int unlockedCount = 0;
        for (Milestones.M mp : res.items) {
            Cell c = new Cell(); c.key = mp.key; c.milestone = mp;
            // 优先用账本里的记录；未入账但已解锁的由当前进度生成。
            c.rec = ledger.get(mp.key, mp.phase);
            // A ledger record wins, so its stored unlock time is shown; a record is built from
            // current progress only for an unlocked milestone with no entry, and a locked one
            // without a record stays a locked cell.
            if (c.rec == null && mp.unlocked) c.rec = MilestoneManager.recOf(mp);
            if (c.rec != null) unlockedCount++;
            current.add(c);
        }
        // The phase note is added only past phase 1; for example, 4 of 9 unlocked in phase 2 reads
        // 4/9 followed by the phase 2 note.
        String head = "已解锁 " + unlockedCount + "/" + current.size() + " 张"
                + (res.phase > 1 ? " · 第 " + res.phase + " 阶段" : "") + "。坚持佩戴解锁更多纪念卡，登录后每张新卡可得积分，点开可保存或分享。";
        content.addView(Ui.tip(a, head));

        grid(current);

        // 历史阶段：按阶段分组显示。
        List<Milestones.Rec> hist = ledger.history(res.phase);
        // A new heading and grid start whenever the phase changes between consecutive records, so
        // one phase forms a single group only if its records arrive adjacent; curPhase -1 forces a
        // heading before the first record.
        List<Cell> bucket = new ArrayList<>();
        int curPhase = -1;
        for (Milestones.Rec r : hist) {
            if (r.phase != curPhase) {
                if (!bucket.isEmpty()) { grid(bucket); bucket = new ArrayList<>(); }
                curPhase = r.phase;
                TextView h = Ui.h2(a, "第 " + curPhase + " 阶段（历史）");
                content.addView(h);
            }
            Cell c = new Cell(); c.key = r.key; c.rec = r; bucket.add(c);
        }
        // Flushes the last group, which the loop itself never emits.
        if (!bucket.isEmpty()) grid(bucket);

        // 异步填充缩略图。
        loadThumbs();
    }

    /** 3 列网格。 */
    private void grid(List<Cell> cells) {
        final int gap = Ui.dp(a, 10);
        // Steps three cells per row; for example, 7 cells give rows starting at 0, 3 and 6, and
        // the last row holds one card and two spacers.
        for (int i = 0; i < cells.size(); i += 3) {
            LinearLayout row = Ui.hbox(a);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rlp = Ui.matchW();
            rlp.bottomMargin = Ui.dp(a, 14);
            for (int j = 0; j < 3; j++) {
                LinearLayout.LayoutParams clp = Ui.weight(1);
                // The gap goes only before the second and third columns, so all three weighted
                // cells share the remaining width equally.
                if (j > 0) clp.leftMargin = gap;
                if (i + j < cells.size()) {
                    row.addView(cell(cells.get(i + j)), clp);
                } else {
                    // Empty weighted spacers keep the cards in a short last row the same width as
                    // those in full rows.
                    View spacer = new View(a);
                    clp.height = 0;
                    row.addView(spacer, clp);
                }
            }
            content.addView(row, rlp);
        }
    }

    /** 单个格子：已解锁显示缩略图（点开详情），未解锁显示灰锁 + 进度。 */
    private View cell(final Cell cell) {
        LinearLayout col = Ui.vbox(a);

        boolean unlocked = cell.rec != null;
        // 卡片区：宽 = 列宽，高 = 宽 × 1440/1080。
        FrameLayout box = new FrameLayout(a) {
            // Height follows the measured width and is forced as an exact value; for example, a
            // 300 px column gives round(300 × 1440 / 1080) = 400 px.
            @Override protected void onMeasure(int wSpec, int hSpec) {
                int w = MeasureSpec.getSize(wSpec);
                int h = Math.round(w * MilestoneCard.H / (float) MilestoneCard.W);
                super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        float cardR = Ui.dp(a, 12);
        Ui.clipRound(box, cardR);
        if (unlocked) {
            box.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF, cardR));
            Ui.shadow(box, 4, 0xFF1677FF);
            final ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // A bitmap already in thumbs is shown immediately, and the slot is registered either
            // way so loadThumbs can fill it or skip it under the same id@at key.
            Bitmap cached = thumbs.get(id(cell.rec));
            if (cached != null) iv.setImageBitmap(cached);
            slots.put(id(cell.rec), iv);
            box.addView(iv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            box.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.milestones().showCard(cell.rec, false); }
            });
        } else {
            box.setBackground(Ui.round(0xFFE9EDF3, cardR));
            LinearLayout lock = Ui.vbox(a);
            lock.setGravity(Gravity.CENTER);
            lock.addView(Ui.icon(a, R.drawable.ic_lock, 0xFFB0B8C6, 22));
            TextView gly = Ui.text(a, MilestoneCard.glyph(cell.key), 22, 0xFFB0B8C6, true);
            gly.setGravity(Gravity.CENTER);
            gly.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6));
            lock.addView(gly);
            // 进度文本 + 进度条。
            if (cell.milestone != null) {
                TextView prog = Ui.text(a, cell.milestone.progressText(), 12, 0xFF8A94A6, true);
                prog.setGravity(Gravity.CENTER);
                lock.addView(prog);
                LinearLayout.LayoutParams plp = Ui.matchW();
                plp.leftMargin = Ui.dp(a, 10);
                plp.rightMargin = Ui.dp(a, 10);
                plp.topMargin = Ui.dp(a, 4);
                lock.addView(new Ui.ProgressLine(a, cell.milestone.fraction(), 0xFF9AA6BA, 4), plp);
            }
            box.addView(lock, new FrameLayout.LayoutParams(-1, -1));
            box.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Progress is appended to the toast only when the milestone exists and has a
                    // positive target.
                    Ui.toast(a, "「" + Milestones.title(cell.key) + "」未解锁"
                            + (cell.milestone != null && cell.milestone.target > 0
                            ? "，进度 " + cell.milestone.progressText() : ""));
                }
            });
        }
        Ui.pressScale(box);
        col.addView(box, Ui.matchW());

        // 标签：短标题 + 日期。
        TextView nm = Ui.text(a, Milestones.shortTitle(cell.key), 13,
                unlocked ? 0xFF111827 : 0xFF6B7280, true);
        nm.setGravity(Gravity.CENTER);
        nm.setSingleLine(true);
        nm.setPadding(0, Ui.dp(a, 6), 0, 0);
        col.addView(nm, Ui.matchW());

        // Unlocked cells show the record's unlock time formatted by T.ymd.
        TextView dt = Ui.text(a, unlocked
                ? T.ymd(cell.rec.at) : "未解锁", 11, 0xFF6B7280, false);
        dt.setGravity(Gravity.CENTER);
        col.addView(dt, Ui.matchW());
        return col;
    }

    /** 缩略图缓存键：id@at。 */
    private static String id(Milestones.Rec r) { return r.id() + "@" + r.at; }

    /** 异步渲染所有已解锁格子的缩略图，完成后回主线程贴到对应 ImageView。 */
    private void loadThumbs() {
        final MilestoneManager m = a.milestones();
        // The thumbnail width is a third of the screen width but at least 200 px, and the render
        // call caps it at 400; a 1080 px screen gives 360, and a 1440 px screen gives 400.
        final int cellW = Math.max(200, a.getResources().getDisplayMetrics().widthPixels / 3);
        // Iterates over a copy of the keys; keys already present in thumbs were already filled by
        // cell().
        for (String key : new ArrayList<>(slots.keySet())) {
            if (thumbs.containsKey(key)) continue;
            Milestones.Rec r = findRec(key);
            if (r == null) continue;
            // info is gathered on the calling thread before submission, so the worker touches only
            // info and the activity.
            final MilestoneCard.Info info = m.info(r);
            m.executor().submit(new Runnable() {
                public void run() {
                    Bitmap bmp = null;
                    // Any Throwable leaves bmp null, which the posted callback ignores, so the
                    // cell keeps its plain gradient background.
                    try { bmp = MilestoneCard.thumb(a, info, Math.min(cellW, 400)); }
                    catch (Throwable ignored) {}
                    final Bitmap fbmp = bmp;
                    // The result is handed to the main thread through a.h, where thumbs and slots
                    // are read and written.
                    a.h.post(new Runnable() {
                        public void run() {
                            // closed drops results that arrive after destroy(); if a re-render
                            // removed the key, slots.get returns null, but the bitmap is still
                            // cached.
                            if (closed || fbmp == null) return;
                            thumbs.put(key, fbmp);
                            ImageView iv = slots.get(key);
                            if (iv != null) iv.setImageBitmap(fbmp);
                        }
                    });
                }
            });
        }
    }

    /** 由网格 key 找回对应的 {@link Milestones.Rec}（账本记录，及当前已解锁但未入账的）。 */
    private Milestones.Rec findRec(String rkey) {
        // The index is rebuilt when it is empty or lacks the key, for example after a new unlock;
        // a key that never appears therefore costs a full rebuild on each call.
        if (recs.isEmpty() || !recs.containsKey(rkey)) {
            recs.clear();
            MilestoneManager m = a.milestones();
            Milestones.Ledger ledger = m.ledger();
            // Ledger records go in first, then unlocked milestones from the manager's last result
            // that have no ledger entry, matching how render() gives current cells their records.
            for (Milestones.Rec r : ledger.items.values()) recs.put(id(r), r);
            if (m.last != null) {
                for (Milestones.M mp : m.last.items) {
                    if (mp.unlocked && ledger.get(mp.key, mp.phase) == null) {
                        Milestones.Rec r = MilestoneManager.recOf(mp);
                        recs.put(id(r), r);
                    }
                }
            }
        }
        // Returns null when the key is still not found, and loadThumbs then skips that slot.
        return recs.get(rkey);
    }

    void onBack() { a.closeMilestones(); }

    /** 停止异步回填缩略图。 */
    void destroy() { closed = true; }
}
