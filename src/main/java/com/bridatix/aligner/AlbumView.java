/*
 * Runs the aligner photo album screen: it keeps two per-account lists of photo records, one
 * confirmed by the server and one still waiting to upload, and caches both as JSON in the
 * activity's key-value store. It renders them grouped by tray number or by treatment stage.
 * Listing, downloads, decoding and imports run on a two-thread pool and uploads on a separate
 * single-thread queue; each result is posted back through the main-thread handler before the lists
 * or views change. Imported images are shrunk, turned upright, written as JPEG files under the
 * private photos directory and queued for upload, and thumbnails are decoded from those files into
 * an LRU cache. The activity must call onAccountChanged when login state changes, pass results for
 * the two request codes to onResult, and call destroy when the screen goes away.
 */
package com.bridatix.aligner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.T;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 矫正相册：把口内照收进来，按"第几副"整理好，方便翻看和做前后对比。
 * 照片存在服务器，登录账号才能看。
 */
final class AlbumView {

    /**
     * Request codes for the camera and the picker; onResult handles only these two and returns
     * false for any other code.
     */
    static final int REQ_CAM = 7101;
    static final int REQ_PICK = 7102;

    /**
     * Parallel arrays: index i of ANGLE_KEYS is the stored angle value and index i of ANGLE_NAMES
     * is its label. The add sheet builds its 2×4 chip grid from indexes 0–7, and styleChips
     * matches chip i to key i, so both arrays must keep eight entries in the same order.
     */
    static final String[] ANGLE_KEYS = {"front", "left", "right", "bite", "upper", "lower", "smile", "other"};
    static final String[] ANGLE_NAMES = {"正面", "左侧", "右侧", "咬合", "上颌", "下颌", "微笑", "其他"};

    /** 医生存档：治疗前/中/后三个阶段。angle 以 doc_ 开头的照片归到这一页。 */
    static final String[] DOC_KEYS = {"doc_before", "doc_mid", "doc_after"};
    /**
     * Parallel to DOC_KEYS. render turns a negative group key back into a stage with DOC_NAMES[-1
     * - key], so index order here decides the order of the stages on screen.
     */
    static final String[] DOC_NAMES = {"治疗前", "治疗中", "治疗后"};

    /**
     * Checks only the prefix, so any angle beginning with doc_ counts as a doctor photo even if it
     * is not one of the three DOC_KEYS; a null angle counts as the user's own record.
     */
    static boolean isDoc(String angle) { return angle != null && angle.startsWith("doc_"); }
    /**
     * Returns the stage position 0–2 for an exact DOC_KEYS match and -1 otherwise. In render such
     * a -1 gives group key -1 - (-1) = 0, so a doc_ photo with an unknown stage lands in the
     * ungrouped section.
     */
    static int docIdx(String angle) {
        for (int i = 0; i < DOC_KEYS.length; i++) if (DOC_KEYS[i].equals(angle)) return i;
        return -1;
    }
    /**
     * Doctor-stage keys are checked first and get a prefixed label; any angle found in neither
     * array, including null, falls back to the label for "other".
     */
    static String angleName(String a) {
        for (int i = 0; i < DOC_KEYS.length; i++) if (DOC_KEYS[i].equals(a)) return "医生存档 · " + DOC_NAMES[i];
        for (int i = 0; i < ANGLE_KEYS.length; i++) if (ANGLE_KEYS[i].equals(a)) return ANGLE_NAMES[i];
        return "其他";
    }

    /**
     * One photo record. pending is not written by json(); it is rebuilt from the list the record
     * was read from, so the same JSON shape serves both the server cache and the upload queue.
     */
    static final class P {
        String id; int trayNo; String angle; long takenAt; boolean pending;
        JSONObject json() {
            JSONObject o = new JSONObject();
            // Any failure while putting a field is swallowed, so a record may be written with
            // fewer fields; from() then fills in defaults for whatever is missing.
            try { o.put("id", id); o.put("trayNo", trayNo); o.put("angle", angle); o.put("takenAt", takenAt); }
            catch (Exception ignore) { }
            return o;
        }
        /**
         * Missing fields fall back to id "", trayNo 0, angle "other" and takenAt 0. A trayNo of 0
         * shows as the ungrouped section and an empty id still takes part in id matching.
         */
        static P from(JSONObject o, boolean pend) {
            P p = new P();
            p.id = o.optString("id");
            p.trayNo = o.optInt("trayNo");
            p.angle = o.optString("angle", "other");
            p.takenAt = o.optLong("takenAt");
            p.pending = pend;
            return p;
        }
    }

    final MainActivity a;
    final FrameLayout view;
    private final LinearLayout content;
    private final TextView compareBtn;
    /**
     * Background tasks post their results here, so server, pending, loading, loadError and the
     * views are only changed on the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /** 下载/解码用，两路并行，不干扰上传。 */
    private final ExecutorService ex = Executors.newFixedThreadPool(2);
    /** 上传串行排一条队。 */
    private final ExecutorService up = Executors.newSingleThreadExecutor();
    /**
     * Each photo is stored as <id>.jpg directly in this directory; local() builds that path and
     * inDir() checks it before any read, write or delete.
     */
    private final File dir;
    /**
     * Keys have the form id@size, so a grid thumbnail and a full-size view of the same photo are
     * cached as separate bitmaps.
     */
    private final LruCache<String, Bitmap> thumbs;

    /**
     * Records last confirmed by the server, mirrored to the key photos_cache_<uid>; refresh
     * replaces the whole list on success and keeps it on failure.
     */
    private final List<P> server = new ArrayList<>();
    /**
     * Imported records not yet accepted by the server, mirrored to photos_pending_<uid>. When an
     * id is in both lists, all() shows the pending copy.
     */
    private final List<P> pending = new ArrayList<>();
    /**
     * True while a refresh is in flight; render shows the loading text only when the current tab
     * has nothing else to show.
     */
    private boolean loading;
    /**
     * Message from the last refresh, or null after a successful one. It shows as a full-page error
     * when the tab is empty, otherwise as a banner above cached photos.
     */
    private String loadError;
    /** 上传失败只提示一次，别每传一张弹一个。 */
    private boolean warned;

    private boolean selecting;
    /**
     * Ids in the order they were tapped; the number drawn on each cell is its position here plus
     * one, and pick opens the comparison as soon as two are held.
     */
    private final ArrayList<String> sel = new ArrayList<>();

    private String angle = "front";     // 拍照前选的角度
    private String docStage = "doc_before"; // 拍医生照前选的阶段
    private boolean docTab;             // 视图：false=我的记录，true=医生存档
    /** 当前账号，换号时重新加载。 */
    private String uid = "";

    private View viewer;                // 看大图的浮层
    private View compare;               // 前后对比的浮层
    /**
     * Set only by destroy. render and the refresh and import callbacks return early once it is
     * true, so no work lands on a screen that has been torn down.
     */
    private boolean closed;

    AlbumView(MainActivity a) {
        this.a = a;
        dir = new File(a.getFilesDir(), "photos");
        // The return value is ignored; the call does nothing when the directory already exists.
        dir.mkdirs();
        // 缩略图缓存，占最大内存的 1/8，按 KB 计。
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        thumbs = new LruCache<String, Bitmap>(kb) {
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
        };

        view = new FrameLayout(a);
        view.setBackground(Ui.pageBg());
        view.setClickable(true); // 盖住后面，点哪儿不穿透

        LinearLayout root = Ui.vbox(a);
        root.setPadding(0, 0, 0, 0);

        LinearLayout bar = Ui.hbox(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        View back = Ui.iconButton(a, R.drawable.ic_back, 0xFF111827, new View.OnClickListener() {
            @Override public void onClick(View v) { onBack(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView title = Ui.text(a, "矫正相册", 20, 0xFF111827, true);
        LinearLayout.LayoutParams tp = Ui.weight(1);
        tp.leftMargin = Ui.dp(a, 4);
        bar.addView(title, tp);
        compareBtn = Ui.text(a, "对比", 15, 0xFF1677FF, true);
        compareBtn.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 14), Ui.dp(a, 8));
        compareBtn.setBackground(Ui.round(0xFFEAF2FF, Ui.dp(a, 16)));
        compareBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleSelect(null); }
        });
        bar.addView(compareBtn, Ui.wrap());
        root.addView(bar, Ui.matchW());

        ScrollView sc = new ScrollView(a);
        sc.setFillViewport(true);
        content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 32));
        // The -1 and -2 sizes are MATCH_PARENT and WRAP_CONTENT. The content column grows with its
        // rows inside the scroll view, and the weight of 1 gives the scroll view all the height
        // the top bar leaves.
        sc.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        view.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // The first call starts with uid empty, so a logged-in user always counts as a change: the
        // cached lists load, a refresh starts and queued uploads resume before the first render.
        onAccountChanged();
    }

    /**
     * Looks up the platform's status bar height resource by name; when the lookup returns id 0 it
     * falls back to 24 dp.
     */
    private int statusBar() {
        int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? a.getResources().getDimensionPixelSize(id) : Ui.dp(a, 24);
    }

    private String curUid() {
        // Returns "" when logged out, when there is no user object, or when that object has no id;
        // every one of these cases then counts as logged out.
        if (!a.sync.isLoggedIn()) return "";
        JSONObject me = a.sync.user();
        return me != null ? me.optString("id", "") : "";
    }

    private Api api() {
        // Builds a new client with the token as it is at the moment of the call; the background
        // tasks below read the token on the main thread and build their own clients.
        return new Api("http://203.0.113.10/api", a.repo.kv("token"));
    }

    /** 登录态变了就走这里：登出清掉显示，换号重新拉。 */
    void onAccountChanged() {
        String u = curUid();
        // Reloads when the account id differs, or when the same logged-in account still has an
        // empty server list with no load running and no error recorded. The second case makes
        // calling this again retry the first fetch for a user whose cache was empty.
        boolean changed = !u.equals(uid) || (server.isEmpty() && !loading && loadError == null && !u.isEmpty());
        uid = u;
        if (changed) {
            // Clearing selection and errors with the lists keeps one account's ids and messages
            // from leaking into the next account's view.
            server.clear();
            pending.clear();
            sel.clear();
            selecting = false;
            loadError = null;
            if (!uid.isEmpty()) {
                // Cached lists are shown at once; refresh replaces the server list when the
                // network answers.
                server.addAll(readList("photos_cache_" + uid, false));
                pending.addAll(readList("photos_pending_" + uid, true));
                refresh();
                // 续传上次没传完的。
                for (P p : pending) upload(p);
            }
        }
        // Runs even when nothing changed, so a login or logout still swaps between the sign-in
        // card and the album.
        render();
    }

    /**
     * A missing key gives an empty list. If the JSON breaks part way, records parsed before the
     * failure are kept and the rest are dropped.
     */
    private List<P> readList(String k, boolean pend) {
        List<P> out = new ArrayList<>();
        String s = a.repo.kv(k);
        if (s == null) return out;
        try {
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) out.add(P.from(arr.getJSONObject(i), pend));
        } catch (Exception ignore) { }
        return out;
    }

    /**
     * Overwrites the whole key each time; the list is stored as a JSON array of P.json() objects.
     */
    private void saveList(String k, List<P> list) {
        JSONArray arr = new JSONArray();
        for (P p : list) arr.put(p.json());
        a.repo.putKv(k, arr.toString());
    }

    private void persist() {
        // Nothing is saved while logged out, because there is no account key to save under.
        if (uid.isEmpty()) return;
        saveList("photos_cache_" + uid, server);
        saveList("photos_pending_" + uid, pending);
    }

    private void refresh() {
        loading = true;
        // The uid and token are read now on the main thread; the result is dropped later if the
        // account has changed by the time the request finishes.
        final String myUid = uid;
        final String token = a.repo.kv("token");
        ex.submit(new Runnable() {
            @Override public void run() {
                // An ApiException supplies both the message and whether the session has expired;
                // any other failure, such as a malformed array, gets a generic message, and got
                // stays null on every failure.
                List<P> got = null; String err = null; boolean gone = false;
                try {
                    JSONArray arr = new Api("http://203.0.113.10/api", token).listPhotos();
                    got = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) got.add(P.from(arr.getJSONObject(i), false));
                } catch (Api.ApiException ex2) { err = ex2.getMessage(); gone = ex2.isUnauthorized(); }
                catch (Exception ex2) { err = "数据格式不对"; }
                final List<P> got2 = got; final String err2 = err; final boolean gone2 = gone;
                h.post(new Runnable() {
                    @Override public void run() {
                        // loading is cleared before the stale-result check, so even a dropped
                        // result ends the loading state.
                        loading = false;
                        if (closed || !myUid.equals(uid)) return;
                        // An expired session goes to the activity and skips the rest, leaving
                        // lists and error unchanged.
                        if (gone2) { a.onAuthExpired(); return; }
                        // A successful fetch sets this to null and so removes any earlier error
                        // banner.
                        loadError = err2;
                        // On failure the cached server list stays on screen and only the error
                        // text changes.
                        if (got2 != null) {
                            server.clear();
                            server.addAll(got2);
                            persist();
                        }
                        render();
                    }
                });
            }
        });
    }

    /** 待上传和服务器的照片合在一起，同 id 以待上传为准，按拍摄时间倒序。 */
    private List<P> all() {
        // Pending records go in first, then each server record whose id is not already pending.
        // Example: pending {A}, server {A, B} gives [A(pending), B]. Collections.sort is stable,
        // so records with equal takenAt keep pending ahead of server.
        List<P> out = new ArrayList<>(pending);
        for (P s : server) {
            boolean dup = false;
            for (P p : pending) if (p.id.equals(s.id)) { dup = true; break; }
            if (!dup) out.add(s);
        }
        Collections.sort(out, new Comparator<P>() {
            @Override public int compare(P x, P y) { return Long.compare(y.takenAt, x.takenAt); }
        });
        return out;
    }

    private P find(String id) {
        // Searches the merged list, so a pending copy is found before a server copy with the same
        // id; returns null if the id has been removed meanwhile.
        for (P p : all()) if (p.id.equals(id)) return p;
        return null;
    }

    private File local(String id) { return new File(dir, id + ".jpg"); }

    /** 文件是否落在照片目录里。 */
    private boolean inDir(File f) {
        try {
            // The trailing separator stops a sibling such as photos2/x.jpg from passing the prefix
            // test. Canonical paths resolve any .. or separators inside an id, so an id that
            // escapes the folder fails. An IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /** 拍摄时间落在哪一副：取开始时间不晚于它的最近一副，没有就用当前副。 */
    private int trayAt(long t) {
        // Picks the non-deleted tray with the latest start not after t. Example: trays start at
        // 100 and 200; t = 250 gives the second tray, t = 150 the first. With t = 50 none match,
        // so the current tray is used, or 0 when there is none.
        Model.Snapshot snap = a.repo.snapshot();
        Model.Tray best = null;
        for (Model.Tray tr : snap.trays) {
            if (!tr.deleted && tr.startAt <= t && (best == null || tr.startAt > best.startAt)) best = tr;
        }
        if (best != null) return best.no;
        Model.Tray cur = snap.currentTray();
        return cur != null ? cur.no : 0;
    }

    // ================= 渲染 =================

    void render() {
        // Rebuilds the whole content column from the lists on every call. Order: sign-in card when
        // logged out; otherwise the selection tip or the hero card, then tabs, then an empty-state
        // block or the grouped grid.
        if (closed) return;
        content.removeAllViews();
        boolean in = a.sync.isLoggedIn();
        // The compare button counts photos across both tabs, so it can appear even when the open
        // tab shows fewer than two photos.
        compareBtn.setVisibility(in && all().size() >= 2 ? View.VISIBLE : View.GONE);
        // Logging out always drops back to the user's own tab, so the next login does not open on
        // the doctor tab.
        if (!in) docTab = false;
        compareBtn.setText(selecting ? "取消" : "对比");
        if (!in) {
            LinearLayout c = Ui.card(a, content);
            c.setGravity(Gravity.CENTER_HORIZONTAL);
            c.addView(Ui.iconCircle(a, R.drawable.ic_camera, 0, 56));
            TextView t = Ui.text(a, "登录后使用矫正相册", 18, 0xFF111827, true);
            t.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 6));
            c.addView(t);
            TextView s = Ui.text(a, "照片保存在云端，换手机也不会丢", 14, 0xFF6B7280, false);
            s.setPadding(0, 0, 0, Ui.dp(a, 16));
            c.addView(s);
            Button btn = Ui.button(a, "登录 / 注册", Ui.Style.PRIMARY, false);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { a.showAuth(null, true); }
            });
            c.addView(btn, Ui.matchW());
            return;
        }

        List<P> list = all();
        List<P> shown = new ArrayList<>();
        // The tab filter: on the doctor tab only doc_ photos remain, on the user tab only the
        // rest.
        for (P p : list) if (isDoc(p.angle) == docTab) shown.add(p);
        if (selecting) {
            TextView tip = Ui.pill(a, "已选 " + sel.size() + " / 2 · 点两张照片进行对比", Ui.Pill.INFO);
            LinearLayout.LayoutParams pp = Ui.wrap();
            pp.bottomMargin = Ui.dp(a, 12);
            content.addView(tip, pp);
        } else {
            // The hero card gets only the visible tab's photos, so its counts and dates describe
            // that tab alone.
            content.addView(hero(shown));
        }
        content.addView(tabs(list));

        // Empty tab: loading text first, then the load error, then the tab's guide. A refresh
        // error therefore hides the guide until a fetch succeeds.
        if (shown.isEmpty()) {
            if (loading) content.addView(Ui.empty(a, "正在加载…"));
            else if (loadError != null) content.addView(Ui.empty(a, MainActivity.errText("加载失败：", loadError)));
            else content.addView(docTab ? docGuide() : guide());
            return;
        }

        // Photos exist but the latest refresh failed, so the cached list is shown under a warning
        // banner.
        if (loadError != null) {
            TextView p = Ui.pill(a, MainActivity.errText("云端刷新失败：", loadError), Ui.Pill.BAD);
            LinearLayout.LayoutParams pp = Ui.wrap();
            pp.bottomMargin = Ui.dp(a, 10);
            content.addView(p, pp);
        }

        // 分组：按第几副，医生存档则按阶段（键为负数）。
        final LinkedHashMap<Integer, List<P>> groups = new LinkedHashMap<>();
        List<P> shown2 = new ArrayList<>(shown);
        // A copy is sorted so the merged list keeps its order. Doctor tab: stage index ascending
        // (before, mid, after), newest first inside a stage. User tab: highest tray first, newest
        // first inside a tray. Since groups are built from this order, the LinkedHashMap also
        // keeps the groups in it.
        Collections.sort(shown2, new Comparator<P>() {
            @Override public int compare(P x, P y) {
                if (docTab) {
                    int dx = docIdx(x.angle), dy = docIdx(y.angle);
                    if (dx != dy) return dx - dy;
                    return Long.compare(y.takenAt, x.takenAt);
                }
                if (x.trayNo != y.trayNo) return y.trayNo - x.trayNo;
                return Long.compare(y.takenAt, x.takenAt);
            }
        });
        for (P p : shown2) {
            // Tray groups use the tray number; doctor stages use negative keys. Example: doc_mid
            // has index 1, so key -1 - 1 = -2, and DOC_NAMES[-1 - (-2)] = DOC_NAMES[1] gives the
            // name back. Negative keys never clash with tray numbers, which are 0 or above.
            int k = docTab ? -1 - docIdx(p.angle) : p.trayNo;
            List<P> g = groups.get(k);
            if (g == null) { g = new ArrayList<>(); groups.put(k, g); }
            g.add(p);
        }

        int pad = Ui.dp(a, 14);
        // Width left for the grid after the 16 dp page padding on each side and the card padding
        // on each side. Three cells share that width with two gaps. Example: gridW 900 px and gap
        // 18 px give cell = (900 - 36) / 3 = 288 px.
        int gridW = (a.getResources().getDisplayMetrics().widthPixels - Ui.dp(a, 32) - pad * 2);
        final int gap = Ui.dp(a, 6);
        final int cell = (gridW - gap * 2) / 3;

        for (Map.Entry<Integer, List<P>> en : groups.entrySet()) {
            final List<P> g = en.getValue();
            LinearLayout sec = Ui.card(a, content);
            sec.setPadding(pad, pad, pad, pad - gap);

            LinearLayout head = Ui.hbox(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(0, 0, 0, Ui.dp(a, 12));
            // A negative key is a doctor stage. The badge shows the stage name without its first
            // two characters, so 治疗前 shows as 前. Tray key 0 shows "?" and the ungrouped title.
            boolean doc = en.getKey() < 0;
            String docStage = doc ? DOC_NAMES[-1 - en.getKey()] : null;
            TextView n = Ui.text(a, doc ? docStage.substring(2) : (en.getKey() > 0 ? String.valueOf(en.getKey()) : "?"), 15, 0xFFFFFFFF, true);
            n.setGravity(Gravity.CENTER);
            n.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF, Ui.dp(a, 12)));
            head.addView(n, new LinearLayout.LayoutParams(Ui.dp(a, 34), Ui.dp(a, 34)));
            LinearLayout info = Ui.vbox(a);
            info.addView(Ui.text(a, doc ? docStage : (en.getKey() > 0 ? "第 " + en.getKey() + " 副" : "未分组"), 16, 0xFF111827, true));
            // Each group is sorted newest first, so the last entry holds the earliest time and the
            // first the latest. When both format the same, one date is shown instead of a range.
            long lo = g.get(g.size() - 1).takenAt, hi = g.get(0).takenAt;
            String span = T.md(lo).equals(T.md(hi)) ? T.md(lo) : T.md(lo) + " – " + T.md(hi);
            TextView when = Ui.text(a, span, 12, 0xFF6B7280, false);
            when.setPadding(0, Ui.dp(a, 2), 0, 0);
            info.addView(when);
            LinearLayout.LayoutParams ip = Ui.weight(1);
            ip.leftMargin = Ui.dp(a, 10);
            head.addView(info, ip);
            head.addView(Ui.pill(a, g.size() + " 张", Ui.Pill.INFO), Ui.wrap());
            sec.addView(head, Ui.matchW());

            // Rows of three. A short last row is padded with empty views so real cells keep the
            // same width: seven photos give rows of 3, 3 and 1 plus two blanks.
            for (int i = 0; i < g.size(); i += 3) {
                LinearLayout row = Ui.hbox(a);
                for (int j = 0; j < 3; j++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cell, cell);
                    if (j > 0) lp.leftMargin = gap;
                    if (i + j < g.size()) row.addView(cell(g.get(i + j), cell), lp);
                    else row.addView(new View(a), lp);
                }
                LinearLayout.LayoutParams rp = Ui.matchW();
                rp.bottomMargin = gap;
                sec.addView(row, rp);
            }
        }

        TextView hint = Ui.text(a, "长按照片可直接进入对比", 12, 0xFF9CA3AF, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(a, 4), 0, 0);
        content.addView(hint, Ui.matchW());
    }

    private View hero(List<P> list) {
        LinearLayout p = Ui.vbox(a);
        int pad = Ui.dp(a, 18);
        p.setPadding(pad, pad, pad, pad);
        p.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF, Ui.dp(a, 22)));
        Ui.shadow(p, 8, 0x881677FF);

        // Only tray numbers above 0 are counted. curDone stays 0 unless the current tray has at
        // least one photo in this list, which picks between the "already shot" and "not yet shot"
        // lines.
        Set<Integer> trays = new HashSet<>();
        long latest = 0;
        for (P ph : list) { if (ph.trayNo > 0) trays.add(ph.trayNo); latest = Math.max(latest, ph.takenAt); }
        Model.Tray curTray = a.repo.snapshot().currentTray();
        int cur = curTray != null ? curTray.no : 0, curDone = trays.contains(cur) ? cur : 0;

        LinearLayout row = Ui.hbox(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout txt = Ui.vbox(a);
        if (docTab) {
            // Counts per stage by exact key; photos whose docIdx is -1 are left out of all three
            // counts, so the totals can be lower than the list size.
            int[] per = new int[3];
            for (P ph : list) { int k = docIdx(ph.angle); if (k >= 0) per[k]++; }
            txt.addView(Ui.text(a, "医生存档", 18, 0xFFFFFFFF, true));
            TextView s2 = Ui.text(a, list.isEmpty() ? "复诊时医生拍的治疗前、中、后照片" : "治疗前 " + per[0] + " · 治疗中 " + per[1] + " · 治疗后 " + per[2],
                    13, 0xDDFFFFFF, false);
            s2.setPadding(0, Ui.dp(a, 4), 0, 0);
            txt.addView(s2);
        } else {
            txt.addView(Ui.text(a, list.isEmpty() ? "记录你的矫正变化" : "当前第 " + cur + " 副", 18, 0xFFFFFFFF, true));
        }
        TextView s = Ui.text(a, list.isEmpty() ? "每副牙套拍一组，之后一键前后对比"
                : (curDone > 0 ? "本副已拍 · 最近 " + T.md(latest) : "本副还没拍照，记得补一组"),
                13, 0xDDFFFFFF, false);
        // The subtitle about the current tray is still built on the doctor tab but hidden there.
        if (docTab) s.setVisibility(View.GONE);
        s.setPadding(0, Ui.dp(a, 4), 0, 0);
        txt.addView(s);
        row.addView(txt, Ui.weight(1));
        ImageView cam = Ui.icon(a, R.drawable.ic_camera, 0xFFFFFFFF, 26);
        cam.setBackground(Ui.round(0x33FFFFFF, Ui.dp(a, 24)));
        int cp = Ui.dp(a, 11);
        cam.setPadding(cp, cp, cp, cp);
        row.addView(cam, new LinearLayout.LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48)));
        p.addView(row, Ui.matchW());

        if (!list.isEmpty()) {
            LinearLayout stats = Ui.hbox(a);
            stats.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 2));
            // Values for count, distinct trays and latest date. The doctor tab reuses the middle
            // slot for the earliest date and renames the third. earliest() returns 0 only for an
            // empty list, and this block runs only for a non-empty one.
            String[] vs = {String.valueOf(list.size()), String.valueOf(trays.size()), latest > 0 ? T.md(latest) : "-"};
            String[] ls = {"照片", "已记录副数", "最近拍摄"};
            if (docTab) { vs[1] = T.md(earliest(list)); ls[1] = "最早存档"; ls[2] = "最近存档"; }
            for (int i = 0; i < 3; i++) {
                LinearLayout it = Ui.vbox(a);
                it.addView(Ui.num(a, vs[i], 20, 0xFFFFFFFF));
                TextView l = Ui.text(a, ls[i], 12, 0xCCFFFFFF, false);
                l.setPadding(0, Ui.dp(a, 2), 0, 0);
                it.addView(l);
                stats.addView(it, Ui.weight(1));
            }
            p.addView(stats, Ui.matchW());
        }

        // 添加按钮：白底蓝字，和渐变背景区分开。
        TextView cta = Ui.text(a, docTab ? "+  添加医生照片" : "+  添加照片", 15, 0xFF1677FF, true);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(0, Ui.dp(a, 11), 0, Ui.dp(a, 11));
        cta.setBackground(Ui.ripple(Ui.round(0xFFFFFFFF, Ui.dp(a, 22)), 0x221677FF));
        cta.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { addSheet(); }
        });
        LinearLayout.LayoutParams cp2 = Ui.matchW();
        cp2.topMargin = Ui.dp(a, 14);
        p.addView(cta, cp2);

        LinearLayout.LayoutParams pp = Ui.matchW();
        pp.bottomMargin = Ui.dp(a, 14);
        p.setLayoutParams(pp);
        return p;
    }

    private View guide() {
        LinearLayout c = Ui.card(a, null);
        TextView t = Ui.text(a, "拍摄指南", 16, 0xFF111827, true);
        t.setGravity(Gravity.CENTER);
        c.addView(t, Ui.matchW());
        TextView s = Ui.text(a, "每副牙套拍一组，光线和距离保持一致\n前后对比效果最明显", 13, 0xFF6B7280, false);
        s.setGravity(Gravity.CENTER);
        s.setLineSpacing(0, 1.3f);
        s.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 14));
        c.addView(s, Ui.matchW());

        // Offers the first four angles only. Tapping one sets the angle before opening the add
        // sheet, so that chip starts out selected there.
        final String[] keys = {"front", "left", "right", "bite"};
        String[] names = {"正面", "左侧", "右侧", "咬合"};
        String[] tips = {"微笑露齿", "头转右 45°", "头转左 45°", "上下咬紧"};
        int[] cols = {0, 2, 5, 1};
        LinearLayout row = Ui.hbox(a);
        for (int i = 0; i < 4; i++) {
            final int k = i;
            LinearLayout it = Ui.vbox(a);
            it.setGravity(Gravity.CENTER_HORIZONTAL);
            it.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 12));
            it.setBackground(Ui.ripple(Ui.round(0xFFF6F9FF, Ui.dp(a, 16)), 0x1A1677FF));
            it.addView(Ui.iconCircle(a, R.drawable.ic_tooth, cols[i], 36));
            TextView n = Ui.text(a, names[i], 14, 0xFF111827, true);
            n.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 2));
            n.setGravity(Gravity.CENTER);
            it.addView(n, Ui.matchW());
            TextView hp = Ui.text(a, tips[i], 11, 0xFF9CA3AF, false);
            hp.setGravity(Gravity.CENTER);
            hp.setSingleLine(true);
            it.addView(hp, Ui.matchW());
            it.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { angle = keys[k]; addSheet(); }
            });
            LinearLayout.LayoutParams lp = Ui.weight(1);
            if (i > 0) lp.leftMargin = Ui.dp(a, 8);
            row.addView(it, lp);
        }
        c.addView(row, Ui.matchW());

        TextView go = Ui.text(a, "还没有照片，点上面的角度开始拍第一组", 13, 0xFF9CA3AF, false);
        go.setGravity(Gravity.CENTER);
        go.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 2));
        c.addView(go, Ui.matchW());
        return c;
    }

    /**
     * Builds one square thumbnail; the size passed here is the pixel size used both for layout and
     * for the decode target, so it also forms part of the cache key.
     */
    private View cell(final P p, final int size) {
        FrameLayout c = new FrameLayout(a);
        c.setBackground(Ui.round(0xFFE6ECF5, Ui.dp(a, 14)));
        Ui.clipRound(c, Ui.dp(a, 14));

        final ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        c.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        loadBitmap(p, iv, size);

        TextView tag = Ui.text(a, angleName(p.angle) + " · " + T.md(p.takenAt), 11, 0xFFFFFFFF, true);
        tag.setPadding(Ui.dp(a, 7), Ui.dp(a, 3), Ui.dp(a, 7), Ui.dp(a, 3));
        tag.setBackground(Ui.round(0x88000000, Ui.dp(a, 9)));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
        tp.leftMargin = tp.bottomMargin = Ui.dp(a, 6);
        c.addView(tag, tp);

        // The orange badge marks records still in the pending list; it goes away on the render
        // that follows a successful upload.
        if (p.pending) {
            TextView pe = Ui.text(a, "待上传", 11, 0xFFFFFFFF, true);
            pe.setPadding(Ui.dp(a, 7), Ui.dp(a, 3), Ui.dp(a, 7), Ui.dp(a, 3));
            pe.setBackground(Ui.round(0xCCFF9500, Ui.dp(a, 9)));
            FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
            ep.rightMargin = ep.topMargin = Ui.dp(a, 6);
            c.addView(pe, ep);
        }

        if (selecting) {
            // The dot shows the photo's position in the selection (1 or 2), or stays empty with a
            // dim background when the photo is not selected.
            int idx = sel.indexOf(p.id);
            TextView dot = Ui.text(a, idx >= 0 ? String.valueOf(idx + 1) : "", 13, 0xFFFFFFFF, true);
            dot.setGravity(Gravity.CENTER);
            GradientDrawable gd = Ui.round(idx >= 0 ? 0xFF1677FF : 0x55000000, Ui.dp(a, 12));
            gd.setStroke(Ui.dp(a, 2), 0xFFFFFFFF);
            dot.setBackground(gd);
            FrameLayout.LayoutParams dp2 = new FrameLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24), Gravity.START | Gravity.TOP);
            dp2.leftMargin = dp2.topMargin = Ui.dp(a, 6);
            c.addView(dot, dp2);
            if (idx >= 0) {
                GradientDrawable ring = new GradientDrawable();
                ring.setCornerRadius(Ui.dp(a, 14));
                ring.setStroke(Ui.dp(a, 3), 0xFF1677FF);
                // The blue ring is set as a foreground so it draws over the image rather than
                // behind it.
                c.setForeground(ring);
            }
        }

        c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // In selection mode a tap toggles the photo; otherwise it opens the full-size
                // viewer.
                if (selecting) pick(p.id); else openViewer(p);
            }
        });
        c.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // A long press starts selection with this photo already chosen. It returns true in
                // both modes so a normal tap does not follow; during selection the long press does
                // nothing.
                if (!selecting) toggleSelect(p.id);
                return true;
            }
        });
        return c;
    }

    // ---- 对比选择 ----

    private void toggleSelect(String firstId) {
        // Both directions clear the selection. Entering with an id pre-selects that photo; leaving
        // (firstId ignored) discards any half-made pair.
        selecting = !selecting;
        sel.clear();
        if (selecting && firstId != null) sel.add(firstId);
        render();
    }

    private void pick(String id) {
        // A second tap on a chosen photo removes it, so sel never holds the same id twice.
        if (sel.contains(id)) sel.remove(id);
        else sel.add(id);
        if (sel.size() == 2) {
            P p1 = find(sel.get(0)), p2 = find(sel.get(1));
            // Selection ends and the grid redraws before the comparison opens. If either photo has
            // disappeared in the meantime, find returns null and only the redraw happens.
            selecting = false;
            sel.clear();
            render();
            if (p1 != null && p2 != null) openCompare(p1, p2);
        } else {
            render();
        }
    }

    // ---- 图片 ----

    /** 先从缓存拿，没有就下载或读本地，再解码缩小。 */
    private void loadBitmap(final P p, final ImageView iv, final int size) {
        // The key includes the size, so the 1600 px view and a grid cell of the same photo do not
        // overwrite each other in the cache.
        final String key = p.id + "@" + size;
        Bitmap hit = thumbs.get(key);
        // A cache hit sets the image on the spot and starts no background work.
        if (hit != null) { iv.setImageBitmap(hit); return; }
        // The tag records which key this view is waiting for; the callback below sets the bitmap
        // only if the tag still matches.
        iv.setTag(key);
        final String token = a.repo.kv("token");
        ex.submit(new Runnable() {
            @Override public void run() {
                Bitmap bmp = null;
                try {
                    File f = local(p.id);
                    // An id whose file would resolve outside the photos directory stops the load
                    // before any download or read.
                    if (!inDir(f)) throw new IOException("bad id");
                    // Pending records are never downloaded: their only copy is the local file
                    // written on import.
                    if (!f.exists() && !p.pending) {
                        // The download is written to a .part file and renamed afterwards, so a
                        // partial file is never read as <id>.jpg.
                        File tmp = new File(dir, p.id + ".part");
                        if (!inDir(tmp)) throw new IOException("bad id");
                        byte[] b = new Api("http://203.0.113.10/api", token).downloadPhoto(p.id);
                        try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(b); }
                        tmp.renameTo(f);
                    }
                    // A failed download, write or decode leaves bmp null; nothing is cached and
                    // the view keeps its placeholder background.
                    if (f.exists()) bmp = decodeFile(f, size);
                } catch (Exception ignore) { }
                // LruCache is thread-safe, so the worker can store the bitmap before handing it to
                // the main thread.
                if (bmp != null) thumbs.put(key, bmp);
                final Bitmap bmp2 = bmp;
                h.post(new Runnable() {
                    @Override public void run() {
                        if (bmp2 != null && key.equals(iv.getTag())) iv.setImageBitmap(bmp2);
                    }
                });
            }
        });
    }

    static Bitmap decodeFile(File f, int target) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        // Doubles the sample size while the shorter side would still be at least the target after
        // another halving. Example: 4000×3000 with target 300: 3000/2 = 1500, 3000/4 = 750, 3000/8
        // = 375 all reach 300, 3000/16 = 187 does not, so sample = 8 and the decode is about
        // 500×375, whose shorter side still covers the target.
        int sample = 1;
        while (Math.min(o.outWidth, o.outHeight) / (sample * 2) >= target) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }

    // ---- 添加照片 ----

    private void addSheet() {
        // 牙齿照片属敏感个人信息，先征得同意再添加。
        if (a.repo.kv("photoConsent") == null) {
            // Until the consent flag is stored, the dialog shows first. Agreeing stores the flag
            // and calls addSheet again, so the user goes straight on to the sheet; cancelling
            // stores nothing.
            Ui.confirm(a, "上传牙齿照片前请确认",
                    "矫正相册会把你拍摄或选择的牙齿照片上传到牙迹服务器保存，仅你本人登录后可见，用于按副数查看和前后对比。牙齿照片可能反映你的健康状况，属于敏感个人信息。你可以随时删除照片，注销账号时照片会一并永久删除。\n\n是否同意牙迹处理你的牙齿照片？",
                    "同意", Ui.Style.PRIMARY, new Runnable() {
                        @Override public void run() { a.repo.putKv("photoConsent", "1"); addSheet(); }
                    });
            return;
        }
        // On the doctor tab the stage sheet is used in place of the angle sheet.
        if (docTab) { docSheet(); return; }
        final Ui.Sheet s = Ui.sheet(a, "添加照片");
        TextView h0 = Ui.text(a, "拍摄角度", 14, 0xFF6B7280, false);
        h0.setPadding(Ui.dp(a, 2), 0, 0, Ui.dp(a, 8));
        s.body.addView(h0);

        final List<TextView> chips = new ArrayList<>();
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.hbox(a);
            for (int c = 0; c < 4; c++) {
                // Row r and column c map to index r * 4 + c, so the two rows cover ANGLE_KEYS 0–3
                // and 4–7.
                final int idx = r * 4 + c;
                TextView ch = Ui.text(a, ANGLE_NAMES[idx], 15, 0xFF111827, false);
                ch.setGravity(Gravity.CENTER);
                ch.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
                chips.add(ch);
                ch.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { angle = ANGLE_KEYS[idx]; styleChips(chips); }
                });
                LinearLayout.LayoutParams lp = Ui.weight(1);
                if (c > 0) lp.leftMargin = Ui.dp(a, 8);
                row.addView(ch, lp);
            }
            LinearLayout.LayoutParams rp = Ui.matchW();
            rp.bottomMargin = Ui.dp(a, 8);
            s.body.addView(row, rp);
        }
        // Highlights the chip for the current angle, which may have been preset by the guide card.
        styleChips(chips);
        TextView tip = Ui.text(a, "照片会按拍摄日期自动归到对应的牙套副数。", 13, 0xFF9CA3AF, false);
        tip.setPadding(Ui.dp(a, 2), Ui.dp(a, 4), 0, Ui.dp(a, 6));
        s.body.addView(tip);

        // Both buttons close the sheet before starting the picker or camera. The chosen angle
        // lives in the field, which onResult reads when the result comes back.
        s.addButton("从相册选", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { s.dismiss(); pickGallery(); }
        });
        s.addButton("拍照", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() { s.dismiss(); takePhoto(); }
        });
        Ui.show(s);
    }

    /** 医生存档的添加面板：选阶段，再拍照或从相册选。 */
    private void docSheet() {
        // Same flow as the angle sheet, but the chips set docStage; onResult uses it in place of
        // angle while the doctor tab is open.
        final Ui.Sheet s = Ui.sheet(a, "添加医生照片");
        TextView h0 = Ui.text(a, "治疗阶段", 14, 0xFF6B7280, false);
        h0.setPadding(Ui.dp(a, 2), 0, 0, Ui.dp(a, 8));
        s.body.addView(h0);
        final List<TextView> chips = new ArrayList<>();
        LinearLayout row = Ui.hbox(a);
        for (int i = 0; i < 3; i++) {
            final int k = i;
            TextView ch = Ui.text(a, DOC_NAMES[i], 15, 0xFF111827, false);
            ch.setGravity(Gravity.CENTER);
            ch.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
            chips.add(ch);
            ch.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { docStage = DOC_KEYS[k]; styleDoc(chips); }
            });
            LinearLayout.LayoutParams lp = Ui.weight(1);
            if (i > 0) lp.leftMargin = Ui.dp(a, 8);
            row.addView(ch, lp);
        }
        s.body.addView(row, Ui.matchW());
        // Marks the stage already in docStage, which docGuide may have set before opening this
        // sheet.
        styleDoc(chips);
        TextView tip = Ui.text(a, "可以选医生发给你的口内照、面像照，或直接拍下医生电脑上的照片。从相册选择时，有拍摄日期的照片会按原日期保存。", 13, 0xFF9CA3AF, false);
        tip.setLineSpacing(0, 1.2f);
        tip.setPadding(Ui.dp(a, 2), Ui.dp(a, 12), 0, Ui.dp(a, 6));
        s.body.addView(tip);
        s.addButton("从相册选", Ui.Style.GHOST, new Runnable() {
            @Override public void run() { s.dismiss(); pickGallery(); }
        });
        s.addButton("拍照", Ui.Style.PRIMARY, new Runnable() {
            @Override public void run() { s.dismiss(); takePhoto(); }
        });
        Ui.show(s);
    }

    private void styleDoc(List<TextView> chips) {
        for (int i = 0; i < chips.size(); i++) {
            // Chip i is matched to DOC_KEYS[i], so the chips must be added in DOC_KEYS order.
            boolean on = DOC_KEYS[i].equals(docStage);
            TextView c = chips.get(i);
            c.setTextColor(on ? 0xFF1677FF : 0xFF111827);
            GradientDrawable gd = Ui.round(on ? 0xFFEAF2FF : 0xFFFFFFFF, Ui.dp(a, 14));
            gd.setStroke(Ui.dp(a, on ? 2 : 1), on ? 0xFF1677FF : 0xFFE5E7EB);
            c.setBackground(gd);
        }
    }

    // ================= 视图 =================

    private static long earliest(List<P> l) { long v = Long.MAX_VALUE; for (P p : l) v = Math.min(v, p.takenAt); return l.isEmpty() ? 0 : v; }

    /** 两页：我的记录（按副数） / 医生存档（按阶段）。 */
    private View tabs(List<P> all) {
        // Counts both kinds over the merged list, not just the visible tab, so each tab label
        // shows its own total.
        int mine = 0, doc = 0;
        for (P p : all) { if (isDoc(p.angle)) doc++; else mine++; }
        LinearLayout row = Ui.hbox(a);
        int pad = Ui.dp(a, 4);
        row.setPadding(pad, pad, pad, pad);
        row.setBackground(Ui.round(0xFFE4ECF8, Ui.dp(a, 18)));
        String[] names = {"我的记录" + (mine > 0 ? " " + mine : ""), "医生存档" + (doc > 0 ? " " + doc : "")};
        for (int i = 0; i < 2; i++) {
            final boolean isDoc = i == 1;
            boolean on = isDoc == docTab;
            TextView t = Ui.text(a, names[i], 15, on ? 0xFF1677FF : 0xFF6B7280, on);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(a, 9), 0, Ui.dp(a, 9));
            if (on) { t.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(a, 14))); Ui.shadow(t, 2, 0x221677FF); }
            // Tapping the tab that is already open does nothing; only a real switch redraws.
            t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (docTab != isDoc) { docTab = isDoc; render(); } } });
            row.addView(t, Ui.weight(1));
        }
        LinearLayout.LayoutParams lp = Ui.matchW();
        lp.bottomMargin = Ui.dp(a, 14);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * Shown only when the doctor tab is empty. Each stage tile presets docStage and opens the add
     * flow, which routes to docSheet because docTab is already true.
     */
    private View docGuide() {
        LinearLayout c = Ui.card(a, null);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(Ui.iconCircle(a, R.drawable.ic_camera, 2, 52));
        TextView t = Ui.text(a, "保存医生拍的存档照", 16, 0xFF111827, true);
        t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 6));
        c.addView(t, Ui.matchW());
        TextView s = Ui.text(a, "初诊、复诊和结束时，医生会拍口内照和面像照存档\n向医生要一份保存到这里，治疗前后对比一目了然", 13, 0xFF6B7280, false);
        s.setGravity(Gravity.CENTER); s.setLineSpacing(0, 1.3f);
        c.addView(s, Ui.matchW());
        LinearLayout row = Ui.hbox(a);
        row.setPadding(0, Ui.dp(a, 16), 0, 0);
        int[] cols = {0, 2, 1};
        String[] tips = {"初诊建档", "复诊阶段", "矫正结束"};
        for (int i = 0; i < 3; i++) {
            LinearLayout it = Ui.vbox(a);
            it.setGravity(Gravity.CENTER_HORIZONTAL);
            it.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 12));
            it.setBackground(Ui.ripple(Ui.round(0xFFF6F9FF, Ui.dp(a, 16)), 0x1A1677FF));
            it.addView(Ui.iconCircle(a, R.drawable.ic_tooth, cols[i], 36));
            TextView n = Ui.text(a, DOC_NAMES[i], 14, 0xFF111827, true);
            n.setGravity(Gravity.CENTER); n.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 2));
            it.addView(n, Ui.matchW());
            TextView tp = Ui.text(a, tips[i], 11, 0xFF9CA3AF, false);
            tp.setGravity(Gravity.CENTER);
            it.addView(tp, Ui.matchW());
            final String k = DOC_KEYS[i];
            it.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { docStage = k; addSheet(); } });
            LinearLayout.LayoutParams lp = Ui.weight(1);
            if (i > 0) lp.leftMargin = Ui.dp(a, 8);
            row.addView(it, lp);
        }
        c.addView(row, Ui.matchW());
        return c;
    }

    /**
     * Chip i is matched to ANGLE_KEYS[i]; the chip list is built in that same index order by
     * addSheet.
     */
    private void styleChips(List<TextView> chips) {
        for (int i = 0; i < chips.size(); i++) {
            boolean on = ANGLE_KEYS[i].equals(angle);
            TextView c = chips.get(i);
            c.setTextColor(on ? 0xFF1677FF : 0xFF111827);
            GradientDrawable gd = Ui.round(on ? 0xFFEAF2FF : 0xFFFFFFFF, Ui.dp(a, 14));
            gd.setStroke(Ui.dp(a, on ? 2 : 1), on ? 0xFF1677FF : 0xFFE5E7EB);
            c.setBackground(gd);
        }
    }

    private void takePhoto() {
        // The old capture file is deleted before launching, so onResult never imports a leftover
        // from an earlier shot if the camera writes nothing new.
        Uri uri = ApkProvider.camUri();
        ApkProvider.camFile(a).delete();
        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        in.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The URI is set both as EXTRA_OUTPUT and as ClipData, and the grant flags let the camera
        // app write to it.
        in.setClipData(ClipData.newRawUri("", uri));
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A missing camera app and a refused permission each get their own toast; neither leaves a
        // pending result.
        try { a.startActivityForResult(in, REQ_CAM); }
        catch (ActivityNotFoundException e) { Ui.toast(a, "没有找到相机应用"); }
        catch (SecurityException e) { Ui.toast(a, "无法打开相机"); }
    }

    private void pickGallery() {
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.setType("image/*");
        in.addCategory(Intent.CATEGORY_OPENABLE);
        // Lets the picker return several images; onResult reads them from ClipData, or from
        // getData when only one comes back.
        in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { a.startActivityForResult(in, REQ_PICK); }
        catch (ActivityNotFoundException e) { Ui.toast(a, "没有找到相册应用"); }
    }

    /** Activity 的结果转过来。 */
    boolean onResult(int code, int res, Intent data) {
        // False tells the activity the result belongs to someone else; true is returned even when
        // the user cancelled, since the code was ours.
        if (code != REQ_CAM && code != REQ_PICK) return false;
        if (res != Activity.RESULT_OK) return true;
        // 医生存档页存阶段，否则存角度。
        final String stg = docTab ? docStage : angle;
        if (code == REQ_CAM) {
            // The camera file is read and deleted on the worker thread whether the import succeeds
            // or fails.
            final File f = ApkProvider.camFile(a);
            ex.submit(new Runnable() {
                @Override public void run() {
                    try { importBytes(readAll(new FileInputStream(f)), stg, true); }
                    catch (Exception e) { toastMain("照片读取失败"); }
                    f.delete();
                }
            });
        } else if (data != null) {
            // Multiple picks arrive as ClipData; a single pick may come only as getData. If
            // neither is present the list stays empty and nothing is imported.
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // 单次最多 30 张，多出的丢掉。
            if (uris.size() > 30) { Ui.toast(a, "一次最多选 30 张"); while (uris.size() > 30) uris.remove(uris.size() - 1); }
            // Each image is its own task on the two-thread pool, so up to two imports decode at
            // once and a failure in one does not stop the others.
            for (final Uri uri : uris) {
                ex.submit(new Runnable() {
                    @Override public void run() {
                        try { importBytes(readAll(a.getContentResolver().openInputStream(uri)), stg, false); }
                        catch (Exception e) { toastMain("有照片读取失败"); }
                    }
                });
            }
        }
        return true;
    }

    /**
     * Worker threads cannot show toasts, so the message is posted to the main thread.
     */
    private void toastMain(final String msg) {
        h.post(new Runnable() { @Override public void run() { Ui.toast(a, msg); } });
    }

    static byte[] readAll(InputStream in) throws IOException {
        // A null stream, as openInputStream may return, becomes an IOException that the caller
        // shows as a read failure.
        if (in == null) throw new IOException("no stream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        try { while ((n = in.read(buf)) > 0) out.write(buf, 0, n); }
        finally { in.close(); }
        return out.toByteArray();
    }

    /** 入库：缩小、定向、取拍摄时间，落本地，排上传。 */
    private void importBytes(byte[] src, String ang, boolean fromCam) throws Exception {
        // Runs on a worker thread. Bounds are decoded first to choose a sample size without
        // holding the full-size image in memory.
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(src, 0, src.length, bo);
        // A width of 0 or less means the bytes could not be read as an image, so the import stops
        // before any file is written.
        if (bo.outWidth <= 0) throw new Exception("not image");

        // Halves while the longer side would still be at least 1600 after another halving.
        // Example: 4000×3000: 4000/2 = 2000 qualifies, 4000/4 = 1000 does not, so sample = 2 and
        // the decode is about 2000×1500.
        int sample = 1, max = 1600;
        while (Math.max(bo.outWidth, bo.outHeight) / (sample * 2) >= max) sample *= 2;
        BitmapFactory.Options bo2 = new BitmapFactory.Options();
        bo2.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(src, 0, src.length, bo2);
        if (bmp == null) throw new Exception("decode");

        // 时间：从相册选的照片 EXIF 里有拍摄时间就用它；拍照或没有 EXIF 按现在。
        long takenAt = System.currentTimeMillis();
        // Orientation values other than the three rotations, mirrored ones included, leave deg at
        // 0.
        int deg = 0;
        try {
            ExifInterface ex2 = new ExifInterface(new ByteArrayInputStream(src));
            int orientation = ex2.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
            // The original capture time is preferred, with the general date field as a fallback.
            String et = ex2.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (et == null) et = ex2.getAttribute(ExifInterface.TAG_DATETIME);
            // Camera shots always keep the current time; only picked images use the EXIF date.
            if (!fromCam && et != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                // The EXIF text has no zone, so it is read as Asia/Shanghai time; a parse failure
                // lands in the catch below and keeps the current time.
                df.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                // The parsed time is used only if it is after the fixed lower bound and no later
                // than now plus T.DAY; outside that window the current time stays.
                long t = df.parse(et).getTime();
                if (t > 946684800000L && t <= takenAt + T.DAY) takenAt = t;
            }
        } catch (Exception ignore) { }

        // 旋转和缩放一起做，存下的图已经是正的。
        float k = Math.min(1f, (float) max / Math.max(bmp.getWidth(), bmp.getHeight()));
        // Scales the longer side down to 1600. Example: after sampling to 2000×1500, k = 1600 /
        // 2000 = 0.8, giving 1600×1200, then turned by deg. When deg is 0 and k is 1 no new bitmap
        // is made.
        if (deg != 0 || k < 1f) {
            Matrix m = new Matrix();
            // Scale is applied before rotation, so k is worked out from the unrotated width and
            // height.
            m.postScale(k, k);
            m.postRotate(deg);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the same object; the source is recycled only when it really
            // produced a new one.
            if (r != bmp) bmp.recycle();
            bmp = r;
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // JPEG at quality 85; the bitmap is recycled right after, since only the bytes are needed
        // from here on.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, bao);
        bmp.recycle();

        P p = new P();
        // The id is made on the device, so the file name and the upload use the same id before the
        // server has seen the photo.
        p.id = Model.uuid();
        p.angle = ang;
        p.takenAt = takenAt;
        p.pending = true;
        // The file is written before the record is posted, so upload and loadBitmap find it by the
        // time the record appears.
        try (FileOutputStream out = new FileOutputStream(local(p.id))) { out.write(bao.toByteArray()); }

        final P fp = p;
        h.post(new Runnable() {
            @Override public void run() {
                // If the screen closed or the user logged out meanwhile, the record is not added
                // and no upload is queued.
                if (closed || uid.isEmpty()) return;
                // The tray is worked out on the main thread from the tray list at that moment,
                // with the capture time, so older picked photos go to the tray that was active
                // when they were taken.
                fp.trayNo = trayAt(fp.takenAt);
                pending.add(fp);
                persist();
                render();
                upload(fp);
            }
        });
    }

    /**
     * Reads the file and sends it with the record's tray, angle and time. Uploads go through the
     * single-thread executor, so they run one after another in submission order.
     */
    private void upload(final P p) {
        final String token = a.repo.kv("token");
        final String myUid = uid;
        up.submit(new Runnable() {
            @Override public void run() {
                JSONObject got = null; String err = null; boolean gone = false;
                try {
                    // Any non-API failure here, such as the file having been deleted, is reported
                    // as the local-photo-missing text, which the callback below treats as a final
                    // failure.
                    byte[] b = readAll(new FileInputStream(local(p.id)));
                    got = new Api("http://203.0.113.10/api", token).uploadPhoto(p.id, p.trayNo, p.angle, p.takenAt, b);
                } catch (Api.ApiException ex) { err = ex.getMessage(); gone = ex.isUnauthorized(); }
                catch (Exception ex) { err = "本地照片丢失"; }
                final JSONObject got2 = got; final String err2 = err; final boolean gone2 = gone;
                h.post(new Runnable() {
                    @Override public void run() {
                        // A result for an account that is no longer current is dropped; the record
                        // stays in that account's stored pending list.
                        if (!myUid.equals(uid)) return;
                        if (got2 != null) {
                            // The pending record is replaced by the server's returned record, so
                            // fields the server sets take over from the local ones.
                            pending.remove(p);
                            server.add(P.from(got2, false));
                            persist();
                            render();
                        } else if (gone2) {
                            a.onAuthExpired();
                        } else if ("本地照片丢失".equals(err2)) {
                            // With no local file there is nothing left to send, so the record is
                            // dropped from pending instead of being retried.
                            pending.remove(p);
                            persist();
                            render();
                        } else if (!warned) {
                            // 照片留在待上传里，下次打开相册再传。
                            warned = true;
                            // The maintenance message is matched by its exact text. In both cases
                            // the record stays pending and is retried the next time
                            // onAccountChanged reloads this account.
                            boolean maintenance = "服务器维护中".equals(err2);
                            Ui.toast(a, maintenance
                                    ? "服务器维护中，照片已保存在本机，维护结束后打开相册会自动上传"
                                    : "上传失败：" + err2 + "，下次打开相册会自动重试");
                        }
                    }
                });
            }
        });
    }

    // ================= 大图 & 对比 =================

    private void openViewer(final P p) {
        // Full-screen overlay added on top of the album; being clickable keeps taps from reaching
        // the grid below.
        FrameLayout v = new FrameLayout(a);
        v.setBackgroundColor(0xFF0B0F17);
        v.setClickable(true);

        ZoomImageView zv = new ZoomImageView(a);
        v.addView(zv, new FrameLayout.LayoutParams(-1, -1));
        // Uses the 1600 target, so the viewer gets its own cache entry separate from the grid
        // thumbnail.
        loadBitmap(p, zv, 1600);

        LinearLayout bar = Ui.hbox(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 16), Ui.dp(a, 10));
        bar.setBackgroundColor(0x66000000);
        View back = Ui.iconButton(a, R.drawable.ic_back, 0xFFFFFFFF, new View.OnClickListener() {
            @Override public void onClick(View v) { closeViewer(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        LinearLayout info = Ui.vbox(a);
        info.addView(Ui.text(a, (p.trayNo > 0 ? "第 " + p.trayNo + " 副 · " : "") + angleName(p.angle), 17, 0xFFFFFFFF, true));
        info.addView(Ui.text(a, T.ymd(p.takenAt) + " " + T.hm(p.takenAt) + (p.pending ? " · 待上传" : ""), 13, 0xCCFFFFFF, false));
        LinearLayout.LayoutParams ip = Ui.weight(1);
        ip.leftMargin = Ui.dp(a, 4);
        bar.addView(info, ip);
        v.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout foot = Ui.hbox(a);
        foot.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 28));
        foot.setBackgroundColor(0x66000000);
        Button two = Ui.button(a, "和另一张对比", Ui.Style.PRIMARY, false);
        two.setOnClickListener(new View.OnClickListener() {
            // selecting is cleared first so toggleSelect always turns selection on, with this
            // photo as the first choice.
            @Override public void onClick(View x) { closeViewer(); selecting = false; toggleSelect(p.id); }
        });
        foot.addView(two, Ui.weight(1));
        Button del = Ui.button(a, "删除", Ui.Style.DANGER, false);
        del.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { confirmDelete(p); }
        });
        LinearLayout.LayoutParams dp = Ui.wrap();
        dp.leftMargin = Ui.dp(a, 10);
        foot.addView(del, dp);
        v.addView(foot, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        viewer = v;
        // Only one viewer reference is kept; onBack and closeViewer remove whatever it points to.
        view.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    private void closeViewer() {
        if (viewer != null) { view.removeView(viewer); viewer = null; }
    }

    private void confirmDelete(final P p) {
        Ui.confirm(a, "删除照片", "删除后云端和本机都不再保留，无法恢复。", "删除", Ui.Style.DANGER, new Runnable() {
            @Override public void run() {
                // A pending photo has never reached the server, so it is only removed locally.
                if (p.pending) { pending.remove(p); finishDelete(p); return; }
                final String token = a.repo.kv("token");
                ex.submit(new Runnable() {
                    @Override public void run() {
                        String err = null;
                        // A 404 counts as already gone and the local removal goes ahead; any other
                        // API error stops the delete and keeps the photo.
                        try { new Api("http://203.0.113.10/api", token).deletePhoto(p.id); }
                        catch (Api.ApiException ex2) { if (ex2.code != 404) err = ex2.getMessage(); }
                        final String err2 = err;
                        h.post(new Runnable() {
                            @Override public void run() {
                                if (err2 != null) { Ui.toast(a, "删除失败：" + err2); return; }
                                // Walks backwards so removing an entry does not shift the indexes
                                // still to be checked; every record with this id is removed.
                                for (int i = server.size() - 1; i >= 0; i--) if (server.get(i).id.equals(p.id)) server.remove(i);
                                finishDelete(p);
                            }
                        });
                    }
                });
            }
        });
    }

    private void finishDelete(P p) {
        // The local file is removed only if its path stays inside the photos directory; the lists
        // are then saved and the viewer closed.
        File f = local(p.id);
        if (inDir(f)) f.delete();
        persist();
        closeViewer();
        render();
        Ui.toast(a, "已删除");
    }

    private void openCompare(P a1, P a2) {
        // The earlier capture goes on top; on equal times the first argument counts as older.
        final P older = a1.takenAt <= a2.takenAt ? a1 : a2, newer = older == a1 ? a2 : a1;
        FrameLayout v = new FrameLayout(a);
        v.setBackgroundColor(0xFF0B0F17);
        v.setClickable(true);

        LinearLayout col = Ui.vbox(a);
        col.setPadding(0, 0, 0, Ui.dp(a, 16));

        LinearLayout bar = Ui.hbox(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 16), Ui.dp(a, 6));
        View back = Ui.iconButton(a, R.drawable.ic_back, 0xFFFFFFFF, new View.OnClickListener() {
            @Override public void onClick(View v) { closeCompare(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        // Both times are first cut to the start of their day, then the gap is divided by T.DAY and
        // rounded, so the title counts calendar days rather than elapsed hours.
        long days = Math.round(Math.abs(T.startOfDay(newer.takenAt) - T.startOfDay(older.takenAt)) / (double) T.DAY);
        TextView ttl = Ui.text(a, "对比 · 相隔 " + days + " 天", 17, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams tp = Ui.weight(1);
        tp.leftMargin = Ui.dp(a, 4);
        bar.addView(ttl, tp);
        col.addView(bar, Ui.matchW());

        // The two halves share the remaining height equally through weight 1 and zero height.
        col.addView(half(older, "之前"), new LinearLayout.LayoutParams(-1, 0, 1));
        col.addView(half(newer, "之后"), new LinearLayout.LayoutParams(-1, 0, 1));

        v.addView(col, new FrameLayout.LayoutParams(-1, -1));
        compare = v;
        view.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Builds one half of the comparison; its zoom view loads the same 1600 target as the single
     * viewer, so both reuse one cache entry.
     */
    private View half(P p, String tag) {
        FrameLayout c = new FrameLayout(a);
        c.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        ZoomImageView iv = new ZoomImageView(a);
        c.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        loadBitmap(p, iv, 1600);

        TextView t = Ui.text(a, tag + " · " + (p.trayNo > 0 ? "第 " + p.trayNo + " 副 · " : "") + T.ymd(p.takenAt) + " · " + angleName(p.angle), 12, 0xFFFFFFFF, true);
        t.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4));
        t.setBackground(Ui.round(0x99000000, Ui.dp(a, 10)));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
        tp.leftMargin = tp.topMargin = Ui.dp(a, 6);
        c.addView(t, tp);
        return c;
    }

    private void closeCompare() {
        if (compare != null) { view.removeView(compare); compare = null; }
    }

    void onBack() {
        // Back closes the topmost layer first: comparison, then viewer, then selection mode; only
        // when none is open does it close the album.
        if (compare != null) closeCompare();
        else if (viewer != null) closeViewer();
        else if (selecting) toggleSelect(null);
        else a.closeAlbum();
    }

    void destroy() {
        // The flag makes later main-thread callbacks in refresh, render and import return.
        // shutdownNow interrupts downloads and imports, while shutdown lets uploads already queued
        // finish; their callbacks lack this check, but render returns early once closed.
        closed = true;
        ex.shutdownNow();
        up.shutdown();
        thumbs.evictAll();
    }
}
