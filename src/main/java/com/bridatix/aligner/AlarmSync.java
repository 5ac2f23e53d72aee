/*
 * Makes the scheduled alarms match the reminders that Reminders.compute derives from the
 * repository snapshot, using the keys of the "alarms" prefs as the record of what is pending. A
 * separate prefs file holds id@at keys stamped with their delivery time. markFired and wasFired
 * let both AlarmReceiver and catchUp avoid delivering the same off slot twice. apply cancels stale
 * entries, schedules future ones, drops entries whose time has passed, then calls catchUp.
 */
package com.bridatix.aligner;

import android.app.NotificationManager;
import android.content.Context;

import com.bridatix.aligner.core.Model;
import com.bridatix.aligner.core.Reminders;
import com.bridatix.aligner.core.T;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Recomputes all reminders from the model and makes the scheduled alarms match. */
public final class AlarmSync {
    private AlarmSync() {}

    /**
     * Prefs file name for the delivered-slot set, kept apart from the "alarms" pending set.
     */
    static final String FIRED = "alarms_fired";

    /** Dedup key for one delivery of an alarm slot. */
    static String firedKey(String id, long at) { return id + "@" + at; }

    /** Mark an off-alarm as delivered. Entries older than 48h are pruned so the set
     *  doesn't grow forever. */
    static void markFired(Context ctx, String id, long at) {
        android.content.SharedPreferences fp = ctx.getSharedPreferences(FIRED, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor ed = fp.edit();
        long now = System.currentTimeMillis();
        for (java.util.Map.Entry<String, ?> e : fp.getAll().entrySet()) {
            Object v = e.getValue();
            // Only Long values are pruned. 2 * T.DAY is 48h, so a key stamped 49h ago is
            // removed while one from 47h ago stays; removals and the new key share one editor and
            // apply together.
            if (v instanceof Long && now - (Long) v > 2 * T.DAY) ed.remove(e.getKey());
        }
        // The stored value is the delivery time now, not at, so pruning ages from delivery.
        ed.putLong(firedKey(id, at), now).apply();
    }

    static boolean wasFired(Context ctx, String id, long at) {
        return ctx.getSharedPreferences(FIRED, Context.MODE_PRIVATE).contains(firedKey(id, at));
    }

    public static void apply(Context ctx) {
        Model.Snapshot snap = Repo.get(ctx).snapshot();
        Map<String, Reminders.Alarm> alarms = Reminders.compute(snap);
        long now = System.currentTimeMillis();
        android.content.SharedPreferences sp = ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        // A copy of the pending ids taken before any cancel; it serves both the stale check and
        // the passed-instant check below.
        Set<String> existing = new HashSet<String>(sp.getAll().keySet());

        // Cancel stale ones that are no longer scheduled.
        for (String id : existing) if (!alarms.containsKey(id)) Notifier.cancel(ctx, id);

        for (Reminders.Alarm a : alarms.values()) {
            // Only future instants are scheduled; an alarm at or before now is never rescheduled
            // here, and catchUp handles recent misses.
            if (a.at > now) {
                Notifier.schedule(ctx, a.id, a.at, a.title, a.body, true);
            } else if (existing.contains(a.id)) {
                // The reminder instant has passed: drop the stored pending alarm.
                Notifier.cancel(ctx, a.id);
            }
        }
        // When off1 isn't scheduled, clear its posted notification.
        if (!alarms.containsKey("off1")) {
            // Any failure from the system service is swallowed so reconciliation still reaches
            // catchUp.
            try { ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(109935); }
            catch (Exception ignored) {}
        }
        // Deliver a recently missed off-alarm, if any.
        catchUp(ctx);
    }

    /** Re-posts the most recent off-alarm slot whose time passed within the last 6 hours,
     *  unless it was already delivered; that slot and all earlier ones are then marked
     *  as fired. */
    public static void catchUp(Context ctx) {
        Map<String, Reminders.Alarm> a = Reminders.compute(Repo.get(ctx).snapshot());
        long now = System.currentTimeMillis();
        // Only catch up a recent (<6h) delay.
        long tol = 6 * T.HOUR;
        Reminders.Alarm latest = null;
        for (String id : new String[]{"off1", "off2", "off3"}) {
            Reminders.Alarm x = a.get(id);
            // There is no break, so the last qualifying slot in off1..off3 order wins: off1 5h ago
            // and off2 1h ago yields off2. A slot exactly 6h old is excluded by the strict bound.
            if (x != null && x.at <= now && now - x.at < tol) { latest = x; }
        }
        if (latest == null) return;
        // An already delivered slot returns before anything is marked or shown.
        if (wasFired(ctx, latest.id, latest.at)) return;
        // Mark this slot and every earlier one as delivered.
        for (String id : new String[]{"off1", "off2", "off3"}) {
            Reminders.Alarm x = a.get(id);
            // Earlier slots are marked too, so if AlarmReceiver later gets a pending copy of one,
            // its wasFired check only drops the stored entry.
            if (x != null && x.at <= latest.at) markFired(ctx, x.id, x.at);
        }
        Notifier.cancel(ctx, latest.id);             // drop any pending copy
        Notifier.show(ctx, "off", latest.title, latest.body);
    }

    public static void cancelAll(Context ctx) {
        android.content.SharedPreferences sp = ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        for (String id : new HashSet<String>(sp.getAll().keySet())) Notifier.cancel(ctx, id);
        // These fixed ids are cancelled even when they are absent from the prefs.
        for (String id : new String[]{"off1", "off2", "off3", "tray", "hard"}) Notifier.cancel(ctx, id);
    }
}
