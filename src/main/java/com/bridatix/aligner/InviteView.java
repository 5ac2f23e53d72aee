/*
 * Builds and drives a full-screen page with three tabs: an invitation page with a generated
 * poster, a points shop, and a paged points history. Account data comes from activity.sync. Each
 * load method runs its Api calls through sync.run, stores the result in a field, then calls
 * render, which rebuilds the tab bar and the whole content column from those fields. Image
 * downloads, poster drawing and gallery saves run on a two-thread executor and hand results back
 * through a main-looper Handler. The closed flag, set by destroy, makes every late callback return
 * without touching views, and busy keeps bind and redeem writes to one at a time.
 */
package com.bridatix.aligner;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridatix.aligner.core.Account;
import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Invite;
import com.bridatix.aligner.core.T;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「邀请有礼」页面。三个 Tab（邀请好友 / 积分商城 / 积分明细）。
 *   · 邀请：海报预览 + 保存相册 / 分享 + 已邀请列表
 *   · 商城：奖品卡片 + 图片懒加载 + 收货信息 sheet
 * 写操作走服务器（Api.bindInvite / redeem）。
 */
final class InviteView {

    /**
     * Tab indexes that match positions in TABS; page always holds one of them as the tab being
     * shown.
     */
    static final int PAGE_INVITE = 0, PAGE_SHOP = 1, PAGE_LOGS = 2;
    private static final String[] TABS = new String[] {"邀请好友", "积分商城", "积分明细"};
    /**
     * Request code passed to requestPermissions; onPermission handles only results that carry this
     * value.
     */
    static final int REQ_STORAGE = 0x1C21;

    final MainActivity activity;
    final FrameLayout view;

    /**
     * Posts background results back to the main thread, where the views and the fields that render
     * reads are changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by image downloads, poster drawing and gallery saves, so at most two of these run at
     * once; destroy stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Prize image cache keyed by URL. A key mapped to null means a download was started or failed;
     * rewardCard treats that like no image and shows an icon.
     */
    private final HashMap<String, Bitmap> images = new HashMap<>();

    private final LinearLayout tabBar;
    private final ScrollView scroll;
    /**
     * Column that every render empties and refills for the current tab.
     */
    private final LinearLayout content;
    /** 防连点：有写操作在途时为 true。 */
    private boolean busy;

    /**
     * Set once by destroy; every async callback checks it before touching views or state.
     */
    private boolean closed;
    private int page;

    /**
     * Id of the account whose data is loaded, empty when logged out. onAccountChanged compares
     * against it to decide whether to drop and reload everything.
     */
    private String uid = "";
    private JSONObject invite;       // {code,url,points,inviteePoints,inviterPoints,invitedCount,invitees}
    private JSONArray rewards;       // [...]
    private JSONArray redemptions;   // [...]（我的兑换）
    /**
     * True while the matching request is in flight; render uses these to choose between a loading
     * message and an error when the data is still null.
     */
    private boolean loadingInvite, loadingShop, loadingLogs;
    /** A history reset asked for while a page was loading; it runs when that page lands. */
    private boolean resetLogs;
    /**
     * Last error text from each loader, null after a success.
     */
    private String errInvite, errShop, errLogs;

    /**
     * Entries from every history page fetched so far, in the order they arrived.
     */
    private final List<JSONObject> logs = new ArrayList<>();
    /**
     * Total entry count reported by the server; -1 means no page has loaded yet, which renderLogs
     * shows as loading.
     */
    private int logsTotal = -1;
    /**
     * Number of the last page appended, 1-based; 0 before any load, so the next page asked for is
     * logsPage + 1.
     */
    private int logsPage = 0;
    private static final int LOGS_PER_PAGE = 30;

    /**
     * Rendered poster, null until drawing finishes or when drawing failed.
     */
    private Bitmap poster;
    /**
     * Inputs the current poster was drawn from, joined with "|"; used to skip redundant redraws
     * and to drop stale results.
     */
    private String posterKey;

    /**
     * Builds the fixed frame once: a header with back button and title, the tab bar, and a scroll
     * view whose content column render refills. page picks the first tab shown.
     */
    InviteView(MainActivity a, int page) {
        activity = a;
        this.page = page;

        view = new FrameLayout(a);
        view.setBackground(Ui.pageBg());
        // A clickable root consumes touches, so taps on empty areas don't fall through to views
        // beneath this overlay.
        view.setClickable(true);
        LinearLayout root = Ui.vbox(a);

        LinearLayout top = Ui.hbox(a);
        top.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        View back = Ui.iconButton(a, R.drawable.ic_back, 0xFF111827,
                new View.OnClickListener() { @Override public void onClick(View v) { onBack(); } });
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView title = Ui.text(a, "邀请有礼", 20, 0xFF111827, true);
        LinearLayout.LayoutParams tlp = Ui.weight(1f);
        tlp.leftMargin = Ui.dp(a, 4);
        top.addView(title, tlp);
        root.addView(top, Ui.matchW());

        tabBar = Ui.hbox(a);
        tabBar.setBackground(Ui.round(0xFFE3EDFF, Ui.dp(a, 999)));
        int tp = Ui.dp(a, 4);
        tabBar.setPadding(tp, tp, tp, tp);
        LinearLayout.LayoutParams tblp = Ui.matchW();
        tblp.leftMargin = tblp.rightMargin = Ui.dp(a, 16);
        tblp.bottomMargin = Ui.dp(a, 8);
        root.addView(tabBar, tblp);

        scroll = new ScrollView(a);
        // fillViewport stretches the content to at least the visible height, so short tab contents
        // still fill the page.
        scroll.setFillViewport(true);
        content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the space left under the header and tab
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        view.addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Loads data when someone is logged in. With no login, uid stays empty and this returns
        // early, so the render below is what draws the logged-out card.
        onAccountChanged();
        render();
    }

    /**
     * Returns the logged-in user's id, or an empty string when logged out or when the user object
     * is missing.
     */
    private String curUid() {
        if (!activity.sync.isLoggedIn()) return "";
        JSONObject u = activity.sync.user();
        return u != null ? u.optString("id", "") : "";
    }

    /**
     * Prefers the nickname; when it is empty, falls back to Account.maskedLabel built from phone
     * and email. Returns "" when there is no user.
     */
    private String nickname() {
        JSONObject u = activity.sync.user();
        String nk = u == null ? "" : u.optString("nickname", "");
        if (nk.isEmpty() && u != null)
            nk = Account.maskedLabel(u.optString("phone", ""), u.optString("email", ""));
        return nk;
    }

    /**
     * Current balance from the invite payload, 0 until it loads. loadLogs and confirmRedeem
     * overwrite this "points" value in place when they learn a newer balance.
     */
    private int points() { return invite != null ? invite.optInt("points", 0) : 0; }

    /* ---------------- 数据 ---------------- */

    void onAccountChanged() {
        // Called from the constructor and whenever the login may have changed. Nothing happens for
        // the same id, so repeated calls don't refetch or re-render.
        String u = curUid();
        if (u.equals(uid)) return;
        uid = u;
        // Everything cached for the previous account is dropped, poster included, so one account's
        // data is never shown for another.
        invite = null; rewards = null; redemptions = null;
        logs.clear(); logsTotal = -1; logsPage = 0; errLogs = null; resetLogs = false;
        errShop = errInvite = null;
        poster = null; posterKey = null;
        // Logged out: no requests are made, and render shows the login card.
        if (!uid.isEmpty()) reloadAll();
        render();
    }

    /**
     * The three loads run independently; each one renders when its own result arrives.
     */
    private void reloadAll() { loadInvite(); loadShop(); loadLogs(true); }

    /**
     * Fetches the invite summary. On failure the previous invite object is kept, so a stale
     * summary stays visible with errInvite set. After any result, a poster is built whenever
     * invite data exists.
     */
    private void loadInvite() {
        loadingInvite = true;
        // A one-slot array lets the task write a result that the callback can read, since
        // anonymous classes only capture final locals.
        final JSONObject[] out = new JSONObject[1];
        final String forUid = uid;
        activity.sync.run(new SyncManager.ApiTask() {
            public void run(Api a) throws Api.ApiException {
                out[0] = a.invite();
            }
        }, new SyncManager.Callback() {
            public void done(String err) {
                // Cleared before the closed check, so the flag is reset even when the view is
                // already gone. A reply for an account that has since changed is dropped.
                loadingInvite = false;
                if (closed || !forUid.equals(uid)) return;
                errInvite = err;
                if (out[0] != null) {
                    invite = out[0];
                    // The activity holds this same payload through cacheInvite and redraws 我的
                    // from it when the page closes.
                    activity.cacheInvite(invite);
                }
                if (invite != null) buildPoster();
                render();
            }
        });
    }

    private void loadShop() {
        loadingShop = true;
        // Slot 0 holds rewards and slot 1 redemptions. If rewards() throws, redemptions() is never
        // called and both stay null, so the old lists are kept.
        final JSONArray[] out = new JSONArray[2];
        final String forUid = uid;
        activity.sync.run(new SyncManager.ApiTask() {
            public void run(Api a) throws Api.ApiException {
                out[0] = a.rewards();
                out[1] = a.redemptions();
            }
        }, new SyncManager.Callback() {
            public void done(String err) {
                loadingShop = false;
                if (closed || !forUid.equals(uid)) return;
                errShop = err;
                if (out[0] != null) rewards = out[0];
                if (out[1] != null) redemptions = out[1];
                // Starts downloads only for prize image URLs not already in the images map.
                if (rewards != null) loadImages(rewards);
                render();
            }
        });
    }

    /** 分页拉积分明细。reset=true 拉第一页并清空；false 拉下一页追加。 */
    private void loadLogs(boolean reset) {
        // Returns at once while another page is loading, so only one history request runs at a
        // time; a reset asked for during that time is kept and runs when that page lands.
        if (loadingLogs) { resetLogs |= reset; return; }
        loadingLogs = true;
        // Example: with pages 1 and 2 loaded, logsPage is 2, so loadLogs(false) asks for page 3
        // and loadLogs(true) asks for page 1.
        final int nextPage = reset ? 1 : logsPage + 1;
        final JSONObject[] out = new JSONObject[1];
        final String forUid = uid;
        activity.sync.run(new SyncManager.ApiTask() {
            public void run(Api a) throws Api.ApiException {
                out[0] = a.pointsLogs(nextPage, LOGS_PER_PAGE);
            }
        }, new SyncManager.Callback() {
            public void done(String err) {
                loadingLogs = false;
                if (closed) return;
                if (resetLogs) { resetLogs = false; loadLogs(true); return; }
                if (!forUid.equals(uid)) return;
                errLogs = err;
                if (out[0] != null) {
                    // The list is cleared only once the new first page has arrived, so old entries
                    // stay on screen during the reload and after a failed one.
                    if (reset) logs.clear();
                    JSONArray items = out[0].optJSONArray("items");
                    if (items != null)
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject it = items.optJSONObject(i);
                            if (it != null) logs.add(it);
                        }
                    // Falls back to the loaded count when the response has no total, which hides
                    // the load-more button.
                    logsTotal = out[0].optInt("total", logs.size());
                    // logsPage moves only on success, so a failed "load more" asks for the same
                    // page next time.
                    logsPage = nextPage;
                    // 同步 invite 里的积分余额
                    if (invite != null && out[0].has("points"))
                        try { invite.put("points", out[0].optInt("points")); } catch (Exception ignored) {}
                }
                render();
            }
        });
    }

    /** 按奖品图 URL 懒加载位图，单张上限 4MB，按宽度缩采样（不低于 360px）。 */
    private void loadImages(JSONArray rs) {
        // For each reward with an http or https imageUrl not yet in images, submits one download
        // task.
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.optJSONObject(i);
            if (r == null) continue;
            final String url = r.optString("imageUrl", "");
            if (url.isEmpty() || images.containsKey(url)) continue;
            // Other schemes and relative paths are skipped and never enter the map.
            if (!url.startsWith("http://") && !url.startsWith("https://")) continue;
            images.put(url, null); // 占位，避免重复发起
            executor.submit(new Runnable() {
                public void run() {
                    Bitmap bmp = null;
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(url).openConnection();
                        // Timeouts are in milliseconds: 10 s to connect, 20 s to read.
                        c.setConnectTimeout(10000); c.setReadTimeout(20000);
                        if (c.getResponseCode() == 200) {
                            // Any status other than 200 leaves bmp null. readAll throws once the
                            // body passes 4 * 1024 * 1024 = 4,194,304 bytes, and the catch below
                            // turns that into a null result.
                            byte[] data = readAll(c.getInputStream(), 4 * 1024 * 1024);
                            BitmapFactory.Options bo = new BitmapFactory.Options();
                            // First pass reads only the dimensions, without allocating pixels.
                            bo.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, bo);
                            int s = 1;
                            while (bo.outWidth / (s * 2) >= 360) s *= 2;
                            BitmapFactory.Options so = new BitmapFactory.Options();
                            so.inSampleSize = s;
                            bmp = BitmapFactory.decodeByteArray(data, 0, data.length, so);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        // Releases the connection after both success and failure.
                        if (c != null) c.disconnect();
                    }
                    final Bitmap ready = bmp;
                    handler.post(new Runnable() {
                        public void run() {
                            // A failed download posts null and is ignored here, so the null
                            // placeholder stays and that URL isn't requested again while this view
                            // lives.
                            if (closed || ready == null) return;
                            images.put(url, ready);
                            // Only the shop tab shows prize images, so the other tabs skip the
                            // rebuild.
                            if (page == PAGE_SHOP) render();
                        }
                    });
                }
            });
        }
    }

    /**
     * Reads the stream into memory 16 KB at a time and throws IOException("too big") once more
     * than max bytes have been collected. The size check follows each write, so up to one buffer
     * past max is held before it stops. The loop ends when read returns 0 or -1.
     */
    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
            if (bos.size() > max) throw new IOException("too big");
        }
        in.close();
        return bos.toByteArray();
    }

    /* ---------------- 海报 ---------------- */

    private void buildPoster() {
        final String code = invite.optString("code", "");
        final String url = invite.optString("url", "");
        // The invitee reward appears on the poster only while the program is enabled; otherwise 0
        // is passed.
        final int inviteePoints = invite.optBoolean("enabled", true) ? invite.optInt("inviteePoints", 0) : 0;
        final String nick = nickname();
        // Cache key over every input Poster.draw receives; a change in any of them, such as a new
        // nickname, triggers a redraw.
        final String key = code + "|" + url + "|" + inviteePoints + "|" + nick;
        // Same inputs and a finished poster mean nothing to do. When the last draw failed, poster
        // is null, so the same key draws again.
        if (key.equals(posterKey) && poster != null) return;
        // Set before drawing starts, so a result drawn for an older key is recognized and dropped
        // below.
        posterKey = key;
        executor.submit(new Runnable() {
            public void run() {
                Bitmap b = null;
                // Any exception or error from drawing is swallowed and posted as a null poster,
                // which keeps the "generating" placeholder on screen.
                try { b = Poster.draw(activity, nick, code, url, inviteePoints); }
                catch (Throwable ignored) {}
                final Bitmap ready = b;
                handler.post(new Runnable() {
                    public void run() {
                        // Drops the bitmap when the view closed or a newer buildPoster call
                        // changed the key in the meantime.
                        if (closed || !key.equals(posterKey)) return;
                        poster = ready;
                        if (page == PAGE_INVITE) render();
                    }
                });
            }
        });
    }

    /** 海报写入 ApkProvider.posterFile 并返回该文件（分享用）。 */
    private File writePosterCache() throws IOException {
        // Overwrites the single poster file from ApkProvider as a PNG on every share. Needs a
        // non-null poster; sharePoster checks that before calling.
        File file = ApkProvider.posterFile(activity);
        FileOutputStream fos = new FileOutputStream(file);
        try { poster.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        finally { fos.close(); }
        return file;
    }

    private void savePoster() {
        // Saving is refused until buildPoster has produced a bitmap.
        if (poster == null) { Ui.toast(activity, "海报还在生成，请稍候"); return; }
        // Only before API 29 is the storage permission asked for; from 29 on, doSave takes the
        // MediaStore path without asking.
        if (Build.VERSION.SDK_INT < 29
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The save continues in onPermission after the user answers, so the activity has to
            // pass its permission results there.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        doSave();
    }

    /**
     * Returns false for request codes other than REQ_STORAGE so the caller can pass them on, and
     * true once it has handled this one, granted or denied.
     */
    boolean onPermission(int req, int[] results) {
        if (req != REQ_STORAGE) return false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) doSave();
        else Ui.toast(activity, "没有存储权限，无法保存到相册");
        return true;
    }

    private void doSave() {
        // Captures the bitmap now, so a later poster change doesn't affect the save already in
        // progress.
        final Bitmap bmp = poster;
        if (bmp == null) return;
        // The file name joins the invite code and the current time in milliseconds, so repeated
        // saves don't clash.
        final String name = "齿刻邀请海报_" + (invite != null ? invite.optString("code", "") : "")
                + "_" + System.currentTimeMillis() + ".png";
        executor.submit(new Runnable() {
            public void run() {
                String err = null;
                try {
                    ContentResolver cr = activity.getContentResolver();
                    // API 29 and up: inserts a row under Pictures, writes the PNG through the
                    // returned URI, and only then clears IS_PENDING.
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/齿刻");
                        // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are
                        // still being written.
                        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        if (uri == null) throw new IOException("insert failed");
                        OutputStream os = cr.openOutputStream(uri);
                        if (os == null) throw new IOException("open failed");
                        try { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
                        finally { os.close(); }
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Images.Media.IS_PENDING, 0);
                        // Publishes the finished image by clearing the pending flag.
                        cr.update(uri, done, null, null);
                    } else {
                        // Older releases use insertImage, which returns null on failure.
                        String r = MediaStore.Images.Media.insertImage(cr, bmp, name, "齿刻邀请海报");
                        if (r == null) throw new IOException("insertImage failed");
                    }
                } catch (Throwable t) {
                    // Any failure becomes its message, shown in the toast posted to the main
                    // thread below.
                    err = t.getMessage();
                }
                final String fErr = err;
                handler.post(new Runnable() {
                    public void run() {
                        Ui.toast(activity, fErr == null ? "海报已保存到相册" : ("保存失败：" + fErr));
                    }
                });
            }
        });
    }

    /**
     * Writes the poster to the provider file, then offers it through a system chooser together
     * with the invite text.
     */
    private void sharePoster() {
        if (poster == null) { Ui.toast(activity, "海报还在生成，请稍候"); return; }
        try {
            writePosterCache();
            Uri uri = ApkProvider.posterUri();
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("image/png");
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.putExtra(Intent.EXTRA_TEXT, shareText());
            // The ClipData carries the URI so that, with FLAG_GRANT_READ_URI_PERMISSION, the
            // chosen app may read the provider file.
            it.setClipData(ClipData.newRawUri("齿刻邀请海报", uri));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(it, "分享邀请海报"));
        } catch (Exception e) {
            // An IOException from writing the file, or a failure to start the chooser, ends up
            // here as a toast.
            Ui.toast(activity, "无法分享：" + e.getMessage());
        }
    }

    /**
     * Builds the invite message: the code, the invitee reward only while enabled and above 0, the
     * download link, and the code again at the end. Example: enabled with inviteePoints 50 adds
     * the "可得 50 积分" phrase; disabled drops it. Returns "" before invite loads.
     */
    private String shareText() {
        if (invite == null) return "";
        String code = invite.optString("code", "");
        int pts = invite.optBoolean("enabled", true) ? invite.optInt("inviteePoints", 0) : 0;
        return "我在用「齿刻」记录隐形牙套佩戴，推荐给你！注册时填我的邀请码 "
                + code + (pts > 0 ? "，可得 " + pts + " 积分" : "") + "。下载："
                + invite.optString("url", "") + "  齿刻邀请码:" + code;
    }

    /**
     * Copies the same text that sharePoster sends; does nothing before invite has loaded.
     */
    private void copyLink() {
        if (invite == null) return;
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("齿刻邀请", shareText()));
            Ui.toast(activity, "邀请链接已复制，发给好友吧");
        }
    }

    /* ---------------- 渲染 ---------------- */

    private void renderTabs() {
        // Rebuilt on every render so the highlighted tab follows page.
        tabBar.removeAllViews();
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            boolean sel = (i == page);
            TextView tab = Ui.text(activity, TABS[i], 15, sel ? 0xFFFFFFFF : 0xFF3B5B95, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 9));
            if (sel) {
                tab.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF,
                        Ui.dp(activity, 999)));
                Ui.shadow(tab, 3, 0xFF1677FF);
            }
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { setPage(idx); }
            });
            tabBar.addView(tab, Ui.weight(1f));
        }
    }

    /**
     * Ignores taps on the tab already shown. Opening the history tab always restarts from page 1
     * for a logged-in user, then scrolls back to the top.
     */
    void setPage(int p) {
        if (p == page) return;
        page = p;
        if (p == PAGE_LOGS && !uid.isEmpty()) loadLogs(true);
        render();
        scroll.scrollTo(0, 0);
    }

    /**
     * Full rebuild: content is emptied and recreated from the fields, so callers only change state
     * and call render. Returns at once after destroy.
     */
    void render() {
        if (closed) return;
        renderTabs();
        content.removeAllViews();
        // Reads the login state directly, so a logged-out user sees the login card even before
        // onAccountChanged has run.
        boolean logged = activity.sync.isLoggedIn();
        tabBar.setVisibility(logged ? View.VISIBLE : View.GONE);
        if (!logged) { renderLoggedOut(); return; }
        // 顶部积分摘要
        summary();
        if (page == PAGE_INVITE) renderInvite();
        else if (page == PAGE_SHOP) renderShop();
        else renderLogs();
    }

    /**
     * Card shown in place of all tabs while logged out; its button opens the login screen through
     * activity.showAuth.
     */
    private void renderLoggedOut() {
        LinearLayout card = Ui.card(activity, content);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(Ui.iconCircle(activity, R.drawable.ic_sparkle, 0, 56));
        TextView t1 = Ui.text(activity, "登录后邀请好友、赚积分", 18, 0xFF111827, true);
        t1.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 6));
        card.addView(t1);
        TextView t2 = Ui.text(activity,
                "好友注册填写你的邀请码，双方都能得积分，积分可兑换好礼", 14, 0xFF6B7280, false);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, 0, 0, Ui.dp(activity, 16));
        card.addView(t2);
        Button login = Ui.button(activity, "登录 / 注册", Ui.Style.PRIMARY, false);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.showAuth(null, true); }
        });
        card.addView(login, Ui.matchW());
    }

    /**
     * Two tiles shown above every tab: balance and number of invited friends. Before the invite
     * loads each shows "…" while loading and "--" otherwise. Tapping the balance tile opens the
     * history tab.
     */
    private void summary() {
        LinearLayout row = Ui.hbox(activity);
        LinearLayout.LayoutParams rlp = Ui.matchW();
        rlp.bottomMargin = Ui.dp(activity, 14);
        row.setLayoutParams(rlp);
        String pointsV = invite == null ? (loadingInvite ? "…" : "--") : String.valueOf(points());
        String invV = invite == null ? (loadingInvite ? "…" : "--") : (invite.optInt("invitedCount", 0) + " 人");
        Ui.Tile t1 = Ui.tile(activity, R.drawable.ic_sparkle, 4, "我的积分", pointsV, 0xFFF59E0B, false);
        Ui.Tile t2 = Ui.tile(activity, R.drawable.ic_user, 0, "已邀请", invV, 0xFF1677FF, false);
        t1.view.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(activity, 18)));
        t2.view.setBackground(Ui.round(0xFFFFFFFF, Ui.dp(activity, 18)));
        Ui.shadow(t1.view, 4, 0x661677FF);
        Ui.shadow(t2.view, 4, 0x661677FF);
        t1.view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setPage(PAGE_LOGS); }
        });
        row.addView(t1.view, Ui.weight(1f));
        LinearLayout.LayoutParams glp = Ui.weight(1f);
        glp.leftMargin = Ui.dp(activity, 12);
        row.addView(t2.view, glp);
        content.addView(row);
    }

    /* -- 邀请 Tab -- */

    private void renderInvite() {
        // Without invite data the tab shows a loading line, or the error with a retry button.
        if (invite == null) {
            if (loadingInvite) content.addView(Ui.empty(activity, "正在加载…"));
            else {
                content.addView(Ui.empty(activity, MainActivity.errText("加载失败：",
                        errInvite != null ? errInvite : "未知错误")));
                Button retry = Ui.button(activity, "重试", Ui.Style.GHOST, false);
                retry.setOnClickListener(new View.OnClickListener() {
                    // Calling render right after loadInvite shows the loading text at once, since
                    // loadingInvite is already true.
                    public void onClick(View v) { loadInvite(); render(); }
                });
                content.addView(retry);
            }
            return;
        }
        // A missing "enabled" field counts as enabled.
        boolean enabled = invite.optBoolean("enabled", true);
        int rp = invite.optInt("inviterPoints", 0);
        int ip = invite.optInt("inviteePoints", 0);
        content.addView(Ui.tip(activity, enabled
                ? "好友扫码下载并在注册时填写你的邀请码，你得 " + rp + " 积分，好友得 "
                        + ip + " 积分。积分可在「积分商城」兑换好礼。"
                : "邀请奖励活动暂停中，好友仍可以通过你的邀请码注册。"));

        // 海报预览卡
        FrameLayout posterBox = new FrameLayout(activity) {
            protected void onMeasure(int ws, int hs) {
                // 宽高比 1080:1600，跟随容器宽
                int w = MeasureSpec.getSize(ws);
                // Example: a 540 px wide box gets round(540 * 1600 / 1080f) = 800 px, forced as an
                // EXACTLY height.
                int h = Math.round(w * Poster.H / (float) Poster.W);
                super.onMeasure(ws, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        final float r = Ui.dp(activity, 22);
        posterBox.setBackground(Ui.gradient(0xFF1D6BFF, 0xFF3B9CFF, r));
        Ui.shadow(posterBox, 8, 0xFF1677FF);
        // Clips children to the rounded corners so the poster image stays inside them.
        Ui.clipRound(posterBox, r);
        if (poster != null) {
            android.widget.ImageView iv = new android.widget.ImageView(activity);
            iv.setImageBitmap(poster);
            // FIT_XY doesn't distort here because the box already has the poster's aspect ratio.
            iv.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            posterBox.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            // A long-press on the poster saves it, the same as the save button.
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { savePoster(); return true; }
            });
        } else {
            TextView loading = Ui.text(activity, "海报生成中…", 15, 0xFFFFFFFF, true);
            loading.setGravity(Gravity.CENTER);
            posterBox.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        }
        LinearLayout.LayoutParams plp = Ui.matchW();
        plp.leftMargin = plp.rightMargin = Ui.dp(activity, 18);
        plp.bottomMargin = Ui.dp(activity, 16);
        content.addView(posterBox, plp);

        LinearLayout actions = Ui.hbox(activity);
        Button save = Ui.iconButtonText(activity, "保存海报", R.drawable.ic_download,
                Ui.Style.GHOST, false);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { savePoster(); }
        });
        Button share = Ui.iconButtonText(activity, "分享海报", R.drawable.ic_upload,
                Ui.Style.PRIMARY, false);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sharePoster(); }
        });
        actions.addView(save, Ui.weight(1f));
        LinearLayout.LayoutParams slp = Ui.weight(1f);
        slp.leftMargin = Ui.dp(activity, 12);
        actions.addView(share, slp);
        LinearLayout.LayoutParams alp = Ui.matchW();
        alp.bottomMargin = Ui.dp(activity, 10);
        actions.setPadding(0, 0, 0, Ui.dp(activity, 4));
        content.addView(actions, alp);

        // 我的邀请码 + 复制
        LinearLayout codeCard = Ui.card(activity, content);
        TextView lbl = Ui.mute(activity, "我的邀请码");
        TextView code = Ui.num(activity, invite.optString("code", ""), 28, 0xFF1677FF);
        code.setLetterSpacing(0.12f);
        code.setPadding(0, Ui.dp(activity, 6), 0, 0);
        LinearLayout codeCol = Ui.vbox(activity);
        codeCol.addView(lbl); codeCol.addView(code);
        Button copy = Ui.button(activity, "复制邀请链接", Ui.Style.GHOST, true);
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { copyLink(); }
        });
        codeCard.addView(Ui.row(activity, codeCol, copy));

        // 补填邀请码（canBind 时显示）
        if (invite.optBoolean("canBind", false)) bindCard();

        // 入口：积分商城 / 积分明细
        LinearLayout links = Ui.listCard(activity, content);
        java.util.List<View> rows = new ArrayList<>();
        rows.add(Ui.iconRow(activity, R.drawable.ic_sparkle, 4, "积分商城", "用积分兑换好礼",
                null, new View.OnClickListener() {
                    public void onClick(View v) { setPage(PAGE_SHOP); }
                }));
        rows.add(Ui.iconRow(activity, R.drawable.ic_stat, 1, "积分明细",
                "每一笔积分的来龙去脉", null, new View.OnClickListener() {
                    public void onClick(View v) { setPage(PAGE_LOGS); }
                }));
        Ui.addRows(links, rows);

        // 已邀请列表
        content.addView(Ui.section(activity, "我邀请的好友",
                invite.optInt("invitedCount", 0) + " 人"));
        // Each invitee shows the nickname over the masked phone, or only the masked phone when the
        // nickname is empty; the date appears only when "at" is positive.
        JSONArray inv = invite.optJSONArray("invitees");
        LinearLayout list = Ui.card(activity, content);
        if (inv == null || inv.length() == 0) {
            list.addView(Ui.empty(activity, "还没有好友通过你的邀请码注册\n分享海报给正在矫正的朋友吧"));
        } else {
            List<View> irows = new ArrayList<>();
            for (int i = 0; i < inv.length(); i++) {
                JSONObject it = inv.optJSONObject(i);
                if (it == null) continue;
                String nk = it.optString("nickname", "");
                String phone = it.optString("phoneMasked", "");
                LinearLayout col = Ui.vbox(activity);
                col.addView(Ui.text(activity, nk.isEmpty() ? phone : nk, 15, 0xFF111827, true));
                if (!nk.isEmpty()) col.addView(Ui.mute(activity, phone));
                long at = it.optLong("at", 0);
                TextView date = Ui.mute(activity, at > 0 ? T.ymd(at) : "");
                irows.add(Ui.listItem(activity, col, date, null));
            }
            Ui.addList(list, irows);
        }
    }

    /**
     * Lets the user add a friend's code after sign-up while the server reports canBind. Input is
     * upper-cased and capped at 6 characters, and Invite.normalize and Invite.valid make the final
     * check.
     */
    private void bindCard() {
        LinearLayout c = Ui.card(activity, content);
        c.addView(Ui.h2(activity, "填写邀请码"));
        TextView hint = Ui.mute(activity, "注册 7 天内可以补填好友的邀请码"
                + (invite.optBoolean("enabled", true) && invite.optInt("inviteePoints", 0) > 0
                ? "，你得 " + invite.optInt("inviteePoints", 0) + " 积分" : ""));
        hint.setPadding(0, 0, 0, Ui.dp(activity, 10));
        c.addView(hint);
        final EditText in = Ui.input(activity, "6 位邀请码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        in.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(6) });
        final Button ok = Ui.button(activity, "确定", Ui.Style.PRIMARY, true);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String code = Invite.normalize(in.getText().toString());
                // Validation runs before the busy check, so an invalid code always gets its
                // message.
                if (!Invite.valid(code)) { Ui.toast(activity, "邀请码是 6 位字母或数字"); return; }
                // Stops a second submit while a bind or redeem is still in flight.
                if (busy) return;
                busy = true;
                Ui.setEnabled(ok, false);
                final JSONObject[] out = new JSONObject[1];
                activity.sync.run(new SyncManager.ApiTask() {
                    public void run(Api a) throws Api.ApiException {
                        out[0] = a.bindInvite(code);
                    }
                }, new SyncManager.Callback() {
                    public void done(String err) {
                        // busy is released before the closed check, so a late callback never
                        // leaves it set.
                        busy = false;
                        if (closed) return;
                        Ui.setEnabled(ok, true);
                        if (err != null) { Ui.toast(activity, err); return; }
                        // The reward amount comes from the bind response; 0 or absent gives the
                        // plain success message.
                        int gained = out[0] != null ? out[0].optInt("inviteePoints", 0) : 0;
                        Ui.toast(activity, gained > 0
                                ? "填写成功，获得 " + gained + " 积分" : "填写成功");
                        // Reloads the summary and the history so the new balance and entries
                        // appear.
                        loadInvite();
                        loadLogs(true);
                    }
                });
            }
        });
        c.addView(Ui.row(activity, in, ok));
    }

    /* -- 商城 Tab -- */

    private void renderShop() {
        // The header shows the balance, or "--" before the invite loads.
        content.addView(Ui.section(activity, "积分商城",
                "我的积分 " + (invite == null ? "--" : String.valueOf(points()))));
        // Reward list states: null means not loaded (loading text, or error with retry), empty
        // means nothing is listed, otherwise one card per entry.
        if (rewards == null) {
            if (loadingShop) content.addView(Ui.empty(activity, "正在加载…"));
            else {
                content.addView(Ui.empty(activity, MainActivity.errText("加载失败：",
                        errShop != null ? errShop : "未知错误")));
                Button retry = Ui.button(activity, "重试", Ui.Style.GHOST, false);
                retry.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { loadShop(); render(); }
                });
                content.addView(retry);
            }
        } else if (rewards.length() == 0) {
            LinearLayout c = Ui.card(activity, content);
            c.addView(Ui.empty(activity, "奖品正在上架中，先攒积分吧～"));
        } else {
            for (int i = 0; i < rewards.length(); i++) {
                JSONObject rw = rewards.optJSONObject(i);
                if (rw != null) rewardCard(rw);
            }
        }

        // 我的兑换
        content.addView(Ui.section(activity, "我的兑换",
                redemptions == null ? null : (redemptions.length() + " 笔")));
        // While the list is empty it shows loading text during a shop load, and the no-records
        // message otherwise.
        LinearLayout list = Ui.card(activity, content);
        if (redemptions == null || redemptions.length() == 0) {
            list.addView(Ui.empty(activity, loadingShop ? "正在加载…" : "还没有兑换记录"));
        } else {
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < redemptions.length(); i++) {
                JSONObject rd = redemptions.optJSONObject(i);
                if (rd != null) rows.add(redemptionItem(rd));
            }
            Ui.addList(list, rows);
        }
    }

    /**
     * Builds one prize card: picture or icon, name, description, kind and stock, per-user and
     * per-network limits, then the price and the redeem button.
     */
    private void rewardCard(final JSONObject rw) {
        LinearLayout c = Ui.card(activity, content);
        LinearLayout top = Ui.hbox(activity);
        top.setGravity(Gravity.TOP);

        // 左：图或图标
        String iurl = rw.optString("imageUrl", "");
        // A null map value, still downloading or failed, also falls back to the icon; loadImages
        // re-renders the shop once an image arrives.
        Bitmap img = iurl.isEmpty() ? null : images.get(iurl);
        if (img != null) {
            android.widget.ImageView iv = new android.widget.ImageView(activity);
            iv.setImageBitmap(img);
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(Ui.round(0xFFEAF2FF, Ui.dp(activity, 14)));
            Ui.clipRound(iv, Ui.dp(activity, 14));
            LinearLayout.LayoutParams ilp = Ui.lp(Ui.dp(activity, 76),
                    Ui.dp(activity, 76));
            ilp.rightMargin = Ui.dp(activity, 14);
            top.addView(iv, ilp);
        } else {
            ImageView ic = Ui.iconCircle(activity,
                    "physical".equals(rw.optString("kind")) ? R.drawable.ic_tooth : R.drawable.ic_sparkle,
                    "physical".equals(rw.optString("kind")) ? 5 : 2, 52);
            LinearLayout.LayoutParams ilp = Ui.lp(Ui.dp(activity, 52), Ui.dp(activity, 52));
            ilp.rightMargin = Ui.dp(activity, 14);
            top.addView(ic, ilp);
        }

        // 中：名 / 简介 / 限购标记
        LinearLayout col = Ui.vbox(activity);
        col.addView(Ui.text(activity, rw.optString("name", ""), 17, 0xFF111827, true));
        String desc = rw.optString("description", "");
        if (!desc.isEmpty()) {
            TextView dv = Ui.text(activity, desc, 13, 0xFF6B7280, false);
            dv.setPadding(0, Ui.dp(activity, 4), 0, 0);
            dv.setLineSpacing(0, 1.25f);
            col.addView(dv);
        }
        LinearLayout meta = Ui.hbox(activity);
        meta.setPadding(0, Ui.dp(activity, 8), 0, 0);
        meta.addView(Ui.pill(activity,
                "physical".equals(rw.optString("kind")) ? "实物 · 包邮" : "虚拟", Ui.Pill.INFO));
        // A missing stock gives -1; only exactly 0 counts as sold out below, and Invite.stock
        // formats the label.
        int stock = rw.optInt("stock", -1);
        TextView sv = Ui.mute(activity, Invite.stock(stock));
        sv.setPadding(Ui.dp(activity, 8), 0, 0, 0);
        meta.addView(sv);
        col.addView(meta);
        // Both limits together give the combined message; neither gives no line at all.
        String limit = rw.optBoolean("oncePerUser") && rw.optBoolean("oncePerIp") ? "每个账号、每个网络限兑 1 次"
                : rw.optBoolean("oncePerUser") ? "每个账号限兑 1 次"
                : rw.optBoolean("oncePerIp") ? "每个网络限兑 1 次" : "";
        if (!limit.isEmpty()) {
            TextView lv = Ui.text(activity, limit, 12, 0xFFF59E0B, false);
            lv.setPadding(0, Ui.dp(activity, 6), 0, 0);
            col.addView(lv);
        }
        top.addView(col, Ui.weight(1f));
        c.addView(top, Ui.matchW());

        // 底：价格 + 兑换按钮
        final int price = rw.optInt("points", 0);
        final boolean redeemed = rw.optBoolean("redeemed", false);
        boolean soldOut = stock == 0;
        // Redeemable only when not yet redeemed, in stock, the invite is loaded and the balance
        // covers the price. Example: balance 120 against price 200 gives "积分不足" and a disabled
        // button.
        boolean canRedeem = !redeemed && !soldOut && invite != null && points() >= price;
        TextView priceView = Ui.num(activity, price + " 积分", 20, 0xFFF59E0B);
        // Label order: redeemed, then sold out, then not enough points, else "兑换". Before the
        // invite loads the label stays "兑换", but canRedeem is false so the button is disabled.
        String btn = redeemed ? "已兑换" : soldOut ? "已兑完"
                : invite != null && points() < price ? "积分不足" : "兑换";
        Button act = Ui.button(activity, btn,
                canRedeem ? Ui.Style.PRIMARY : Ui.Style.GHOST, true);
        Ui.setEnabled(act, canRedeem);
        act.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startRedeem(rw); }
        });
        LinearLayout bottom = Ui.row(activity, priceView, act);
        bottom.setPadding(0, Ui.dp(activity, 12), 0, 0);
        c.addView(bottom);
    }

    /**
     * Physical prizes collect delivery details first; others go straight to the confirm dialog
     * with empty contact fields.
     */
    private void startRedeem(final JSONObject rw) {
        if (busy) return;
        if ("physical".equals(rw.optString("kind"))) addressSheet(rw);
        else confirmRedeem(rw, "", "", "");
    }

    /**
     * Sheet for name, phone and address, prefilled from the values the last redeem saved in repo;
     * the phone falls back to the account phone when none was saved.
     */
    private void addressSheet(final JSONObject rw) {
        final Ui.Sheet sheet = Ui.sheet(activity, "填写收货信息");
        TextView hint = Ui.mute(activity, "兑换「" + rw.optString("name") + "」需要 "
                + rw.optInt("points") + " 积分，奖品将寄到以下地址");
        hint.setPadding(0, 0, 0, Ui.dp(activity, 12));
        sheet.body.addView(hint);
        final EditText ifName = Ui.maxLen(Ui.input(activity, "收货人", InputType.TYPE_CLASS_TEXT), 40);
        final EditText ifPhone = Ui.maxLen(Ui.input(activity, "手机号", InputType.TYPE_CLASS_PHONE), 11);
        final EditText ifAddr = Ui.maxLen(Ui.input(activity, "详细地址（省市区 + 街道门牌）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE), 300);
        ifAddr.setMinLines(2);
        // 预填上次的
        String sn = activity.repo.kv("redeemName"), sp = activity.repo.kv("redeemPhone"), sa = activity.repo.kv("redeemAddr");
        if (sn != null) ifName.setText(sn);
        if (sp != null) ifPhone.setText(sp); else {
            JSONObject u = activity.sync.user();
            if (u != null) ifPhone.setText(u.optString("phone", ""));
        }
        if (sa != null) ifAddr.setText(sa);
        sheet.body.addView(Ui.field(activity, "收货人", ifName));
        sheet.body.addView(Ui.field(activity, "手机号", ifPhone));
        sheet.body.addView(Ui.field(activity, "收货地址", ifAddr));
        sheet.addButton("取消", Ui.Style.GHOST, new Runnable() { public void run() { sheet.dismiss(); } });
        sheet.addButton("下一步", Ui.Style.PRIMARY, new Runnable() {
            public void run() {
                String n = ifName.getText().toString().trim();
                String p = ifPhone.getText().toString().trim();
                String a = ifAddr.getText().toString().trim();
                if (n.isEmpty()) { Ui.toast(activity, "请填写收货人"); return; }
                // The phone must be exactly 11 digits with a leading 1.
                if (!p.matches("1\\d{10}")) { Ui.toast(activity, "请填写正确的 11 位手机号"); return; }
                // The address must be at least 5 characters after trimming.
                if (a.length() < 5) { Ui.toast(activity, "请填写详细收货地址"); return; }
                // Saved before confirmation, so they prefill the next sheet even when the user
                // cancels the confirm dialog.
                activity.repo.putKv("redeemName", n);
                activity.repo.putKv("redeemPhone", p);
                activity.repo.putKv("redeemAddr", a);
                sheet.dismiss();
                confirmRedeem(rw, n, p, a);
            }
        });
        Ui.show(sheet);
    }

    /**
     * Shows the cost and, for physical prizes (non-empty address), the contact block; confirming
     * sends the redeem request.
     */
    private void confirmRedeem(final JSONObject rw, final String name, final String phone, final String addr) {
        String msg = "将使用 " + rw.optInt("points") + " 积分兑换「" + rw.optString("name")
                + "」，兑换后积分不退（订单被取消时自动退回）。"
                + (addr.isEmpty() ? "" : "\n\n收货：" + name + " " + phone + "\n" + addr);
        Ui.confirm(activity, "确认兑换", msg, "确认兑换",
                Ui.Style.PRIMARY, new Runnable() {
                    public void run() {
                        // Set only inside the confirm action; startRedeem checked busy before the
                        // sheet or dialog opened.
                        busy = true;
                        final JSONObject[] out = new JSONObject[1];
                        final long id = rw.optLong("id");
                        final String forUid = uid;
                        activity.sync.run(new SyncManager.ApiTask() {
                            public void run(Api a) throws Api.ApiException {
                                out[0] = a.redeem(id, name, phone, addr);
                            }
                        }, new SyncManager.Callback() {
                            public void done(String err) {
                                busy = false;
                                if (closed || !forUid.equals(uid)) return;
                                if (err != null) {
                                    // On failure the shop reloads so stock and redeemed flags
                                    // match the server.
                                    Ui.toast(activity, MainActivity.errText("兑换失败：", err));
                                    loadShop();
                                    return;
                                }
                                Ui.toast(activity, "兑换成功，我们会尽快处理");
                                // The returned balance updates the in-memory summary and the
                                // activity's cached points right away, before the reloads below
                                // finish.
                                if (invite != null && out[0] != null && out[0].has("balance")) {
                                    try { invite.put("points", out[0].optInt("balance")); }
                                    catch (Exception ignored) {}
                                    activity.cachePoints(out[0].optInt("balance"));
                                }
                                loadShop();
                                // The history restarts from page 1 so the new deduction entry is
                                // included.
                                loadLogs(true);
                                render();
                            }
                        });
                    }
                });
    }

    /**
     * One row of the redemption list: prize name, cost and time, contact and address for physical
     * orders, an optional selectable note, and a status pill.
     */
    private View redemptionItem(JSONObject rd) {
        LinearLayout col = Ui.vbox(activity);
        col.addView(Ui.text(activity, rd.optString("rewardName", ""), 15, 0xFF111827, true));
        col.addView(Ui.mute(activity, "-" + rd.optInt("points") + " 积分 · "
                + T.ymdhm(rd.optLong("createdAt"))));
        String addr = rd.optString("address", "");
        if ("physical".equals(rd.optString("kind")) && !addr.isEmpty()) {
            TextView av = Ui.text(activity, rd.optString("contactName", "") + " "
                    + rd.optString("contactPhone", "") + " · " + addr, 12, 0xFF9CA3AF, false);
            av.setPadding(0, Ui.dp(activity, 3), 0, 0);
            col.addView(av);
        }
        // 管理员备注（可选中复制）
        String note = rd.optString("adminNote", "");
        if (!note.isEmpty()) {
            TextView nv = Ui.text(activity, "备注：" + note, 13, 0xFF1E4FA8, false);
            nv.setTextIsSelectable(true);
            nv.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6),
                    Ui.dp(activity, 10), Ui.dp(activity, 6));
            nv.setBackground(Ui.round(0xFFEAF2FF, Ui.dp(activity, 10)));
            LinearLayout.LayoutParams nlp = Ui.wrap();
            nlp.topMargin = Ui.dp(activity, 6);
            col.addView(nv, nlp);
        }
        String status = rd.optString("status", "");
        // Maps status to a pill style; any status other than cancelled, pending or shipped gets
        // ON. Invite.statusLabel supplies the text.
        Ui.Pill pill = "cancelled".equals(status) ? Ui.Pill.BAD
                : "pending".equals(status) ? Ui.Pill.OFF
                : "shipped".equals(status) ? Ui.Pill.INFO
                : Ui.Pill.ON;
        return Ui.listItem(activity, col, Ui.pill(activity,
                Invite.statusLabel(status), pill), null);
    }

    /* -- 积分明细 Tab -- */

    private void renderLogs() {
        // The count appears only once a total is known, that is logsTotal ≥ 0.
        content.addView(Ui.section(activity, "积分明细",
                logsTotal >= 0 ? "共 " + logsTotal + " 笔" : null));
        LinearLayout card = Ui.card(activity, content);
        if (logs.isEmpty()) {
            // With no entries: loading while a request runs or before the first result, then the
            // error if there is one, otherwise the empty message.
            if (loadingLogs || (logsTotal < 0 && errLogs == null))
                card.addView(Ui.empty(activity, "正在加载…"));
            else if (errLogs != null)
                card.addView(Ui.empty(activity, MainActivity.errText("加载失败：", errLogs)));
            else
                card.addView(Ui.empty(activity, "还没有积分记录\n邀请好友注册就能得积分"));
            return;
        }
        List<View> rows = new ArrayList<>();
        for (JSONObject lg : logs) {
            LinearLayout col = Ui.vbox(activity);
            String note = lg.optString("note", "");
            col.addView(Ui.text(activity, Invite.typeLabel(lg.optString("type")), 15, 0xFF111827, true));
            col.addView(Ui.mute(activity, (note.isEmpty() ? "" : note + " · ")
                    + T.ymdhm(lg.optLong("createdAt"))));
            // Invite.delta formats the signed amount; positive values are green, zero or negative
            // red.
            int delta = lg.optInt("delta");
            LinearLayout right = Ui.vbox(activity);
            right.setGravity(Gravity.END);
            TextView dv = Ui.num(activity, Invite.delta(delta), 18,
                    delta > 0 ? 0xFF22A06B : 0xFFE5484D);
            dv.setGravity(Gravity.END);
            right.addView(dv);
            TextView bv = Ui.text(activity, "余额 " + lg.optInt("balance"), 12, 0xFF9CA3AF, false);
            bv.setGravity(Gravity.END);
            right.addView(bv);
            rows.add(Ui.listItem(activity, col, right, null));
        }
        Ui.addList(card, rows);
        // Example: a total of 75 with 30 loaded shows the button; each tap appends up to 30 more,
        // and once the third page brings it to 75 the button disappears.
        if (logsTotal > logs.size()) {
            Button more = Ui.button(activity, loadingLogs ? "加载中…" : "加载更多",
                    Ui.Style.GHOST, false);
            more.setOnClickListener(new View.OnClickListener() {
                // The render right after shows "加载中…" on the button, since loadingLogs is already
                // true; a tap during a load is ignored by loadLogs.
                public void onClick(View v) { loadLogs(false); render(); }
            });
            LinearLayout.LayoutParams mlp = Ui.matchW();
            mlp.topMargin = Ui.dp(activity, 8);
            card.addView(more, mlp);
        }
    }

    /* ---------------- 生命周期 ---------------- */

    void onBack() { activity.closeInvite(); }

    /**
     * Marks the view closed so pending callbacks do nothing, and interrupts running executor
     * tasks; the executor accepts no new work afterwards.
     */
    void destroy() {
        closed = true;
        executor.shutdownNow();
    }
}
