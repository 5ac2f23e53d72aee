/*
 * Keeps the message list as one JSON string in a private SharedPreferences file and runs every
 * read-modify-write under the class lock, while core.Inbox holds the list logic. Each change loads
 * the array, lets Inbox edit or rebuild it, saves it back and posts the registered listener to the
 * main thread.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridatix.aligner.core.Inbox;

import java.util.Set;

import org.json.JSONArray;

/** 本地消息中心：持久化消息列表，供「消息通知」页展示。读改删 = 对 core.Inbox 的纯逻辑做上锁包装（仅这一处与 Android 相关）。 */
final class InboxStore {
    private static final String PREF = "inbox";
    private static final String KEY = "list";
    /** 任何变更后在主线程触发。 */
    static volatile Runnable listener;

    private InboxStore() {}

    /** 加锁：读改写统一串行化，避免并发线程各自读写时互相覆盖丢消息。 */
    static synchronized JSONArray load(Context ctx) {
        return Inbox.parse(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null));
    }

    static synchronized void save(Context ctx, JSONArray arr) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees the new list.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
        fire();
    }

    /** 新消息入箱。 */
    static synchronized void add(Context ctx, String key, String kind, String title, String body, long at) {
        // load and save reenter the same class lock, so the whole read-modify-write runs as one
        // step.
        save(ctx, Inbox.add(load(ctx), kind, title, body, key, at));
    }

    /** 是否已收过同键消息。 */
    static synchronized boolean has(Context ctx, String key) {
        return Inbox.has(load(ctx), key);
    }

    static int unread(Context ctx) {
        return Inbox.unread(load(ctx));
    }

    static synchronized void markAllRead(Context ctx) {
        JSONArray a = load(ctx);
        Inbox.markAllRead(a);
        save(ctx, a);
    }

    static synchronized void markRead(Context ctx, String key) {
        JSONArray a = load(ctx);
        Inbox.markRead(a, key);
        save(ctx, a);
    }

    static synchronized void remove(Context ctx, String key) {
        save(ctx, Inbox.remove(load(ctx), key));
    }

    static synchronized void removeKeys(Context ctx, Set<String> keys) {
        save(ctx, Inbox.removeKeys(load(ctx), keys));
    }

    static synchronized void clear(Context ctx) {
        // Empties the whole inbox preferences file, not just the list key, and still notifies the
        // listener.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply();
        fire();
    }

    private static void fire() {
        // The volatile field is read once, so a listener cleared by another thread between the
        // check and the post cannot lead to a null post.
        Runnable l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(l);
    }
}
