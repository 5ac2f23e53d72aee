/*
 * Detects milestones, keeps a ledger for each account, syncs it with the server and shows a
 * keepsake card for each new unlock. schedule() debounces a call to check(). check() may first
 * merge the server's milestones once per bucket, then evaluate() computes results, records new
 * ones in the ledger, queues them for popup and flushes pending records to the server. The popup
 * state (queue, showing, showingRec, showingPts) is shared between card display and the flush
 * callback, which patches the points text of the card on screen. Card rendering and gallery writes
 * run in order on one background thread, and UI results are posted back through a.h.
 */
package com.bridatix.aligner;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.aligner.core.Account;
import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Milestones;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 里程碑触发与纪念卡。
 * evaluate：本地引擎判定，落地本地账本 + 弹纪念卡；
 * 已登录则 flush() 上报，用服务端返回的积分更新卡片上的积分文字。
 * 单线程 executor 做卡片渲染和图库写入。
 */
final class MilestoneManager {

    /**
     * Owning activity; supplies the repo, the sync layer, the handler h and the popup gate used
     * throughout.
     */
    final MainActivity a;
    // 卡片渲染 / MediaStore 写入在这条单线程池上，主线程只做 UI 装配。
    private final java.util.concurrent.ExecutorService pool =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    MilestoneManager(MainActivity a) {
        this.a = a;
    }

    /** 当前账本归属：已登录且有 userId 时用 userId，否则用 "local"。 */
    String bucket() {
        // A guest, or a logged-in user whose JSON is null or has no id, falls back to the shared
        // "local" ledger.
        if (!a.sync.isLoggedIn()) return "local";
        JSONObject u = a.sync.user();
        String uid = u == null ? "" : u.optString("id", "");
        return uid.isEmpty() ? "local" : uid;
    }

    Milestones.Ledger ledger() { return ledger(bucket()); }

    private Milestones.Ledger ledger(String b) {
        // Parses a fresh ledger from the repo on every call, so nothing is cached; any change must
        // be written back with save() under the same bucket.
        return Milestones.Ledger.parse(a.repo.kv("milestones_" + b));
    }

    private void save(String b, Milestones.Ledger l) {
        a.repo.putKv("milestones_" + b, l.toJson());
    }

    // ---- 触发 ----

    Milestones.Result last;

    Milestones.Result result() {
        // Also caches the result in last, which info() reuses for graduate cards. May throw, which
        // evaluate() catches.
        return last = Milestones.compute(a.repo.snapshot(), System.currentTimeMillis());
    }

    /**
     * One shared instance, so removeCallbacks in schedule() can find and cancel the pending post.
     */
    private final Runnable checkRun = new Runnable() { @Override public void run() { check(); } };

    /** 防抖：700ms 后执行一次 check()。 */
    void schedule() {
        // Three calls 200 ms apart end with one check() 700 ms after the last call.
        a.h.removeCallbacks(checkRun);
        a.h.postDelayed(checkRun, 700);
    }

    /** 拉取 / 上报失败后的冷却时间戳与在途标记。 */
    private long fetchFailAt, flushFailAt;
    /**
     * The in-flight flags stop a second fetch or flush from starting while one is running.
     */
    private boolean fetching, flushing;
    /**
     * Buckets already merged with the server. It lives only as long as this manager and is not
     * persisted.
     */
    private final java.util.Set<String> fetched = new java.util.HashSet<>();

    /** 已登录且本账本尚未拉取过服务端里程碑时，先拉取并合并，再做本地判定。 */
    private void check() {
        if (!a.isReady()) return;
        final String b = bucket();
        // If a fetch failed at time t, checks before t+120 s skip the fetch and evaluate locally.
        // The first check after that retries.
        if (a.sync.isLoggedIn() && !fetched.contains(b)
                && System.currentTimeMillis() - fetchFailAt > 120_000) {
            // Returns without evaluating: the running fetch's callback calls evaluate() itself.
            if (fetching) return;
            fetching = true;
            // A one-slot holder, because the anonymous task cannot assign a local. It stays null
            // if the request threw.
            final JSONArray[] serv = new JSONArray[1];
            a.sync.run(new SyncManager.ApiTask() {
                @Override public void run(Api api) throws Api.ApiException {
                    serv[0] = api.milestones();
                }
            }, new SyncManager.Callback() {
                @Override public void done(String error) {
                    fetching = false;
                    // Success is judged by whether data arrived, not by the error string. The
                    // merge is saved to the bucket captured before the request.
                    if (serv[0] != null) {
                        fetched.add(b);
                        Milestones.Ledger l = ledger(b);
                        l.mergeServer(serv[0]);
                        save(b, l);
                    } else fetchFailAt = System.currentTimeMillis();
                    // Runs on success and on failure alike, so local detection is delayed by at
                    // most one request.
                    evaluate();
                }
            });
            return;
        }
        evaluate();
    }

    private void evaluate() {
        if (!a.isReady()) return;
        final String b = bucket();
        Milestones.Result r;
        try {
            // A throwing computation abandons the whole round, leaving the ledger, queue and
            // server untouched.
            r = result();
        } catch (RuntimeException e) {
            return;   // 判定出错时放弃本次
        }
        Milestones.Ledger l = ledger(b);
        // record 返回本次新达成的记录，入队待弹卡片
        java.util.List<Milestones.Rec> news = l.record(r, System.currentTimeMillis());
        // Saved before flush(), because flush() re-reads the ledger from the repo to find pending
        // records.
        save(b, l);
        queue.addAll(news);
        showNext();
        flush();
        a.onMilestonesChanged();
    }

    /** 上报排空：登录态、未在飞、有待上报记录、未处于失败冷却中。 */
    void flush() {
        // Only one flush at a time, and only when logged in. Guests keep records pending until a
        // later login flush.
        if (flushing || !a.sync.isLoggedIn()) return;
        // 60 s cooldown after a failed flush. The retry below is posted at 65 s so it lands past
        // this check.
        if (System.currentTimeMillis() - flushFailAt < T.MIN) return;
        final String b = bucket();
        // The indices stored in acks refer to this list. The callback maps them back through it.
        final java.util.List<Milestones.Rec> pending = ledger(b).pending();
        if (pending.isEmpty()) return;
        flushing = true;
        // 每条上报成功的回包记下下标与积分，回调里逐条 ack：中途失败时已上报的照样记账。
        final java.util.List<int[]> acks = new java.util.ArrayList<>();
        a.sync.run(new SyncManager.ApiTask() {
            @Override public void run(Api api) throws Api.ApiException {
                // Sequential. An exception stops the loop, but entries already added to acks stay
                // and are still acknowledged.
                for (int i = 0; i < pending.size(); i++) {
                    Milestones.Rec r = pending.get(i);
                    JSONObject o = api.unlockMilestone(r.key, r.phase, r.at, r.silent);
                    synchronized (acks) {
                        // Each entry holds the index, the awarded points (0 if missing) and the
                        // server total (-1 if missing).
                        acks.add(new int[]{i, o.optInt("points", 0), o.optInt("totalPoints", -1)});
                    }
                }
            }
        }, new SyncManager.Callback() {
            @Override public void done(String error) {
                flushing = false;
                if (error != null) flushFailAt = System.currentTimeMillis();
                // Reloaded here rather than reusing an earlier copy, so saves made by evaluate()
                // while the request ran are kept.
                Milestones.Ledger l = ledger(b);
                int total = -1;
                synchronized (acks) {
                    for (int[] ack : acks) {
                        Milestones.Rec r = pending.get(ack[0]);
                        l.ack(r.key, r.phase, ack[1]);
                        // Acks are in request order, so the last reply that carried a total wins.
                        if (ack[2] >= 0) total = ack[2];
                        // 同记录正显示在卡片上时，即时更新积分文字
                        if (showingRec != null && showingRec.id().equals(r.id())) {
                            showingRec.points = ack[1];
                            showingRec.sent = true;
                            updatePts();
                        }
                    }
                }
                save(b, l);
                // Cached only when at least one reply carried totalPoints.
                if (total >= 0) a.cachePoints(total);
                if (error != null) {
                    // 冷却一过自动补传一次（pending 仍在），无需等用户下次操作
                    a.h.postDelayed(new Runnable() { @Override public void run() { flush(); } },
                            65_000);
                }
            }
        });
    }

    // ---- 纪念卡弹窗 ----

    private final java.util.LinkedList<Milestones.Rec> queue = new java.util.LinkedList<>();
    /**
     * Set only for unlock cards. Review cards never block the queue.
     */
    private Ui.Sheet showing;
    private Milestones.Rec showingRec;   // 当前弹窗那条——上报回来时就地改成 sent，只改卡片显示
    private TextView showingPts;

    /** 有卡片正在显示或排队等待显示。 */
    boolean busy() { return showing != null || !queue.isEmpty(); }

    void showNext() {
        // When popups are not allowed, records stay queued until a later showNext() call.
        if (showing != null || queue.isEmpty() || !a.canPopup()) return;
        Milestones.Rec r = queue.poll(), led = ledger().get(r.key, r.phase);
        // 排队期间可能已上报：积分文字以账本为准
        if (led != null) { r.sent = led.sent; r.points = led.points; }
        showCard(r, true);
    }

    /**
     * @param unlock true=首次解锁（带标题行与积分文字）；false=图鉴回看
     */
    void showCard(Milestones.Rec rec, boolean unlock) {
        // Built before the background render, reading the snapshot, user and invite info on this
        // thread.
        final MilestoneCard.Info info = info(rec);
        Ui.Sheet sheet = Ui.sheet(a,
                unlock ? "解锁新纪念卡" : Milestones.title(rec.key));
        final Bitmap[] bitmapHolder = new Bitmap[1];

        LinearLayout body = sheet.body;
        if (unlock) {
            String sub = "「" + Milestones.title(rec.key) + "」"
                    + (rec.phase > 1 ? " · 第 " + rec.phase + " 阶段" : "");
            TextView s = Ui.text(a, sub, 16, 0xFF111827, true);
            s.setPadding(Ui.dp(a, 2), 0, 0, Ui.dp(a, 8));
            body.addView(s);
        }

        // 卡片图在后台生成；生成失败则隐藏图片，保存/分享按钮点了提示生成中。
        final ImageView iv = new ImageView(a);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // On a 2000 px tall screen, an unlock card is capped at 1040 px, leaving room for the
        // title and points, and a review card at 1200 px.
        int maxH = (int) (a.getResources().getDisplayMetrics().heightPixels * (unlock ? 0.52f : 0.60f));
        iv.setMaxHeight(maxH);
        // Reserves up to 240 dp, never more than maxH, while the bitmap is still being drawn.
        iv.setMinimumHeight(Math.min(maxH, Ui.dp(a, 240)));
        LinearLayout.LayoutParams iLp = Ui.matchW();
        iLp.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(iv, iLp);

        if (unlock) {
            // Registered before updatePts() so the text reflects the record's current sent and
            // points state. The flush callback may update it later.
            showingRec = rec;
            showingPts = Ui.text(a, "", 18, 0xFFF59E0B, true);
            showingPts.setGravity(Gravity.CENTER);
            showingPts.setPadding(0, Ui.dp(a, 12), 0, 0);
            body.addView(showingPts, Ui.matchW());
            updatePts();
        }

        sheet.addButton("保存", Ui.Style.GHOST, new Runnable() { @Override public void run() {
            Bitmap b = bitmapHolder[0];
            // The holder is null both while drawing and after a failed draw, so both cases get the
            // same hint.
            if (b == null) { Ui.toast(a, "纪念卡还在生成，请稍候"); return; }
            saveToGallery(b, "齿刻纪念卡_" + rec.key + "_" + T.ymd(rec.at) + ".png");
        }});
        sheet.addButton("分享", Ui.Style.PRIMARY, new Runnable() { @Override public void run() {
            Bitmap b = bitmapHolder[0];
            if (b == null) { Ui.toast(a, "纪念卡还在生成，请稍候"); return; }
            share(b, rec);
        }});

        if (unlock) showing = sheet;
        sheet.dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface d) {
                // Identity check: dismissing a review card, or an older sheet, must not clear the
                // state of the current unlock card.
                if (showing == sheet) { showing = null; showingRec = null; showingPts = null; }
                // 关闭后延迟一拍，续弹排队的卡片
                a.h.postDelayed(new Runnable() { @Override public void run() { showNext(); } }, 450);
            }
        });
        Ui.show(sheet);

        pool.submit(new Runnable() { @Override public void run() {
            Bitmap bmp = null;
            // Any Throwable, errors included, just leaves bmp null.
            try { bmp = MilestoneCard.draw(a, info); } catch (Throwable ignored) {}
            final Bitmap fb = bmp;
            a.h.post(new Runnable() { @Override public void run() {
                bitmapHolder[0] = fb;
                // A failed draw hides the image instead of leaving the empty placeholder.
                if (fb != null) iv.setImageBitmap(fb);
                else iv.setVisibility(android.view.View.GONE);
            }});
        }});
    }

    private void updatePts() {
        // Only the unlock card on screen has a points line to update.
        if (showingPts == null || showingRec == null) return;
        String s;
        // 已发放且积分大于 0 才显示加分；已发放但无积分则不显示
        if (showingRec.sent && showingRec.points > 0) s = "+" + showingRec.points + " 积分";
        else if (showingRec.sent) s = "";
        else s = a.sync.isLoggedIn()
                ? "积分发放中…"
                : "登录后解锁的纪念卡可获得积分";
        showingPts.setText(s);
        showingPts.setTextSize(showingRec.sent && showingRec.points > 0 ? 22 : 14);
        showingPts.setTextColor(showingRec.sent && showingRec.points > 0 ? 0xFFF59E0B : 0xFF6B7280);
        showingPts.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ---- 保存到相册 ----

    static final int REQ_STORAGE = 7401;
    /**
     * One pending save only. A second request before the result overwrites it.
     */
    private Bitmap toSave;
    private String toSaveName;

    void saveToGallery(Bitmap b, String name) {
        // Android 10 起走 MediaStore 无需权限；更低版本需要写存储权限
        if (Build.VERSION.SDK_INT < 29
                && a.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The bitmap and name are kept until the permission result comes back through
            // onPermission().
            toSave = b;
            toSaveName = name;
            a.requestPermissions(
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        doSave(b, name);
    }

    /** Activity.onRequestPermissionsResult 转发点；返回是否消费了本次回调。 */
    boolean onPermission(int req, int[] grants) {
        // Returns false for other request codes so the activity can route them elsewhere.
        if (req != REQ_STORAGE) return false;
        Bitmap b = toSave;
        String name = toSaveName;
        // Cleared before branching, so a denied or repeated result never saves a stale bitmap.
        toSave = null;
        toSaveName = null;
        // Saves only if the first grant was given and a bitmap was waiting. Otherwise the user
        // gets a toast.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED && b != null) doSave(b, name);
        else Ui.toast(a, "没有存储权限，无法保存到相册");
        return true;
    }

    private void doSave(final Bitmap b, final String name) {
        // On the same single thread as rendering, so saves run in submission order.
        pool.submit(new Runnable() { @Override public void run() {
            String err = null;
            try {
                android.content.ContentResolver cr = a.getContentResolver();
                if (Build.VERSION.SDK_INT >= 29) {
                    // 存到 Pictures/齿刻；IS_PENDING 写入期间相册看不见，防半成品
                    android.content.ContentValues v = new android.content.ContentValues();
                    v.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name);
                    v.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                    v.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                            android.os.Environment.DIRECTORY_PICTURES + "/齿刻");
                    // Set to 0 again after the write, once the file is complete.
                    v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
                    android.net.Uri uri = cr.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                    if (uri == null) throw new java.io.IOException("insert failed");
                    java.io.OutputStream os = cr.openOutputStream(uri);
                    if (os == null) throw new java.io.IOException("open failed");
                    // The stream is closed even if compress throws.
                    try { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
                    finally { os.close(); }
                    v = new android.content.ContentValues();
                    v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                    cr.update(uri, v, null, null);
                } else if (android.provider.MediaStore.Images.Media.insertImage(cr, b, name, "齿刻纪念卡") == null) {
                    throw new java.io.IOException("insertImage failed");
                }
            } catch (Throwable t) {
                // Any failure's message is shown in the toast on the main thread.
                err = t.getMessage();
            }
            final String fe = err;
            a.h.post(new Runnable() { @Override public void run() {
                Ui.toast(a, fe == null ? "纪念卡已保存到相册" : "保存失败：" + fe);
            }});
        }});
    }

    // ---- 分享（ACTION_SEND，图片 + 文案 + 邀请链接）----

    void share(Bitmap b, Milestones.Rec rec) {
        try {
            // Written synchronously on the calling thread to the fixed file from cardFile(), so
            // each share overwrites the previous card.
            java.io.File f = ApkProvider.cardFile(a);
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
            try { b.compress(Bitmap.CompressFormat.PNG, 100, fos); }
            finally { fos.close(); }
            android.net.Uri uri = ApkProvider.cardUri();
            JSONObject inv = a.inviteInfo();
            // No invite info, or no code, yields an empty code, which selects the plain link and
            // drops the code suffix.
            String code = inv == null ? "" : inv.optString("code", "");
            // 有邀请码时链接带上邀请码，否则给落地页
            String link = code.isEmpty() ? "http://203.0.113.10/" : "http://203.0.113.10/i/" + code;
            String text = "我在「齿刻」达成了「" + Milestones.title(rec.key) + "」！一起来记录隐形牙套佩戴："
                    + link + (code.isEmpty() ? "" : "  齿刻邀请码:" + code);
            android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            send.putExtra(android.content.Intent.EXTRA_TEXT, text);
            // The stream URI is also set as clip data, so FLAG_GRANT_READ_URI_PERMISSION gives the
            // chosen app read access to it.
            send.setClipData(android.content.ClipData.newRawUri("齿刻纪念卡", uri));
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(android.content.Intent.createChooser(send, "分享纪念卡"));
        } catch (Exception e) {
            // Any failure, from the file write to starting the chooser, ends in a toast instead of
            // a crash.
            Ui.toast(a, "无法分享：" + e.getMessage());
        }
    }

    // ---- 进度照片 ----

    /**
     * 本机本账本现存的首末进度照片（按拍摄时间）；文件齐全才给。
     * 只读本地的 photos_cache / photos_pending 两份记录。
     */
    private File[] photoPair() {
        // Guests get no photos, so their graduate cards omit the before/after pair.
        if (!a.sync.isLoggedIn()) return null;
        String b = bucket();
        File dir = new File(a.getFilesDir(), "photos");
        List<Object[]> all = new java.util.ArrayList<>();   // [takenAt, File]
        List<Object[]> fronts = new java.util.ArrayList<>();
        // 两份记录都扫，正面照另记一份
        for (String key : new String[]{"photos_cache_" + b, "photos_pending_" + b}) {
            try {
                String raw = a.repo.kv(key);
                if (raw == null) continue;
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    File f = new File(dir, o.optString("id") + ".jpg");
                    // Entries whose file is missing or empty are skipped.
                    if (!f.exists() || f.length() == 0) continue;
                    Object[] pair = new Object[]{o.optLong("takenAt"), f};
                    all.add(pair);
                    if ("front".equals(o.optString("angle"))) fronts.add(pair);
                }
            } catch (Exception ignored) {}
        }
        // With 5 usable photos of which 1 is frontal, all 5 are used. With 3 frontal photos, only
        // those 3 are used.
        if (fronts.size() >= 2) all = fronts;   // 正面照够成对才替换，否则用全部照片
        if (all.size() < 2) return null;
        Object[] first = null, last = null;
        for (Object[] p : all) {
            // Strict comparisons: on equal takenAt values the earliest-seen entry keeps the slot.
            if (first == null || (long) p[0] < (long) first[0]) first = p;
            if (last == null || (long) p[0] > (long) last[0]) last = p;
        }
        // This happens when every photo shares one takenAt: both ends stay on the first entry.
        if (first == last) return null;   // 同一张图不构成「变化」
        return new File[]{(File) first[1], (File) last[1]};
    }

    // ---- 卡片信息 ----

    MilestoneCard.Info info(Milestones.Rec rec) {
        // Copies the record's fields, then adds brand, nickname and invite code from the current
        // state.
        MilestoneCard.Info info = new MilestoneCard.Info();
        info.key = rec.key;
        info.phase = rec.phase;
        info.at = rec.at;
        info.dayNo = rec.dayNo;
        info.trayNo = rec.trayNo;
        // 品牌未设置时给空串
        Model.Snapshot s = a.repo.snapshot();
        info.brand = s.settings.brand == null ? "" : s.settings.brand;
        info.nickname = nickname();
        JSONObject inv = a.inviteInfo();
        info.inviteCode = inv == null ? "" : inv.optString("code", "");
        if ("graduate".equals(rec.key)) {
            // Reuses the last computed result if there is one. Otherwise it computes one here,
            // which can throw.
            Milestones.Result r = last != null ? last : result();
            // 结果与该记录同阶段时用本阶段累计数，否则用记录时的天数/托数
            if (r.phase == rec.phase) {
                // Matching phase: the current cumulative totals and average wear hours are used.
                info.totalDays = r.totalDays;
                info.totalTrays = r.totalTrays;
                info.avgHours = r.avgWearHours;
            } else {
                // Other phase: only the day and tray numbers stored with the record are used.
                // avgHours keeps its default.
                info.totalDays = rec.dayNo;
                info.totalTrays = rec.trayNo;
            }
            // 首末进度照片本机都在才带
            File[] pair = photoPair();
            if (pair != null) {
                info.before = pair[0];
                info.after = pair[1];
            }
        }
        return info;
    }

    static Milestones.Rec recOf(Milestones.M m) {
        // Copies only the five milestone fields. Every other field of the new record keeps its
        // default.
        Milestones.Rec r = new Milestones.Rec();
        r.key = m.key;
        r.phase = m.phase;
        r.at = m.at;
        r.dayNo = m.dayNo;
        r.trayNo = m.trayNo;
        return r;
    }

    /**
     * 卡片昵称：已登录时取昵称，昵称为空则用脱敏的手机号/邮箱。
     */
    String nickname() {
        // Guests always get an empty nickname.
        if (!a.sync.isLoggedIn()) return "";
        JSONObject u = a.sync.user();
        String n = u == null ? "" : u.optString("nickname", "");
        // The masked phone or email is used only when a user object exists and its nickname is
        // empty.
        if (n.isEmpty() && u != null)
            n = Account.maskedLabel(u.optString("phone", ""), u.optString("email", ""));
        return n;
    }

    /**
     * Exposes the same single-thread pool, so outside work runs in order with card rendering and
     * gallery saves.
     */
    ExecutorService executor() { return pool; }
}
