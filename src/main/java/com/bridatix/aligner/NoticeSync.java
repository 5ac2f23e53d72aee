/*
 * Polls the server for system notices and copies each new one into the inbox. schedulePoll() arms
 * a repeating inexact alarm aimed at AlarmReceiver with ACTION_POLL. fetch() runs fetchNow() on a
 * fresh thread, guarded by a static running flag. fetchNow() needs a token and a positive user id,
 * then requests notices after the stored id and writes the updated watermark, sync time and init
 * flag back for that user.
 */
package com.bridatix.aligner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridatix.aligner.core.Api;
import com.bridatix.aligner.core.Inbox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls system notices from the server into the in-app inbox, also via a
 * repeating alarm every {@link #POLL} ms.
 *
 * <p>A per-user watermark stored in SharedPreferences("notice") ensures each
 * server notice becomes exactly one message. Notices stored by the first sync
 * raise no system notification; every later new message does.
 */
final class NoticeSync {

    /**
     * Three hours: 3 × 60 × 60 × 1000 = 10,800,000 ms, used both as the first delay and as the
     * repeat interval.
     */
    static final long POLL = 3L * 60 * 60 * 1000;

    /** Repeating notice-poll action. */
    static final String ACTION_POLL = "com.bridatix.aligner.NOTICE_POLL";

    /** Min gap between network syncs, unless manual. */
    static final long MIN_GAP = 25_000L;

    /**
     * volatile makes the reset in the worker's finally block visible to the next caller of
     * fetch().
     */
    private static volatile boolean running;

    private NoticeSync() {}

    /** Schedule the repeating notice-sync alarm. Idempotent (flag update). */
    static void schedulePoll(Context c) {
        try {
            Intent i = new Intent(c, AlarmReceiver.class);
            i.setAction(ACTION_POLL);
            // The same action and request code resolve to the same PendingIntent, so a repeated
            // call replaces the existing alarm instead of adding another.
            PendingIntent pi = PendingIntent.getBroadcast(c, 19975, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = c.getSystemService(AlarmManager.class);
            // Inexact + repeating: no SCHEDULE_EXACT_ALARM needed; fires within a window.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + POLL, POLL, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Fetch and merge new system notices off-thread. {@code done} runs on the
     * worker thread when finished (success or failure). Throttled to {@link #MIN_GAP}
     * unless {@code force}. No-op if signed out, in maintenance, or in flight.
     */
    static void fetch(final Context ctx, final boolean force, final Runnable done) {
        // When a sync is already running, done still runs, synchronously on the caller's thread,
        // so a caller waiting on it always gets its callback.
        if (running) { if (done != null) done.run(); return; }
        running = true;
        // Only the application context goes to the thread, so the worker holds no activity.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            // Errors are swallowed, and running is cleared before done runs, so done is free to
            // start another fetch.
            try { fetchNow(appCtx, force); } catch (Exception ignored) {
            } finally {
                running = false;
                if (done != null) done.run();
            }
        }}).start();
    }

    private static void fetchNow(Context c, boolean force) throws Exception {
        if (Api.maintenance.active()) return;
        Repo r = Repo.get(c);
        String token = r.kv("token");
        if (token == null || token.isEmpty()) return;
        long uid = 0;
        // A missing or unparsable stored user leaves uid at 0, which ends the sync.
        try { uid = new org.json.JSONObject(r.kv("user")).optLong("id", 0L); } catch (Exception ignored) {}
        if (uid <= 0) return;

        SharedPreferences sp = c.getSharedPreferences("notice", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // For example, a non-forced call 20 s after the last sync returns here because 20,000 <
        // 25,000, and a skipped call records nothing.
        if (!force && now - sp.getLong("last_" + uid, 0L) < MIN_GAP) return;

        // Every preference key carries the uid, so each account keeps its own watermark, throttle
        // time and first-sync flag.
        long after = sp.getLong("after_" + uid, 0L);
        boolean firstSync = !sp.getBoolean("init_" + uid, false);

        Api api = new Api("http://203.0.113.10/api", token);
        JSONArray arr = api.notices(after);
        // The watermark becomes the largest id returned, even for notices already stored; starting
        // after 40 with ids 41 and 45 returned, the next request starts after 45.
        long maxId = after;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.getJSONObject(i);
            long nid = n.getLong("id");
            if (nid > maxId) maxId = nid;
            // Stable, user-scoped id — also guards against re-insert on the device.
            String lid = "n:" + uid + ":" + nid;
            // A notice already present under this local id is stored only once, even if the server
            // returns it again.
            if (InboxStore.has(c, lid)) continue;
            String title = n.optString("title", "系统通知");
            String content = n.optString("content", "");
            // createdAt falls back to the current time when it is absent.
            long at = n.optLong("createdAt", now);
            InboxStore.add(c, lid, Inbox.noticeKind(n.optString("kind")),
                    title, content, at);
            // Notify only for new notices after the initial sync.
            if (!firstSync) Notifier.post(c, "notice-" + nid, title, content);
        }
        // These are written only after the whole list has been processed, so an exception midway
        // keeps the old watermark, and the next run refetches with the has() check skipping what
        // was already stored.
        sp.edit().putLong("after_" + uid, maxId)
                .putLong("last_" + uid, now)
                .putBoolean("init_" + uid, true).apply();
    }
}
