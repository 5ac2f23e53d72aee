/*
 * Schedules, cancels and shows reminders. schedule() arms a broadcast PendingIntent to
 * AlarmReceiver whose action and request code come from the reminder id, and it can store at,
 * title and body as JSON under that id in the alarms preferences. rescheduleAll() reads those
 * stored entries back and arms them again. show() records a reminder in the inbox, then post()
 * raises a banner on the high-importance channel that ensureChannel() creates once.
 */
package com.bridatix.aligner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.bridatix.aligner.core.Inbox;

import org.json.JSONObject;

/**
 * Reminder scheduling via AlarmManager + a notification channel.
 * Alarms are kept in the PREF SharedPreferences so {@link #rescheduleAll} can re-arm them.
 */
public class Notifier {

    static final String CH = "aligner_reminders";
    static final String PREF = "alarms";

    static void ensureChannel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The channel is created only once; later calls return here, which keeps calling this
        // before every post cheap.
        if (nm.getNotificationChannel(CH) != null) return;
        NotificationChannel ch = new NotificationChannel(CH, "牙套提醒",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("戴回牙套、换牙套、复诊提醒");
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    private static PendingIntent buildPendingIntent(Context c, String id, long at,
                                                   String title, String body) {
        Intent i = new Intent(c, AlarmReceiver.class);
        // Putting the id in the action makes each reminder's intent distinct, so
        // FLAG_UPDATE_CURRENT replaces extras only for the same id.
        i.setAction("com.bridatix.aligner.ALARM." + id);
        i.putExtra("id", id);
        i.putExtra("title", title);
        i.putExtra("body", body);
        i.putExtra("at", at);
        // The request code is id.hashCode(), so cancel() can rebuild a matching PendingIntent from
        // the id alone, since extras play no part in PendingIntent matching.
        return PendingIntent.getBroadcast(c, id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context c, String id, long at, String title, String body, boolean persist) {
        // A time that is not in the future cancels the alarm and removes its stored entry instead
        // of arming it.
        if (at <= System.currentTimeMillis()) { cancel(c, id); return; }
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent pi = buildPendingIntent(c, id, at, title, body);
        // On API 31 and above without exact-alarm permission, the inexact idle-allowed call is
        // used; below 31 an exact alarm is always attempted first.
        try {
            // Android 12+ requires SCHEDULE_EXACT_ALARM granted by user; fall back to inexact otherwise.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (SecurityException e) {
            // If the exact call throws SecurityException, the alarm falls back to the inexact
            // idle-allowed call.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        // rescheduleAll passes false here, which leaves the stored entry as it was.
        if (persist) {
            try {
                JSONObject o = new JSONObject();
                o.put("at", at); o.put("title", title); o.put("body", body);
                c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putString(id, o.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    static void cancel(Context c, String id) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Placeholder time and texts are enough, because only the action, component and request
        // code need to match the armed intent.
        am.cancel(buildPendingIntent(c, id, 0, "", ""));
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(id).apply();
    }

    /** Re-arm every stored alarm; ones already past are cancelled. */
    static void rescheduleAll(Context c) {
        // Every key in this file is treated as an alarm id; entries that fail to parse or lack at,
        // title or body are skipped.
        SharedPreferences sp = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        java.util.Set<String> ids = sp.getAll().keySet();
        for (String id : ids) {
            try {
                JSONObject o = new JSONObject(sp.getString(id, "{}"));
                // Entries whose time has passed reach the cancel branch in schedule(), which
                // removes them from storage.
                schedule(c, id, o.getLong("at"), o.getString("title"), o.getString("body"), false);
            } catch (Exception ignored) {}
        }
    }

    /** Record the reminder in the inbox (except the "test" id) and post its notification. */
    static void show(Context c, String id, String title, String body) {
        // 用户可见提醒顺手记进收件箱（"test" 是示例消息，不入箱）。
        if (!"test".equals(id)) {
            // The inbox key combines the id with the current time, so each firing becomes a
            // separate message.
            long at = System.currentTimeMillis();
            // Inbox failures are ignored so that the banner is still posted.
            try { InboxStore.add(c, Inbox.reminderKey(id, at), Inbox.kindOf(id), title, body, at); }
            catch (Exception ignored) {}
        }
        post(c, id, title, body);
    }

    /** Raise the notification banner only. */
    static void post(Context c, String id, String title, String body) {
        ensureChannel(c);
        Intent open = new Intent(c, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context, and SINGLE_TOP
        // reuses the activity if it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("openInbox", true);   // 点通知 → 打开收件箱
        // Every notification shares request code 1, so all of them carry the same open-inbox
        // intent, updated in place.
        PendingIntent pi = PendingIntent.getActivity(c, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(c, CH);
        b.setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi).setAutoCancel(true)
                .setColor(0xFF0F766E);
        Notification notification = b.build();
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // The notification id is id.hashCode(), so posting again with the same id replaces the
            // earlier banner; a SecurityException drops the banner silently.
            nm.notify(id.hashCode(), notification);
        } catch (SecurityException ignored) {}
    }
}
