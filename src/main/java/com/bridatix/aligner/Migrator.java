/*
 * Migrates v1 data once, using the v1 page as the only source of its own export. `start` checks
 * the guards and loads the page, then arms a timeout. The page's report arrives through `Bridge`,
 * is moved onto the main thread and goes to `handle`, which imports the data and records the login
 * hints. Every path ends in `finish`, whose `finished` flag makes the callback fire exactly once,
 * whichever of the timeout, the report or a load failure comes first.
 */
package com.bridatix.aligner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridatix.aligner.core.Migration;

// One-shot v1 → v2 migration. Loads the bundled v1 index.html in a hidden
// WebView; the page reports its export through the "Migrator" bridge, and
// that export is imported into the native store. Runs at most once per
// device (kv 'v1Migrated'). Whole bridge is best-effort: anything throwing
// is caught, a bounded retry budget prevents a crash loop, and the caller
// sees done(false,…).
public class Migrator {
    /**
     * `migrated` is true only when an import actually ran. `authPhone` is null when v1 had no
     * auth; otherwise it is the phone, or an empty string when no phone could be found.
     */
    public interface Done { void done(boolean migrated, String authPhone); }

    private static final String K_DONE = "v1Migrated";
    private static final String K_TRIES = "v1MigrateTries";

    private final Activity act;
    private final ViewGroup host;
    private final Done cb;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    /**
     * Set only by `finish`; `handle` also checks it, so a late bridge report after the timeout is
     * dropped.
     */
    private boolean finished;

    public static boolean isDone(Context c) {
        return "1".equals(Repo.get(c).kv(K_DONE));
    }

    Migrator(Activity act, ViewGroup host, Done cb) {
        this.act = act; this.host = host; this.cb = cb;
    }

    void start() {
        Repo repo = Repo.get(act);
        if (isDone(act)) { cb.done(false, null); return; }
        if (repo.hasAnyData()) {
            // Already has data — never clobber it.
            repo.putKv(K_DONE, "1");
            cb.done(false, null); return;
        }
        // The counter is written before the WebView is built, so an attempt that crashes the
        // process still counts. Example: stored 2 becomes 3 here, and the next start gives up and
        // marks done.
        int tries = (int) repo.kvLong(K_TRIES, 0);
        if (tries >= 3) { // bounded: a broken bridge must not loop forever
            repo.putKv(K_DONE, "1");
            cb.done(false, null); return;
        }
        repo.putKv(K_TRIES, String.valueOf(tries + 1));
        try {
            web = new WebView(act);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setAllowFileAccess(true);
            web.setWebViewClient(new WebViewClient());
            web.addJavascriptInterface(new Bridge(), "Migrator");
            if (host != null) {
                web.setAlpha(0f);
                host.addView(web, new ViewGroup.LayoutParams(1, 1));
            }
            web.loadUrl("file:///android_asset/index.html");
        } catch (Throwable t) {
            // `mark` is false, so `K_DONE` stays unset and a later start retries until the try
            // budget runs out.
            finish(false, null, /*mark*/false);
            return;
        }
        // Hard cap so a hung v1 page can never strand the user.
        main.postDelayed(new Runnable() {
            // Also unmarked, so a hung page is retried on a later launch; this does nothing if
            // `handle` already finished.
            @Override public void run() { finish(false, null, false); }
        }, 6000);
    }

    private class Bridge {
        @JavascriptInterface
        public void done(final String data, final String auth, final String phone, final String skipLogin) {
            // JavaScript interface methods are not called on the main thread; posting here
            // serialises `handle` with the timeout and `finish`.
            main.post(new Runnable() {
                @Override public void run() { handle(data, auth, phone, skipLogin); }
            });
        }
    }

    private void handle(String data, String auth, String phone, String skipLogin) {
        if (finished) return;
        Repo repo = Repo.get(act);
        String derived = Migration.phoneFromV1Auth(auth);
        // The phone derived from auth wins. Otherwise the reported phone is accepted only as "1"
        // plus ten digits; anything else leaves `ph` null.
        String ph = (derived != null) ? derived : ((phone != null && phone.matches("1\\d{10}")) ? phone : derived);
        boolean migrated = false;
        try {
            if (data != null && !data.isEmpty() && !"null".equals(data)) {
                Migration.Imported imp = Migration.fromV1(data, System.currentTimeMillis());
                // Data may have appeared since `start` checked, so the import is skipped then and
                // `migrated` stays false.
                if (!repo.hasAnyData()) {
                    repo.importData(imp, false);
                    migrated = true;
                }
            }
        } catch (Exception e) {
            // Best-effort: never block startup on a bad export.
            migrated = false;
        }
        if (ph != null) repo.putKv("lastPhone", ph);
        if ((auth == null || auth.isEmpty() || "null".equals(auth)) && "1".equals(skipLogin)) {
            // v1 user who never logged in: skip the login prompt.
            repo.putKv("skipLogin", "1");
        }
        // `mark` is true, so once the page has reported, migration counts as done even if the
        // import failed.
        finish(migrated, auth == null || auth.isEmpty() || "null".equals(auth) ? null : (ph != null ? ph : ""), true);
    }

    private void finish(boolean migrated, String authPhone, boolean mark) {
        if (finished) return;
        finished = true;
        if (mark) Repo.get(act).putKv(K_DONE, "1");
        if (web != null) {
            // The bridge is removed and the view detached before `destroy`; errors here are
            // swallowed so the callback still runs.
            try {
                web.removeJavascriptInterface("Migrator");
                if (web.getParent() instanceof ViewGroup) {
                    ((ViewGroup) web.getParent()).removeView(web);
                }
                web.destroy();
            } catch (Throwable ignored) { }
            web = null;
        }
        cb.done(migrated, authPhone);
    }
}
